/*
 * Shows a list of the connected lamp products with their update status and lets the user start or
 * cancel updates and switch automatic updating on or off. Product lists arrive through
 * updateListener, which is registered with the core service's stream monitor in onResume and
 * removed in onPause. It is also removed while a touch on the list is in progress and put back
 * when the touch stops. Each delivery either rebuilds the adapter or refreshes the rows. The
 * adapter hides products whose status flags are zero, so a visible row position must be mapped
 * back to an index in the full list.
 */
package com.pelnevik.app.library.connection;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.firmware.LampUpdateHelper.ProductUpdate;
import com.pelnevik.app.library.firmware.LampUpdateHelper.UpdateListener;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.target.LightIconFactory;
import com.pelnevik.widget.TouchListView;
import com.splunk.mint.Mint;

import java.util.ArrayList;

/**
 * Listendarstellung der Produkte mit ihrem Update-Status
 */
public class LampUpdateActivityTalkback extends BaseActivity {

	private static final String TAG = LampUpdateActivityTalkback.class.getSimpleName();
	public static final boolean DEBUG = false;

	// list of products
	TouchListView listView = null;
	// Button
	Button autoUpdateOnButton = null;
	Button autoUpdateOffButton = null;

	private LightIconFactory targetHelper = null;
	/**
	 * A single request object shared by every row: getView overwrites its type and model id before
	 * each icon lookup.
	 */
	private LightCommand targetRequest = new LightCommand();

	LampUpdateTalkbackAdapter adapter = null;
	/**
	 * The last product list received; a new list that is equal to this one only refreshes the rows
	 * and does not rebuild the adapter.
	 */
	ArrayList<ProductUpdate> models = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back Button on Top
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The layout must be set before the findViewById calls below, or they would find no views.
		setContent(R.layout.activity_lamp_update_talkback);

		// Autoupdate Button
		autoUpdateOffButton = (Button) findViewById(R.id.autoupdate_talkback_off);
		autoUpdateOffButton.setOnClickListener(clickListener);
		autoUpdateOnButton = (Button) findViewById(R.id.autoupdate_talkback_on);
		autoUpdateOnButton.setOnClickListener(clickListener);

		// stuff for target icons
		targetHelper = new LightIconFactory(this);

		// listener for list
		listView = (TouchListView) findViewById(R.id.list_models);
		// While a touch is in progress the update listener is detached, so no product list reaches
		// the adapter until onTouchStopped attaches it again.
		listView.setOnTouchStoppedListener(new TouchListView.TouchStoppedListener() {
			@Override
			public void onTouchStopped() {
				CoreService core = MyApplication.instance.getCoreService();
				if (core != null) {
					core.getStreamMonitor().setListener(
							LampUpdateActivityTalkback.this.updateListener);
				}
			}
			@Override
			public void onTouchStarted() {
				CoreService core = MyApplication.instance.getCoreService();
				if (core != null) {
					core.getStreamMonitor().setListener(null);
				}
			}
		});

		// Auto-update button
		refreshAutoUpdateButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();

