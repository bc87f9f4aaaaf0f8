/*
 * UNKNOWN plus loading, expanding and saving phases, each with in-progress, done and error states;
 * only loading and expanding can be cancelled.
 */
package com.fenvarix.afassi3;

/**
 * The states Audio529522_PlaylistManager persists and broadcasts.
 */
public enum PlaylistStatus {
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
