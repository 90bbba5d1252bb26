package com.garvevik.chewing;

import android.content.Context;

public final class PodcastPreferences {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private PodcastPreferences() {
    }

    /**
     * The app has one player type and no setting to choose another, so nothing is read.
     */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
