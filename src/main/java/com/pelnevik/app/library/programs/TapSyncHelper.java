package com.pelnevik.app.library.programs;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.color.ViewHelper;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.target.LightCommand;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class that maintains and synchronizes the "AUTO BEAT" tap-tempo
 * information with multiple listeners.
 */
public class TapSyncHelper {

	/** Manual tempo override flag. */
	private static boolean manualOverride = false;
	/**
	 * TIMEOUT_MS, TAP_HISTORY_MAX, TAP_JITTER, TEMPO_LIMIT and MAX_SPEED_SLOT are public settings;
	 * onTap works from TOLERANCE_MS and its own limits.
	 */
	public static final int MAX_SPEED_SLOT = 63;
	public static final int TIMEOUT_MS = 300;
	public static final int TAP_HISTORY_MAX = 15;
	public static final int DEFAULT_TEMPO = 95;
	public static final int TAP_JITTER = 20;
	public static final int TEMPO_LIMIT = 400;
	/** Internal Debugging flags */
	public static final boolean DEBUG = Config.DEBUG;
	private static final String TAG = "TapSyncHelper";
	private static final int MSG_TIMEOUT = 0;
	private static final int TOLERANCE_MS = 30;

	/**
	 * Forwards AUTO-BEAT events to all registered listeners.
	 */
	private static class TapSyncListenerList implements TapSyncListener {

		private Set<TapSyncListener> listenerSet = new HashSet<TapSyncListener>();

		public void addListener(TapSyncListener listener) {
			if (listener != null)
				listenerSet.add(listener);
		}

		public void removeListener(TapSyncListener listener) {
			listenerSet.remove(listener);
		}

		@Override
		public void onChanged() {
			for (TapSyncListener listener : listenerSet) {
				listener.onChanged();
			}
		}

		@Override
		public void onReset() {
			for (TapSyncListener listener : listenerSet) {
				listener.onReset();
			}
		}

		@Override
		public void onTimeout() {
			for (TapSyncListener listener : listenerSet) {
				listener.onTimeout();
			}
		}

	}

	public static void setManualOverride(boolean state) {
		manualOverride = state;
		listeners.onChanged();
	}

	public static boolean isActive() {
		return manualOverride || autoEnabled;
	}

	/** Enables the tap sync state (needed to support the UI) */
	public static void setAutoEnabled(boolean state) {
		autoEnabled = state;
		listeners.onChanged();
	}

	/**
	 * Returns the tap interval in tens of milliseconds, with bit 15 set while
	 * tap sync is inactive.
	 */
	public static int getEncodedInterval() {
		// For example, 500 ms becomes 50.0, then 50.05 after the 1.001 factor, which rounds to 50;
		// when inactive the result is 50 | 0x8000 = 32818.
		double interval = tapIntervalMs / 10.0f;
		int result = Math.round((float) (interval * 1.001));
		if (!isActive())
			result |= 0x8000;
		return result;
	}

	public static int getTapIntervalMs() {
		return tapIntervalMs;
	}

	/**
	 * The default of 95 is applied directly as milliseconds and is never converted from a tempo.
	 */
	public static int tapIntervalMs = DEFAULT_TEMPO;
	public static int statusBpm = 0;
	public static int autoBpm = 0;

