package com.pelnevik.app.library.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * MasterBrightness class provides access to current status via static methods
 */
public class MasterBrightness
{
	private static ListenerBroadcaster listeners = new ListenerBroadcaster();
	private static LinkedList<LightCommand> pendingTargets = null;
	private static boolean usesPrograms = false;
	private static BrightnessValue pendingBrightness = new BrightnessValue(1.0);

	static TargetsObserver session;

	public static void addListener(BrightnessListener listener)
	{
		listeners.addListener(listener);
	}

	public static void removeListener(BrightnessListener listener)
	{
		listeners.removeListener(listener);
	}

	public static void toggleBlackout()
	{
		applyBlackout(!isBlackout());
	}

	/**
	 * Apply blackout to the checked targets
	 * 
	 * @param turnOn
	 *            true value turns Blackout on and false value turns Blackout
	 *            off
	 */
	private static void applyBlackout(boolean turnOn)
	{

		// get the sets that are checked in the panel
		LinkedList<LightCommand> targets = session.getCheckedTargets();

		if (targets == null || targets.size() == 0)
		{
			return;
		}

		// change all affected targets in memory
		boolean isAllOn = targets.get(0).type == LightCommand.CommandType.ALL_LIGHTS;

		CoreService service;

		CommandMessage message;

		if (isAllOn)
		{
			LinkedList<LightCommand> allTargets = session.getAllTargets();
			for (LightCommand target : allTargets)
			{
				target.setBlackout(turnOn);
			}
			TargetDbHelper.updateBlackouts(allTargets);

		}
		else
		{
			for (LightCommand target : targets)
			{
				target.setBlackout(turnOn);
			}

			TargetDbHelper.updateBlackouts(targets);

		}

		message = new CommandMessage();
		message.addTargets(targets);
		message.putEmptyParam("BLACKOUT");
		if (MyApplication.instance != null)
		{
			service = MyApplication.instance.getCoreService();

			if (service != null)
			{
				service.enqueue(message, true);
			}
		}

	}

	public static boolean isBlackout()
	{
		if (session != null)
		{
			return session.isMajorityChecked();
		}
		return false;
	}

	/**
	 * Set the Active target levels
	 */
	public static synchronized void adjustBrightness(int permille)
	{

		if (session == null)
		{
			return;
		}

		// The target set and mode are chosen on the first call of a drag and kept until
		// commitBrightness clears pendingTargets.
		if (pendingTargets == null)
		{
			// While the session is idle, brightness scales the type one targets through their
			// sub-master levels instead of setting the checked ones directly.
			usesPrograms = session.isIdle();

			if (usesPrograms)
			{
				pendingTargets = session.getTypeOneTargets();
			}
			else
			{
				pendingTargets = session.getCheckedTargets();
			}

			for (LightCommand target : pendingTargets)
			{
				target.setBlackout(false);
			}
		}

		pendingBrightness.setPermille(permille);

		if (usesPrograms)
		{
			// scale each target's sub master brightness by the new value
			BrightnessValue targetAdj = new BrightnessValue(1.0);
			LinkedList<CommandMessage> messages = new LinkedList<CommandMessage>();

			for (LightCommand set : pendingTargets)
			{
				targetAdj.setPermille(permille);
				// The level becomes master times sub-master, for example 500 permille and a
				// sub-master of 0.8 give 0.4.
				targetAdj.scale(set.subMasterBrightness.getValue());
				set.brightness.setValue(targetAdj.getValue());

				if (!TalkbackPlusHelper.isTalkbackPlus())
				{
					CommandMessage message = new CommandMessage();
					message.putParam("MASTER_BRIGHTNESS", "-1");
					message.addTarget(set);
					messages.add(message);
				}
			}

			if (MyApplication.instance != null)
			{
				CoreService service = MyApplication.instance.getCoreService();

				if (!TalkbackPlusHelper.isTalkbackPlus())
				{
					if (service != null)
					{
						service.enqueueBatch(messages);
					}
				}
				else
				// otherwise send all targets in a single message
				{

					CommandMessage message = new CommandMessage();
					message.setNeedsAck();
					message.addTargets(pendingTargets);
					message.putEmptyParam("DUMMY");

					if (service != null)
					{
						service.enqueue(message, true);
					}

				}
			}

		}
		else
		{
			for (LightCommand set : pendingTargets)
			{

				set.brightness.setPermille(permille);
				set.setBlackout(false);
			}

			CommandMessage message = new CommandMessage();
			message.putParam("MASTER_BRIGHTNESS", "-1");
			message.addTargets(pendingTargets);

			if (MyApplication.instance != null)
			{
				CoreService service = MyApplication.instance.getCoreService();
				if (service != null)
				{
					service.enqueue(message, true);

				}
			}
		}

	}

