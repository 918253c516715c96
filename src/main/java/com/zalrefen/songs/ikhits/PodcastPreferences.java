package com.zalrefen.songs.ikhits;

import android.content.Context;

/**
 * Player settings of the app.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app plays every track through the streaming player, its only player type.
     */
    static PlayerType getPlayerType(Context context) {
        // The context goes unread, so every call returns the same type.
        return PlayerType.STREAM;
    }
}
