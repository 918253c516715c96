package com.zalrefen.songs.ikhits;

/**
 * The playlist manager's progress, as it records it and reports it in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress value, an error value and a cancelled
     * or finished value.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
