package com.zalrefen.songs.ikhits;

/**
 * How the audio service plays tracks.
 */
public enum PlayerType {
    /**
     * This is the only constant, so any non-null player type equals STREAM.
     */
    STREAM
}