		CoreService core = MyApplication.instance.getCoreService();
		if (core != null) {
			// Deliveries begin only while the activity is in the foreground; if the core service
			// is null, no updates arrive until the next resume or touch stop.
			core.getStreamMonitor().setListener(updateListener);
		}
	}

	@Override
	protected void onPause() {
		// The listener is detached before super.onPause so that no updates reach this paused
		// activity.
		CoreService core = MyApplication.instance.getCoreService();
		if (core != null) {
			core.getStreamMonitor().setListener(null);
		}
		super.onPause();
	}

	// **********************************************************************************************
	// Update
	// **********************************************************************************************

	private final UpdateListener updateListener = new UpdateListener() {
		// A new non-null list that differs by equals replaces models and the adapter; a null or
		// equal list only asks an existing adapter to redraw. If no adapter exists yet and the
		// list is null, nothing happens.
		@Override
		public void onProductsChanged(ArrayList<ProductUpdate> products) {
			// Das models-Array ins ListView laden.
			if (products != null && !products.equals(models)) {
				models = products;
				adapter = new LampUpdateTalkbackAdapter(asContext(), 0, models);
				listView.setAdapter(adapter);
			} else if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Order command "stop update"
	 */
	public void stopUpdate() {
		Log.d(TAG, "Stop_Update");
		CoreService core = MyApplication.instance.getCoreService();
		if (core != null) {
			CommandMessage msg = new CommandMessage();
			msg.setFadeEnabled();
			// Sends the stop command as an empty parameter on a fade-enabled message; the second
			// enqueue argument is passed as true.
			msg.putEmptyParam("s703");
			core.enqueue(msg, true);
		}
	}

	// **********************************************************************************************
	// Row item view
	// **********************************************************************************************

	// define your custom adapter
	private class LampUpdateTalkbackAdapter extends
			ArrayAdapter<ProductUpdate> {

		Context context = null;
		/**
		 * The same list object that is handed to the ArrayAdapter superclass; getCount and getView
		 * read it directly.
		 */
		ArrayList<ProductUpdate> items = null;

		public LampUpdateTalkbackAdapter(Context context, int textViewResourceId,
				ArrayList<ProductUpdate> items) {

			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			// Counts only products whose status flags are nonzero; for flags [0, 5, 4] this
			// returns 2, so rows with flag zero never get a position.
			int cnt = 0;
			for (ProductUpdate pu : items)
				if (pu.getStatusFlags() != 0)
					cnt++;
			return cnt;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are not stable, because the item shown at a given position shifts whenever a
			// product's flags change between zero and nonzero.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// render view
			ViewGroup row;

			// this is a view that does not exist... have to create an instance of the view
			if (convertView == null) {
				// Passing the parent with attachToRoot false applies the row's layout params
				// without adding the row to the list twice.
				row = (ViewGroup) inflater.inflate(R.layout.lamp_update_talkback_row, parent, false);
			} else {
				// reuse the recycled view
				row = (ViewGroup) convertView;
			}

			TextView model = (TextView) row.findViewById(R.id.model);
			TextView text = (TextView) row.findViewById(R.id.text);
			ImageView image = (ImageView) row.findViewById(R.id.image);
			ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress_bar);
			ImageButton button = (ImageButton) row.findViewById(R.id.cancel_button);

			// map the visible position to the item index, skipping items without status flags
			int pos = 0;
			// Walks the full list and raises position once for each zero-flag item it passes.
			// Example: flags [4, 0, 4] and visible position 1 give pos 0 (kept), pos 1 (zero,
			// position becomes 2), pos 2 (kept), so index 2 is shown.
			while(pos <= position) {
				ProductUpdate pu = items.get(pos);
				if (pu.getStatusFlags() == 0) {
					position++;
				}
				pos++;
			}

			// Auswahl des Datenelements
			final ProductUpdate pu = items.get(position);

			// image
			targetRequest.type = LightCommand.CommandType.BY_MODEL;
			targetRequest.modelId = pu.prodId;
			image.setImageResource(targetHelper.getModelIconId(targetRequest));

			// name
			if (!model.getText().equals(pu.name)) {
				model.setText(pu.name);
			}

			// description
			String txt = pu.getStatusText();
			if (!text.getText().equals(txt)) {
				text.setText(txt);
			}

			// The status text acts as an install button only when the product is not reported and
			// bit value 4 is set in its status flags.
			boolean clickable = !pu.isReported() && (pu.getStatusFlags() & 4) == 4;
			boolean showCancel = false;
			if (clickable) {
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "geladenes Update installieren geklickt");
						CoreService core = MyApplication.instance.getCoreService();
						if (core != null) {
							// The captured product is handed to the stream monitor to start its
							// update; with no core service the tap does nothing.
							core.getStreamMonitor().startUpdate(pu);
						}
					}
				});
				text.setBackgroundResource(R.drawable.lights_editor_button);
			} else if (pu.isReported()) {
				// Reported products show the cancel button and a plain, non-clickable status text.
				showCancel = true;
				text.setClickable(false);
				text.setBackgroundColor(0);
			} else {
				// not "clickable"
				text.setClickable(clickable);
				text.setBackgroundColor(0);
			}

			// Progress Bar
			boolean inBjob = (pu.getProgress() != -1);

			// A progress of -1 means no progress to show; visibility is changed only when it
			// differs from the current state.
			if (inBjob && progress.getVisibility() != View.VISIBLE) {
				progress.setVisibility(View.VISIBLE);
			}
			if (!inBjob && progress.getVisibility() != View.INVISIBLE) {
				progress.setVisibility(View.INVISIBLE);
			}

			if (inBjob) {
				progress.setProgress(pu.getProgress());
			}

			// Cancel button
			if (showCancel && button.getVisibility() != View.VISIBLE) {
				button.setVisibility(View.VISIBLE);
			}
			if (!showCancel && button.getVisibility() != View.INVISIBLE) {
				button.setVisibility(View.INVISIBLE);
			}

			if (showCancel) {
				// Cancelling sends the stop command through stopUpdate and does not name the
				// product in this row.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// pressed
						stopUpdate();
					}
				});
			}

			return row;
		}
	}

	// ***************************************************************************************
	// Onclick Listener (for all buttons on the page)
	// ***************************************************************************************

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both auto-update buttons share this listener; each one asks for confirmation before
			// changing the setting.
			int id = v.getId();

			// Button Update
			if (id == R.id.autoupdate_talkback_on) {
				AlertDialog.Builder builder = new AlertDialog.Builder(asContext())
				.setTitle(R.string.dialog_enable_autoupdate_headline)
				.setMessage(R.string.dialog_enable_autoupdate)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the stream monitor is told, the buttons are redrawn from the
						// stored preference, even when no core service was available.
						CoreService core = MyApplication.instance.getCoreService();
						if (core != null)
							core.getStreamMonitor().setAutoUpdate(true);
						refreshAutoUpdateButtons();
						Mint.logEvent("AutoupdateOn");

						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Back or a tap outside closes the dialog without a change, as the cancel button
				// does.
				builder.setCancelable(true);
				builder.show();

			} else if (id == R.id.autoupdate_talkback_off) {
				AlertDialog.Builder builder = new AlertDialog.Builder(asContext())
				.setTitle(R.string.dialog_disable_autoupdate_headline)
				.setMessage(R.string.dialog_disable_autoupdate)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CoreService core = MyApplication.instance.getCoreService();
						if (core != null)
							core.getStreamMonitor().setAutoUpdate(false);
						refreshAutoUpdateButtons();
						Mint.logEvent("AutoupdateOff");

						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(true);
				builder.show();
			}
		}
	};

	private void refreshAutoUpdateButtons() {
		// Reads the stored auto-update preference, which counts as on when no value is stored, and
		// selects exactly one of the two buttons.
		if (MyApplication.instance.getSharedPref().getBoolean("sp_auto_update", true)) {
			autoUpdateOffButton.setSelected(false);
			autoUpdateOnButton.setSelected(true);
		} else {
			autoUpdateOffButton.setSelected(true);
			autoUpdateOnButton.setSelected(false);
		}
	}

	/**
	 * Returns the activity itself for anonymous listener classes, where this refers to the
	 * listener object instead.
	 */
	private Context asContext() {
		return this;
	}
}