	/** Timer that ends the current tap sequence */
	private static Timer timeoutTimer = null;
	/** Number of taps in the current sequence */
	private static int tapCount = 0;
	/** Last known tap time used to determine tap interval */
	private static int lastTapTime = 0;
	/** Maintains a sum of the tap intervals. */
	private static int intervalSum = 0;
	/** Whether tap sync was enabled by tapping */
	private static boolean autoEnabled = false;
	/** Handles the AUTO BEAT timeout */
	private static Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == MSG_TIMEOUT) {
				// The timer is cancelled on the handler thread, and the reset happens there too,
				// keeping tap state and listener calls on the main thread.
				timeoutTimer.cancel();
				resetTaps();
			}
		}
	};
	/** TapSync event listeners */
	private static TapSyncListenerList listeners = new TapSyncListenerList();

	/**
	 * Parses a status response whose first and third tokens are numbers.
	 * 
	 * @param response
	 */
	public static void parseStatus(String response) {
		String[] tokens = response.split("\\s+");
		// Fewer than three tokens, or a token that is not a number, leave the old values untouched
		// and notify no listener.
		if (tokens.length >= 3) {
			try {
				statusBpm = Integer.parseInt(tokens[0]);
				autoBpm = Integer.parseInt(tokens[2]);
				listeners.onChanged();
			} catch (Exception e) {
			}
		}
	}

	public static String describeTempo() {
		String result;
		if (isActive())
			result = ViewHelper.toBpm(getTapIntervalMs()) + " BPM";
		else {
			if (getAutoBpm() > 0)
				result = "AUTO (" + ViewHelper.toBpm(getAutoBpm())
						+ " BPM)";
			else
				result = "AUTO (--- BPM)";
		}
		return result;
	}

	public static int getAutoBpm() {
		return autoBpm;
	}

	/**
	 * Resets the AUTO BEAT tap sequence
	 */
	private static void resetTaps() {
		tapCount = 0;
		lastTapTime = 0;
		intervalSum = 0;
		listeners.onTimeout();
	}

	/** Public tap method to allow the UI to request a tap */
	public static void tap() {
		onTap();
	}

	/**
	 * Handles a tap step in the AUTO BEAT tap method. Updates the AUTO BEAT UI
	 * interval.
	 */
	private static void onTap() {
		startTimeout();

		// Milliseconds cut to an int wrap around, but differences between close taps stay correct
		// under two's-complement subtraction.
		int tapTime = (int) System.currentTimeMillis();
		tapCount++;

		if (tapCount > 1) {
			// Each interval is held between 200 and 4000 ms, so a first tap after a long pause
			// counts as 4000 ms and is not rejected.
			int tapInterval = Math
					.max(Math.min(tapTime - lastTapTime, 4000), 200);
			intervalSum += tapInterval;
			int avg = intervalSum / (tapCount - 1);
			// restart averaging when the tap deviates too much
			if (Math.abs(avg - tapInterval) > TOLERANCE_MS) {
				tapCount = 2;
				intervalSum = tapInterval;
				avg = tapInterval;
			}
			tapIntervalMs = avg;

			SharedPreferences.Editor edit = MyApplication.instance.getSharedPref().edit();
			edit.putLong("sp_tap_sync_interval",
					getTapIntervalMs());
			edit.apply();

			setAutoEnabled(true);
			listeners.onChanged();

			// Update running timer
			if (MyApplication.instance.getCoreService().getCurrentProgram()
					.isTimed()) {
				// Dynamically update the BEAT tempo if we're running a timed program
				CommandMessage command = new CommandMessage();
				command.putParam("s60",
						TapSyncHelper.getEncodedInterval());
				MyApplication.instance.getCoreService().enqueue(command, false);
			}
		} else {
			listeners.onReset();
		}

		lastTapTime = tapTime;
	}

	/**
	 * Cancels the current auto-beat timeout.
	 */
	private static void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * Restarts the auto-beat timeout
	 */
	private static void startTimeout() {
		cancelTimeout();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
			}
		}, 4010L);
	}

	/*
	 * TapSync event interface
	 */
	public interface TapSyncListener {
		/**
		 * A new tap sequence started.
		 */
		void onReset();

		/**
		 * The tap sequence timed out and was reset.
		 */
		void onTimeout();

		/**
		 * Tempo interval updated
		 */
		void onChanged();
	}

	/**
	 * Registers a listener for tap-tempo.
	 * 
	 * @param listener
	 */
	public static void addListener(TapSyncListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Removes a registered tap-tempo listener.
	 * 
	 * @param listener
	 */
	public static void removeListener(TapSyncListener listener) {
		listeners.removeListener(listener);
	}

	/**
	 * Terminates the autobeat unit cleanly.
	 */
	public void stop() {
		cancelTimeout();
		resetTaps();
	}

	/**
	 * Sends beat command to all devices
	 * 
	 * @param targets
	 */
	public static void sendEnableCommand(LinkedList<LightCommand> targets) {
		LinkedList<CommandMessage> commands = new LinkedList<CommandMessage>();

		if (DEBUG)
			Log.w(TAG, "Preparing AUTO BEAT enable command to " + targets.toString());

		for (LightCommand target : targets) {

			CommandMessage command = new CommandMessage();

			command.putParam(
					"sh7007",
					"1"
							+ String.format("%02X", target.autoBeatConfig)
							+ String.format("%02X", target.autoBeatFade)
					);
			command.addTarget(target);
			commands.add(command);
		}
		// Any target turns auto mode off, which makes isActive depend only on the manual override;
		// the commands are sent only if that is off too.
		if (!targets.isEmpty())
			setAutoEnabled(false);

		// If we're not active, send the commands to all targeted devices.
		if (!isActive() && MyApplication.instance != null) {
			final CoreService coreService = MyApplication.instance.getCoreService();
			if (coreService != null) {
				if (DEBUG)
					Log.w(TAG, "Sending AUTO BEAT enable command to "
							+ commands.size() + " targets");
				coreService.enqueueBatch(commands);
			}
		}
	}
}
