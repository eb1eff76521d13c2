/*
 * Holds app-wide switches and defaults: the final constants fix the firmware name pattern, the
 * debug and variant flags and the radio defaults, while the non-final booleans can be reassigned
 * at runtime.
 */
package com.pelnevik.app.library.config;

public class Config {
	public final static String FIRMWARE_NAME = "ART6_LPC4330*";
	public static boolean HIDE_SET_NUMBERS = true;
	public static boolean TEXT_ON_TABS = false;
	public static boolean ALARM = true;
	public static boolean IS_SAVE_ALL = false;
	public final static boolean FACTORY_RF_TEST = false;
	public final static boolean DEBUG = false;
	public final static int DEFAULT_RF_REGION = 0;
	public final static int DEFAULT_RADIO_PIN = 0;
	public final static boolean HMS_VERSION = false;
	public final static boolean FLEXFURN_VERSION = false;
}
