/*
 * Polls the lights table for entries still missing info, name or set data, or flagged update_now,
 * and sends batched query requests for them through the CoreService. startQuery either starts a
 * CursorLoader right away or posts unblockRunnable to do so after a delay. onLoadComplete walks
 * the cursor, appends a request per missing item, records each one in pendingAcks, and raises or
 * expires retry counts. When a page fills up, resumeUuid keeps the next light for the following
 * pass, and onAckReceived starts that pass early once every pending request has been acknowledged.
 */
package com.pelnevik.app.library.bluetooth;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;

import java.util.ArrayList;

public class LightsObserver implements Loader.OnLoadCompleteListener<Cursor>
{
	/**
	 * onLoadComplete acts only on loads carrying this id.
	 */
	private static final int LIGHTS_LOADER_ID = 85224;
	/**
	 * The loop stops once more than 15 requests are pending; a light adds up to three, so one page
	 * can hold up to 18.
	 */
	private static final int MAX_QUERIES = 15;
	/**
	 * Milliseconds between passes.
	 */
	private static final int MANAGE_QUERY_PERIOD = 5000;

	// after this number of retries, the light is considered timed out
	private static final int TRY_LIMIT = 18;

	Context context;
	public static final String TAG = "LightsObserver";
	public static final boolean DEBUG = Config.DEBUG;

	LightTimeoutListener listener = null;
	CursorLoader loader = null;
	private boolean running = false;
	Handler handler = new Handler();

	//long id, int state
	ArrayList<PendingLight> pendingAcks = new ArrayList<PendingLight>();
	/**
	 * -1 means the next pass starts at the first row.
	 */
	long resumeUuid = -1;
	/**
	 * True while a counting pause is pending; non-counting calls are dropped until the query
	 * actually starts.
	 */
	private boolean blocked = false;

	public LightsObserver(Context context)
	{
		this.context = context;
	}

	public void setListener(LightTimeoutListener listener)
	{
		this.listener = listener;
	}

	public Context getContext()
	{
		return context;
	}

	public void scheduleQuery(int delay)
	{
		startQuery(delay, true);
	}

	/**
	 * @param delay
	 *            before the query 0 = start immediate for next page, positive
	 *            number = block for a pause
	 * @param countRetries
	 *            true sets the block during a pause, false is ignored while
	 *            blocked
	 */
	public void startQuery(int delay, boolean countRetries)
	{
		// onLoadComplete reschedules with countRetries false, so an already pending counted pause
		// wins over that 5-second reschedule.
		if (!countRetries && blocked)
		{
			return;
		}

		if (countRetries && delay > 0)
		{
			blocked = countRetries;
			if (DEBUG)
			{
				Log.w(TAG, "Blocked");
			}
		}

		// Removing first keeps only the latest delay pending.
		if (delay > 0)
		{
			handler.removeCallbacks(unblockRunnable);
			handler.postDelayed(unblockRunnable, delay);
		}
		else
		{
			// The selection limits rows to lights with something missing or flagged for update.
			loader = new CursorLoader(getContext(), LightsContentProvider.CONTENT_URI, new String[] { "_id",
					"uuid", "info_received", "name_received",
					"moreinfo_received", "sets_received", "update_now", "retries" },
					"sets_received = 0 OR  info_received = 0 OR  name_received = 0 OR update_now = 1 ", null, null);

			loader.registerListener(LIGHTS_LOADER_ID, this);
			loader.startLoading();
			if (DEBUG && blocked)
			{
				Log.d(TAG, "Un-Blocked");
			}
			blocked = false;
		}

		// Set even when only a delayed start is pending.
		running = true;
	}

	/**
	 * Runs with delay 0, which starts the loader and clears blocked.
	 */
	private final Runnable unblockRunnable = new Runnable()
	{
		public void run()
		{
			startQuery(0, true);
		}
	};

	public void restart(int delay)
	{
		stopQuery();
		scheduleQuery(delay);
	}

	/**
	 * Clearing running makes any late onLoadComplete return without work.
	 */
	public void stopQuery()
	{
		handler.removeCallbacks(unblockRunnable);
		if (loader != null)
		{
			loader.unregisterListener(this);
			loader.cancelLoad();
			loader.stopLoading();
			loader = null;
		}
		running = false;
	}

