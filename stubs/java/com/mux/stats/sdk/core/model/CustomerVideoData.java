// Stand-in for Mux Data's customer video data (com.mux.stats.sdk), which no registry serves:
// holds the video title the app sets.
package com.mux.stats.sdk.core.model;

public class CustomerVideoData {
    private String videoTitle;

    public String getVideoTitle() { return videoTitle; }

    public void setVideoTitle(String videoTitle) { this.videoTitle = videoTitle; }
}
