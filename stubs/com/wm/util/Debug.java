/*
 * Stand-in for com.wm.util.Debug, which no registry serves: writes each log message to standard error.
 */
package com.wm.util;

public class Debug
{
	/**
	 * Writes the message, with its level, to standard error.
	 */
	public static void log(int level, String message)
	{
		System.err.println("[" + level + "] " + message);
	}
}
