/*
 * Stand-in for the Crosswalk runtime's XWalkPreferences (no registry serves it): keeps the
 * preferences that are set.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";

	private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

	/**
	 * Only records the flag; unlike Crosswalk, remote debugging is never enabled.
	 */
	public static synchronized void setValue(String key, boolean enabled) {
		values.put(key, enabled);
	}
}
