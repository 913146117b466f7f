// Stand-in for Mux Data's ExoPlayer monitor (com.mux.stats.sdk), which no registry serves. Mux is a
// video-analytics service that cannot be reached here: this plain stand-in sends nothing.
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;
import com.google.android.exoplayer2.ExoPlayer;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

public class MuxStatsExoPlayer {
    public MuxStatsExoPlayer(Context context, ExoPlayer player, String playerName,
                             CustomerPlayerData playerData, CustomerVideoData videoData) {
    }

    public void setScreenSize(int width, int height) {
    }

    public void setPlayerView(View view) {
    }
}
