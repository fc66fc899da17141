package com.dorvavex.nzsarki;

/**
 * What the playlist manager last did; persisted so that any Context can ask.
 */
enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running state and their end states.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
