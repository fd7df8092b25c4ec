package com.calletor.kenangan1001;

/** The state of a playlist manager's last operation. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_LOADING, CANCELLED_EXPANDING
}
