/*
 * Player settings: getPlayerType ignores its context and returns PlayerType.STREAM on every call.
 */
package com.lanmerix.pop.rock;

import android.content.Context;

/**
 * The player's settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
