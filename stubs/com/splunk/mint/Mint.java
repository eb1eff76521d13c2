package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Mint, the crash and event reporting SDK of Splunk, which no package registry
 * serves. It keeps the two calls the app makes: the session is only marked as started, and events
 * go to the Android log instead of a reporting server.
 */
public class Mint
{
	private static final String TAG = "Mint";
	private static boolean sessionStarted = false;

	public static void initAndStartSession(Context context, String apiKey)
	{
		// The API key and context are ignored here, unlike Mint, which reports under that key.
		sessionStarted = true;
		Log.i(TAG, "Session started");
	}

	/**
	 * Events logged before a session was started are marked, so the log shows that no session was
	 * running.
	 */
	public static void logEvent(String event)
	{
		if (sessionStarted)
		{
			Log.i(TAG, "Event: " + event);
		}
		else
		{
			Log.i(TAG, "Event without session: " + event);
		}
	}
}
