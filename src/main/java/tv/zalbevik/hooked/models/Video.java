/*
 * Holds one video's metadata: its id, duration, aspect ratio, credits time, cover image URL, URL
 * set and paywall times. It also reports whether the video has more than one paywall.
 * getAvailableVideoUrl passes the request to the Urls object, so urls must be set before calling
 * it.
 */
package tv.zalbevik.hooked.models;

import java.util.ArrayList;

public class Video
{
    private String id;
    private double duration;
    private float ratio;
    /**
     * Stored as a double but exposed as a long; the getter truncates, so 12.9 reads as 12.
     */
    private double creditsTime;
    private String previewBackgroundImageUrl;
    private Urls urls;
    private ArrayList<Integer> paywallTimes;
    private long startTime;

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public String getAvailableVideoUrl()
    {
        // Throws NullPointerException when urls was never set.
        return urls.getAvailableVideoUrl();
    }

    public Urls getUrls()
    {
        return urls;
    }

    public void setUrls(Urls urls)
    {
        this.urls = urls;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public double getDuration()
    {
        return duration;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
    }

    public float getRatio()
    {
        return ratio;
    }

    public void setRatio(float ratio)
    {
        this.ratio = ratio;
    }

    public long getCreditsTime()
    {
        return (long) creditsTime;
    }

    public void setCreditsTime(long creditsTime)
    {
        this.creditsTime = creditsTime;
    }

    public ArrayList<Integer> getPaywallTimes()
    {
        return paywallTimes;
    }

    public void setPaywallTimes(ArrayList<Integer> paywallTimes)
    {
        this.paywallTimes = paywallTimes;
    }

    public String getCoverURL()
    {
        // Reads and writes the previewBackgroundImageUrl field.
        return previewBackgroundImageUrl;
    }

    public void setCoverURL(String coverURL)
    {
        this.previewBackgroundImageUrl = coverURL;
    }

    // Util
    public boolean hasMultipleVideoPaywalls()
    {
        // True for two or more entries. paywallTimes must be set first, or this throws
        // NullPointerException.
        return paywallTimes.size() > 1;
    }


}
