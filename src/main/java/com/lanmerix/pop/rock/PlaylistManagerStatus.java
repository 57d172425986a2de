package com.lanmerix.pop.rock;

/**
 * The last thing the playlist manager did, stored by name in its SharedPreferences.
 */
public enum PlaylistManagerStatus {
    /**
     * Stored by name, so renaming a constant makes earlier saved values unreadable.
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
