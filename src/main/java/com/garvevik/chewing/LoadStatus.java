package com.garvevik.chewing;

/**
 * Status of the playlist manager. The names are stored in preferences and sent in broadcasts,
 * so renaming a constant breaks reading of stored values.
 */
public enum LoadStatus {
    /**
     * Values are stored by name, so a new constant can go anywhere without changing stored values.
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
