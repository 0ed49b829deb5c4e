package com.mivorio.dev442089.app465876;

/**
 * The state of a playlist manager's last job. The managers store it by name in preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	// loaded, younger than the max age
	FRESH,
	// saved file older than the max age
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
