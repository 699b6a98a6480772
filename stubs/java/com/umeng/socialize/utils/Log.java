/*
 * Stand-in for the log switch of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.utils;

public class Log {
	/** when true the share service logs what it hands to the share sheet */
	public static boolean LOG = false;
}
