package com.dj.dalinda.tiktok.original.mix;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback preferences. */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The player type chosen in the default preferences, STREAM when none is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
