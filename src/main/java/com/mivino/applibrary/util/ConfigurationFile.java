/*
 * Compile-time constants the app shares; the static final ints are inlined into the code that uses
 * them, so changing one needs that code rebuilt.
 */
package com.mivino.applibrary.util;

/**
 * Settings, timers (in seconds) and error codes the app shares.
 */
public class ConfigurationFile {

	/**
	 * Named outcomes as an enum, kept separate from the numeric codes below.
	 */
	public enum ErrorState {
		SUCCESS, NO_MANAGABLE_DEVICE, INVALID_LOGIN, NO_CONNECTED_GW_AP, INVALID_MESH_ID, INVALID_TOKEN, FAILED_TOKEN
	}

	/* Codes of the AP's JSON-RPC answers */
	public static final int SUCCESS = 0;
	/**
	 * Codes carried in an AP's answer; the app's own 5000x codes below never overlap them.
	 */
	public static final int INVALID_LOGIN = 10001;
	public static final int INVALID_TOKEN = 10002;

	/* The app's own error codes */
	public static final int ERROR_HTTP_CONNECTION = 50001;
	public static final int ERROR_INVALID_JSON = 50003;
	public static final int ERROR_PARAMETER_MISSING = 50004;
	public static final int ERROR_INVALID_MESH_ID = 50005;
	public static final int ERROR_AP_OR_CLIENT_NOT_FOUND = 50006;

	/* Timers */
	public static final int UPNP_SEARCH_TIMER_INTERVAL_EARLY = 5;
	public static final int UPNP_SEARCH_TIMER_INTERVAL = 60;
	public static final int APSTATS_OPERATION_TIMER_INTERVAL = 5;
	public static final int APUPDATE_OPERATION_TIMER_INTERVAL = 10;
	public static final int APFRIENDLYNAME_OPERATION_TIMER_INTERVAL = 30;
	public static final int REMOVE_CLIENT_DEVICES_TIMER_INTERVAL = 10;
	/** Seconds from now to a client's last sighting below which it turns inactive. */
	public static final int REMOVE_CLIENT_DEVICES_TIMER_INTERVAL_COUNT = -120;
	/** Failed topology polls an AP may have before it counts as disconnected. */
	public static final int TIMEOUT_COUNTER_LIMIT = 3;

	public static final boolean ENABLE_CROSSWALK_PROJECT = false;
	/** Requests that name no AP go to the gateway AP. */
	public static final boolean WORKING_WITH_CONNECTED_AP_TO_GW = true;
	/**
	 * Read once into AirLog.levelCode when that class loads; 0 lets every non-negative level
	 * through.
	 */
	public static final int AIRLOG_LEVEL_CODE = 0;
}
