/*
 * Loading, expanding and saving each have an in-progress step followed by its outcomes; UNKNOWN
 * stands outside them.
 */
package com.norteto.ceramah.ustad;

/**
 * The last step a playlist manager took, kept under its name in the manager's preferences and
 * sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
