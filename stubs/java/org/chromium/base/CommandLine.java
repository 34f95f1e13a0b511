/*
 * Stand-in for the command line of the Crosswalk runtime's Chromium core (no registry serves it):
 * keeps the switches appended with c().
 */
package org.chromium.base;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {
	private static final CommandLine instance = new CommandLine();

	private final List<String> switches = new ArrayList<String>();

	public static CommandLine getInstance() {
		return instance;
	}

	public synchronized void c(String commandLineSwitch) {
		switches.add(commandLineSwitch);
	}
}
