/*
 * Process-wide player settings: three constant factories that build SbtPlayer instances from a
 * Context, a replaceable factory for live playback, user-agent and key strings, a cast flag, and a
 * factory for the internal on-demand ExoPlayer. The constructor is package-private, so instances
 * can only be created inside com.calravel.player.
 */
package com.calravel.player;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import com.calravel.commons.func.Function;
import com.calravel.player.live.SbtPlayerExoAudioLive;
import com.calravel.player.local.SbtPlayerExoAudioOnDemand;

public class ConfigGlobal {

    /**
     * Differs from SBT_PLAYER_TWEAKED_FACTORY only in the boolean passed to SbtPlayerExoAudioLive.
     * The Context argument is ignored.
     */
    public static final Function<Context, SbtPlayer> SBT_PLAYER_FACTORY =
            (context) -> new SbtPlayerExoAudioLive(true);


    /**
     * Constructor reference: the Context is passed straight to SbtPlayerExoAudioOnDemand.
     */
    public static final Function<Context, SbtPlayer> EXO_PLAYER_FACTORY =
            SbtPlayerExoAudioOnDemand::new;


    public static final Function<Context, SbtPlayer> SBT_PLAYER_TWEAKED_FACTORY =
            (context) -> new SbtPlayerExoAudioLive(false);


    public Function<Context, SbtPlayer> sbtPlayerFactoryForLive;

    private String userAgent;
    private String youtubeDevKey;

    public boolean useCastRemoteFlag = false;
    /**
     * Each apply() builds a new ExoPlayer with default settings.
     */
    public Function<Context, ExoPlayer> internalOnDemandExoPlayerFactory =
            (context) -> new ExoPlayer.Builder(context).build();

    ConfigGlobal() {
        // Live playback starts out with the variant built with false; callers can replace the
        // public field afterwards.
        this.sbtPlayerFactoryForLive = SBT_PLAYER_TWEAKED_FACTORY;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getYoutubeDevKey() {
        return youtubeDevKey;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setYoutubeDevKey(String youtubeDevKey) {
        this.youtubeDevKey = youtubeDevKey;
    }
}
