/*
 * Holds lookup tables that turn enum ordinals into small case numbers for switch statements: one
 * for three playlist error statuses, one for four playback states and one for three repeat modes.
 * Each table is sized by its enum's values(), and any constant not listed stays 0. Every store
 * sits in its own try that catches NoSuchFieldError, so if a named constant is missing at run
 * time, the rest of the table is still filled.
 */
package com.mivorio.dev245803.app290233;

final class RadioSwitchMaps {
	static final int[] SWITCH_MAP_STORAGE_ERROR = new int[PlaylistStatus.values().length];
	static final int[] SWITCH_MAP_PLAYBACK_STATE;
	static final int[] SWITCH_MAP_PLAYBACK_MODE;
	static {
		try {
			SWITCH_MAP_STORAGE_ERROR[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_STORAGE_ERROR[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_STORAGE_ERROR[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		SWITCH_MAP_PLAYBACK_STATE = new int[PlaybackState.values().length];
		try {
			SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_PLAYBACK_STATE[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		SWITCH_MAP_PLAYBACK_MODE = new int[RepeatMode.values().length];
		try {
			SWITCH_MAP_PLAYBACK_MODE[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_PLAYBACK_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			SWITCH_MAP_PLAYBACK_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