	@Override
	public void onLoadComplete(Loader<Cursor> mCursorLoader, Cursor data)
	{
		if (!running)
		{
			return;
		}
		if (mCursorLoader.getId() == LIGHTS_LOADER_ID)
		{
			// Stops and detaches the loader before the cursor is used; mCursorLoader is still
			// reset further down.
			stopQuery();
			// work the cursor, send a query for incomplete lights
			data.moveToFirst();
			CoreService core = MyApplication.instance.getCoreService();

			// Acks for an earlier page no longer match anything after this.
			pendingAcks.clear();
			// With no CoreService, nothing is sent and resumeUuid stays as it was.
			if (core != null)
			{
				String query = "";

				// if query was already started, just continue before the next
				// ID
				if (resumeUuid != -1)
				{
					if (DEBUG)
					{
						Log.d(TAG, "Picking up at " + String.format("%08X", resumeUuid));
					}
					boolean found = false;
					data.moveToFirst();
					// If the saved uuid is gone, for example because its row was deleted or
					// completed, the pass restarts from the first row.
					while (!data.isAfterLast())
					{
						if (data.getLong(data.getColumnIndex("uuid")) == resumeUuid)
						{
							found = true;
							break;
						}
						data.moveToNext();
					}
					if (!found)
					{
						data.moveToFirst();
						if (DEBUG)
						{
							Log.d(TAG, "Not found, start with first entry in the list ");
						}
					}
				}

				// if a light timed out an operation will be added to delete it
				// from the database
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				while (!data.isAfterLast())
				{
					// get the parameters of the current light
					long uuid = data.getLong(data.getColumnIndex("uuid"));
					int info = data.getInt(data.getColumnIndex("info_received"));
					int name = data.getInt(data.getColumnIndex("name_received"));
					int sets = data.getInt(data.getColumnIndex("sets_received"));
					int retries = data.getInt(data.getColumnIndex("retries"));
					int updateNow = data.getInt(data.getColumnIndex("update_now"));

					if (DEBUG)
					{
						Log.d(TAG, "Checking light " + String.format("%08X %d %d %d %d", uuid, info, name, sets, updateNow));
					}
					int step = 0;
					boolean addedToQuery = false;
					// Step 0 asks for type 1 when info is missing or update_now is set. Steps 1
					// and 2 ask for type 2 (name) and type 13 (sets) only while retries is 0. A
					// fresh light missing everything therefore adds three requests, and after its
					// first retry only type 1 is still asked.
					do
					{
						int queryType = -1;
						switch (step)
						{
						case 0:
							if (info == 0 || updateNow > 0)
							{
								queryType = 1;
							}
							break;
						case 1:
							if (name == 0 && retries == 0)
							{
								queryType = 2;
							}
							break;
						case 2:
							if (sets == 0 && retries == 0)
							{
								queryType = 13;
							}
							break;
						}
						step++;
						if (queryType != -1)
						{
							if (DEBUG)
							{
								Log.i(TAG, "Query " + queryType + " from " + String.format("%08X", uuid));
							}

							// Eight hex digits of uuid, then two of type: uuid 0x1A2B3C4D with
							// type 13 gives "1A2B3C4D0D".
							query += String.format("%08X%02X", uuid, queryType);
							pendingAcks.add(new PendingLight(uuid, queryType));

							if (!addedToQuery)
							{
								addedToQuery = true;
								// update the light entry to show the mandatory
								// retry
								Uri lightUri = Uri.parse(LightsContentProvider.CONTENT_URI + "/uuid/" + uuid);

								// Counted once per light per pass, however many requests it added.
								// With retries at 18, the count becomes 19, the row is deleted and
								// the listener is told.
								retries++;
								if (retries > TRY_LIMIT)
								{
									ops.add(ContentProviderOperation.newDelete(lightUri).build());
									if (listener != null)
									{
										listener.onLightTimedOut(uuid);
									}
									if (DEBUG)
									{
										Log.w(TAG, "Light timed out: " + String.format("%08X", uuid));
									}
								}
								else
								{
									ContentProviderOperation op = ContentProviderOperation.newUpdate(lightUri)
											.withValue("retries", retries).build();
									ops.add(op);
								}

							}

						}
					}
					while (step <= 2);

					// resumeUuid stays set only when the page limit breaks the loop with rows
					// left. Otherwise it is cleared again below, which marks a finished pass.
					resumeUuid = -1;
					data.moveToNext();
					if (!data.isAfterLast())
					{
						resumeUuid = data.getLong(data.getColumnIndex("uuid"));
					}
					if (pendingAcks.size() > MAX_QUERIES)
					{
						break;
					}
					// otherwise don't want to overwrite this entry
					resumeUuid = -1;
				}

				// Retry updates and deletions go to the database as one batch.
				if (ops.size() > 0)
				{
					LightsDbHelper.applyBatch(ops);
				}

				// now send to the light
				if (query.length() > 0)
				{
					CommandMessage queryMessage = new CommandMessage();
					queryMessage.setSnapshotted();
					queryMessage.setFadeEnabled();
					queryMessage.putParam("s606", query);
					core.enqueue(queryMessage, true);
				}
			}

			// release the cursor and the finished loader
			mCursorLoader.reset();

			// schedule the next list
			if (resumeUuid == -1)
			{
				// all finished, start the next rotation
				LightsDbHelper.setUpdateNow();
				// Both branches wait MANAGE_QUERY_PERIOD; a finished pass first calls
				// setUpdateNow.
				startQuery(MANAGE_QUERY_PERIOD, false);
			}
			else
			{
				// reschedule
				startQuery(MANAGE_QUERY_PERIOD, false);
			}
		}
	}

	/**
	 * Matching uses PendingLight.equals on uuid and query type. Once the page is fully
	 * acknowledged and rows remain, the next page is started after a 10 ms counted pause instead
	 * of waiting 5 seconds.
	 */
	public void onAckReceived(long uuid, boolean sent, int id)
	{
		PendingLight light = new PendingLight(uuid, id);
		pendingAcks.remove(light);
		if (DEBUG)
		{
			Log.i(TAG, "Received ack" + pendingAcks.size());
		}
		if (pendingAcks.size() == 0 && resumeUuid != -1)
		{
			if (DEBUG)
			{
				Log.i(TAG, "All acks received");
			}
			scheduleQuery(10);
		}
	}

	/**
	 * One outstanding request: the light's uuid and the query type sent to it.
	 */
	private class PendingLight
	{
		public long uuid;
		public int state;

		public PendingLight(long uuid, int state)
		{
			this.uuid = uuid;
			this.state = state;
		}

		@Override
		public boolean equals(Object other)
		{
			if (other == null)
			{
				return false;
			}
			if (other == this)
			{
				return true;
			}
			if (!(other instanceof PendingLight))
			{
				return false;
			}
			PendingLight lj = (PendingLight) other;
			// Equal when uuid and query type both match, which is what ArrayList.remove relies on
			// in onAckReceived.
			return lj.uuid == uuid && lj.state == state;
		}

	}

	/**
	 * Told the uuid of a light whose row was deleted after too many retries.
	 */
	public interface LightTimeoutListener
	{
		public void onLightTimedOut(long id);
	}

}