	/**
	 * Save the master brightness value
	 * 
	 * @param value
	 *            Master brightness value
	 */
	public static void saveMasterBrightness(BrightnessValue value)
	{

		SharedPreferences sharedPref;
		SharedPreferences.Editor sharedPrefEditor;

		// MODE_MULTI_PROCESS keeps the value visible to other processes of the app that read these
		// preferences.
		sharedPref = MyApplication.instance.getApplicationContext().getSharedPreferences("astera_shared_pref",
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

		sharedPrefEditor = sharedPref.edit();

		// Now the actual value being Set
		sharedPrefEditor.putFloat("sp_master_brightness", (float) value.getValue());

		sharedPrefEditor.apply();
	}

	public static void commitBrightness()
	{
		// Clears pendingTargets even when empty, so the next adjustBrightness picks the targets
		// again.
		if (pendingTargets == null || pendingTargets.size() < 1)
		{
			pendingTargets = null;
			return;
		}

		if (usesPrograms)
		{
			// save master brightness and the target levels
			saveMasterBrightness(pendingBrightness);
			TargetDbHelper.updateLevelsBatch(pendingTargets);
		}
		else
		{
			// A type 0 first target stands for all lights, so the stored brightness goes to every
			// target.
			if (pendingTargets.get(0).type == LightCommand.CommandType.ALL_LIGHTS)
			{
				TargetDbHelper.updateBrightness(session.getAllTargets(), pendingBrightness);
			}
			else
			{
				TargetDbHelper.updateBrightness(pendingTargets, pendingBrightness);
			}
		}
		pendingTargets = null;
	}

	/**
	 * Returns the MasterBrightness value
	 * 
	 * @return brightness value of MasterBrightness.
	 */
	public static BrightnessValue getMasterBrightness()
	{
		if (session != null)
		{
			return session.getOutputBrightness();
		}
		return new BrightnessValue(1.0);
	}

	/**
	 * Returns the target brightness value
	 * 
	 * @return brightness value of the targets
	 */
	public static BrightnessValue getTargetBrightness()
	{
		if (session != null)
		{
			return session.getMasterBrightness();
		}
		return new BrightnessValue(1.0);
	}

	public static void setSession(TargetsObserver session)
	{
		MasterBrightness.session = session;
		// New listeners and a new session get the current state right away.
		listeners.onBrightnessChanged(getMasterBrightness(), isBlackout());
	}

	/**
	 * Updates the levels of the target in the database
	 */
	public static void resetTarget(LightCommand target)
	{
		TargetDbHelper.updateTargetLevels(target);
	}

	/**
	 * Sends a master brightness command for the given target with blackout
	 * cleared
	 * 
	 * @param target
	 *            target to send
	 */
	public static synchronized void deleteTarget(LightCommand target)
	{

		CoreService service;

		CommandMessage message;

		message = new CommandMessage();
		target.setBlackout(false);
		message.putParam("MASTER_BRIGHTNESS", "-1");

		message.addTarget(target);
		message.setBlackoutEnabled();
		if (MyApplication.instance != null)
		{
			service = MyApplication.instance.getCoreService();
			if (service != null)
			{
				service.enqueue(message, true);

			}
		}

	}

	/**
	 * Interface that notifies about brightness and blackout changes.
	 */
	public interface BrightnessListener
	{

		/**
		 * Called with the new brightness value and the blackout state.
		 */
		public void onBrightnessChanged(BrightnessValue newValue, boolean isBlackoutOn);
	}

	/**
	 * Class to notify all the listeners about brightness changes
	 */
	private static class ListenerBroadcaster implements BrightnessListener
	{

		private Set<BrightnessListener> listeners;

		public ListenerBroadcaster()
		{
			listeners = new HashSet<BrightnessListener>();
		}

		public void addListener(BrightnessListener listener)
		{
			if (listener == null)
			{
				return;
			}
			this.listeners.add(listener);
		}

		public void removeListener(BrightnessListener listener)
		{
			this.listeners.remove(listener);
		}

		@Override
		public void onBrightnessChanged(BrightnessValue newValue, boolean isBlackoutOn)
		{
			for (BrightnessListener listener : listeners)
			{
				// Null entries can't get in through addListener; this check only guards the loop.
				if (listener != null)
				{
					listener.onBrightnessChanged(newValue, isBlackoutOn);
				}
			}
		}
	}

}
