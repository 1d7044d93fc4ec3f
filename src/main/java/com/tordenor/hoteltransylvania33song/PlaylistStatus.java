/*
 * Statuses by operation: loading, expanding and saving each have an in-progress value, outcomes
 * and an error.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * What the playlist manager did last; stored by name in its preferences and sent in its
 * broadcasts.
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
