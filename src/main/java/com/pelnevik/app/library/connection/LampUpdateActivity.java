/*
 * Drives a paged lamp firmware-update flow. The user picks a model from a grid, then a make, which
 * loads a firmware asset for the stored RF region; the make step is skipped when a model has only
 * one make. A firmware file passed as the intent's data is instead loaded directly. A
 * NonSwipeableViewPager holds six fixed pages, and each page selection runs updatePage, which
 * fills that page's texts and controls from the last UpdateState. The firmware updater reports
 * back through onProgress, whose status code picks the page to show, while the buttons call start,
 * stop, stepBack, seekTo and proceed on it.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.firmware.FirmwareUpdater;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.target.TargetTile;
import com.pelnevik.widget.NonSwipeableViewPager;

import java.io.InputStream;
import java.util.ArrayList;

public class LampUpdateActivity extends BaseActivity implements FirmwareUpdater.ProgressListener {
	/**
	 * Page indices match the positions PageAdapter maps to layout views; PAGE_COUNT is also used
	 * as the offscreen limit, so all six pages stay built.
	 */
	private static final int PAGE_MODEL = 0;
	private static final int PAGE_MAKE = 1;
	private static final int PAGE_LOADED = 2;
	private static final int PAGE_POWER_ON = 3;
	private static final int PAGE_WAIT = 4;
	private static final int PAGE_ERROR = 5;
	private static final int PAGE_COUNT = 6;

	public static final String TAG = "LampUpdateActivity";
	public static final boolean DEBUG = Config.DEBUG;

	GridView modelGrid;
	ListView makeList;
	ArrayList<ModelUpdateLister.ModelEntry> models = new ArrayList<ModelUpdateLister.ModelEntry>();
	ArrayList<ModelUpdateLister.MakeEntry> makes = new ArrayList<ModelUpdateLister.MakeEntry>();
	ModelAdapter modelAdapter;
	MakeAdapter makeAdapter;

	TextView loadedText;
	Button cancelButton;
	Button nextButton;

	TextView powerOnText;
	Button doneButton;
	ImageButton playButton;
	ImageButton stopButton;
	ImageButton minus1Button;
	SeekBar progressSeek;
	TextView progressText;
	TextView finishedInfo;
	Button nextStepButton;
	Button lastStepButton;

	ProgressBar powerOnProgress;

	TextView waitText;

	TextView errorText;
	Button errorCancelButton;

	private NonSwipeableViewPager pager;
	private ModelUpdateLister updater = null;
	/**
	 * 255 is both the default when the preference is missing and the value treated as unset;
	 * onCreate shows the error page for it.
	 */
	private int rfRegion = 255;
	/**
	 * Index into modelAdapter and into that model's makes list. updatePage reads both for the
	 * power-on and wait texts, so they must stay valid while those pages show.
	 */
	private int selectedModelIndex = 0;
	private int selectedMakeIndex = 0;
	/**
	 * Latest state from the updater, or a locally built one holding only an error message; the
	 * wait and error pages read it without a null check.
	 */
	FirmwareUpdater.UpdateState updateInfo = null;
	/**
	 * When set, leaving the error page finishes the activity instead of returning to the model
	 * page.
	 */
	boolean failed = false;
	/**
	 * True when a file came in through the intent; no model or make is selected then, and done or
	 * cancel finishes the activity.
	 */
	boolean customFile = false;
	Uri fileUri = null;

	/**
	 * Counts the power-on bar up by one each second. Started from 0 by updatePage, it sets 1 at
	 * one second and 120 at 120 seconds, and on the run at 121 seconds calls start() on the
	 * updater instead of posting again.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			int pos = powerOnProgress.getProgress();
			if (pos < 120) {
				powerOnProgress.setProgress(++pos);
				// Removing first keeps a single pending tick, even if the runnable was posted
				// elsewhere meanwhile.
				powerOnProgress.removeCallbacks(progressTicker);
				powerOnProgress.postDelayed(progressTicker, 1000);
			} else {
				getCoreService().getFirmwareUpdater().start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContent(R.layout.activity_lamp_update);

		rfRegion = MyApplication.instance.getSharedPref().getInt(
				"sp_rf_region", 255);

		powerOnText = (TextView) findViewById(R.id.power_on);
		waitText = (TextView) findViewById(R.id.wait);
		progressSeek = (SeekBar) findViewById(R.id.progress_seek);
		// seekTo is forwarded only for user drags, not for the setProgress calls made by
		// updatePage; endSeek runs when the touch ends.
		progressSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						getCoreService().getFirmwareUpdater().endSeek();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							getCoreService().getFirmwareUpdater().seekTo(progress);
						}
					}
				});

		playButton = (ImageButton) findViewById(R.id.play_button);
		setButtonChecked(playButton, false);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCoreService().getFirmwareUpdater().start();
			}
		});

		stopButton = (ImageButton) findViewById(R.id.stop_button);
		setButtonChecked(stopButton, false);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCoreService().getFirmwareUpdater().stop();
			}
		});
		doneButton = (Button) findViewById(R.id.done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A custom-file session has no model list to go back to.
				if (customFile) {
					finish();
				} else {
					setPage(PAGE_MODEL);
				}
			}
		});
		minus1Button = (ImageButton) findViewById(R.id.minus1_button);
		setButtonChecked(minus1Button, false);
		minus1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCoreService().getFirmwareUpdater().stepBack();
			}
		});

		progressText = (TextView) findViewById(R.id.progress_text);
		finishedInfo = (TextView) findViewById(R.id.finished_info);
		nextStepButton = (Button) findViewById(R.id.next_step_button);
		nextStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCoreService().getFirmwareUpdater().start();
			}
		});
		lastStepButton = (Button) findViewById(R.id.last_step_button);
		lastStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCoreService().getFirmwareUpdater().stop();
			}
		});

		powerOnProgress = (ProgressBar) findViewById(R.id.poweron_seek);

		loadedText = (TextView) findViewById(R.id.loaded_text);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a single make, the make page was skipped on the way in, so going back goes
				// straight to the model page.
				if (customFile) {
					finish();
				} else if (makeAdapter.getCount() == 1) {
					setPage(PAGE_MODEL);
				} else {
					animateToPage(PAGE_MAKE);
				}
			}
		});
		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCoreService().getFirmwareUpdater().proceed();
			}
		});

		errorCancelButton = (Button) findViewById(R.id.error_cancel_button);
		errorCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (customFile || failed) {
					finish();
				} else {
					setPage(PAGE_MODEL);
				}
			}
		});
		errorText = (TextView) findViewById(R.id.error_text);

		pager = (NonSwipeableViewPager) findViewById(R.id.tabPager);
		PageAdapter pageAdapter = new PageAdapter();
		pager.setAdapter(pageAdapter);
		// Keeps all six pages in range, since PageAdapter only looks up views that already exist
		// in the layout.
		pager.setOffscreenPageLimit(PAGE_COUNT);
		// onPageSelected does not fire when the requested page is already current, which is why
		// callers call updatePage directly in that case.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updatePage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Both adapters wrap the activity's own lists, so adding to an adapter also fills models
		// or makes.
		modelAdapter = new ModelAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1, models);
		makeAdapter = new MakeAdapter(getApplicationContext(),
				android.R.layout.simple_expandable_list_item_1, makes);

		modelGrid = (GridView) findViewById(R.id.list_models);
		modelGrid.setAdapter(modelAdapter);
		modelGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		modelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// The make list is refilled from the tapped model each time, so makeAdapter holds
				// the current model's makes; unchecking drops the single-choice highlight.
				makeAdapter.clear();
				makeAdapter.addAll(modelAdapter.getItem(i).makes);
				modelGrid.setItemChecked(i, false);

				selectedModelIndex = i;
				// A model with exactly one make skips the make page and loads that make's firmware
				// at once.
				if (modelAdapter.getItem(i).makes.size() == 1) {
					selectedMakeIndex = 0;
					startUpdateForMake(modelAdapter.getItem(i).makes.get(0));
				} else {
					animateToPage(PAGE_MAKE);
				}
			}
		});

		// Models are delivered one at a time to onModel and appended to the grid; the full-list
		// callback does nothing here.
		updater = new ModelUpdateLister(this, rfRegion, false);
		updater.setListener(new ModelUpdateLister.ModelUpdateListener() {
			@Override
			public void onModel(ModelUpdateLister.ModelEntry item) {
				modelAdapter.add(item);
			}

			@Override
			public void onModels(ArrayList<ModelUpdateLister.ModelEntry> list) {
			}
		});

		makeList = (ListView) findViewById(R.id.list_makes);
		makeList.setAdapter(makeAdapter);
		makeList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		makeList.setBackgroundColor(0xff000000);
		makeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				selectedMakeIndex = i;
				makeList.setItemChecked(i, false);
				startUpdateForMake(makeAdapter.getItem(i));
			}
		});

		// Without a set region or a ready connection, no update can start. The error page is
		// shown, and failed makes leaving it close the activity.
		if (rfRegion == 255 || getCoreService() == null
				|| !getCoreService().getConnection().isReady()) {
			updateInfo = new FirmwareUpdater.UpdateState();
			updateInfo.message = getResources().getString(
					R.string.lampupdate_region_not_set);
			failed = true;
			setPage(PAGE_ERROR);
		}

		Intent i = getIntent();
		Uri fileUri = i.getData();
		if (fileUri != null) {
			// Clearing the data means later reads of this intent no longer see the file.
			getIntent().setData(null);
			customFile = true;
			// loadFile turns any exception into a RuntimeException, so a read or load failure
			// lands here and shows the file-error message.
			try {
				loadFile(fileUri);
			} catch (Exception e) {
				updateInfo = new FirmwareUpdater.UpdateState();
				updateInfo.message = getResources().getString(
						R.string.box_transfer_fileerror);
				failed = true;
				// Calling updatePage directly covers the case where the error page is already
				// showing, for example after the region check above.
				if (pager.getCurrentItem() != PAGE_ERROR) {
					setPage(PAGE_ERROR);
				} else {
					updatePage(PAGE_ERROR);
				}
			}
		}
	}

	/**
	 * Fills the page at pos from the current selection and updateInfo, and sets whether the screen
	 * stays on. It runs on each page selection, and from onProgress and onResume.
	 */
	private void updatePage(int pos) {
		// Leaving the power-on page cancels its countdown, so start() is not called later from
		// another page.
		if (pos != PAGE_POWER_ON) {
			powerOnProgress.removeCallbacks(progressTicker);
		}
		if (pos == PAGE_POWER_ON) {
			if (customFile) {
				powerOnText.setText(getResources().getString(
						R.string.lampupdate_start_customfile));
			} else {
				ModelUpdateLister.ModelEntry modelEntry = modelAdapter
						.getItem(selectedModelIndex);
				ModelUpdateLister.MakeEntry makeEntry = modelEntry.makes
						.get(selectedMakeIndex);
				powerOnText.setText(makeEntry.updateStart);
			}
			// Each entry to this page restarts the countdown from zero.
			powerOnProgress.setProgress(0);
			powerOnProgress.removeCallbacks(progressTicker);
			powerOnProgress.postDelayed(progressTicker, 1000);
			setScreenKeepalive(true);
		} else if (pos == PAGE_WAIT) {
			if (customFile) {
				waitText.setText(getResources().getString(
						R.string.lampupdate_wait_customfile));
			} else {
				ModelUpdateLister.ModelEntry modelEntry = modelAdapter
						.getItem(selectedModelIndex);
				ModelUpdateLister.MakeEntry makeEntry = modelEntry.makes
						.get(selectedMakeIndex);
				waitText.setText(makeEntry.updateWait);
			}
			// Status 5 shows the play and done controls with the finished note hidden, and status
			// 4 the same with the note shown. Any other status shows the stop and step-back
			// controls, and only that case keeps the screen on.
			if (updateInfo.status == 5) {
				progressSeek.setProgress(updateInfo.getPercent());
				progressText.setText(updateInfo.getProgressText());
				doneButton.setVisibility(View.VISIBLE);
				finishedInfo.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				minus1Button.setVisibility(View.GONE);
				setScreenKeepalive(false);
			} else if (updateInfo.status == 4) {
				progressSeek.setProgress(updateInfo.getPercent());
				progressText.setText(updateInfo.getProgressText());
				doneButton.setVisibility(View.VISIBLE);
				finishedInfo.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				minus1Button.setVisibility(View.GONE);
				setScreenKeepalive(false);
			} else {
				progressSeek.setProgress(updateInfo.getPercent());
				progressText.setText(updateInfo.getProgressText());
				doneButton.setVisibility(View.GONE);
				finishedInfo.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				minus1Button.setVisibility(View.VISIBLE);
				setScreenKeepalive(true);
			}
		} else if (pos == PAGE_LOADED) {
			if (updateInfo != null) {
				// Example: totalBytes of 70000 gives 68 KB, since the integer division truncates.
				String loadedDesc = updateInfo.target + " V"
						+ updateInfo.hardwareName + " ("
						+ (updateInfo.totalBytes / 1024) + " KB)";
				// The build date is appended unless it equals the fixed marker string of the
				// flavour selected by Config.
				if (Config.HMS_VERSION) {
					if (!updateInfo.buildDate.equals("HMS")) {
						loadedDesc += " " + updateInfo.buildDate;
					}
				} else if (Config.FLEXFURN_VERSION) {
					if (!updateInfo.buildDate.equals("FLEXFURN")) {
						loadedDesc += " " + updateInfo.buildDate;
					}
				} else {
					if (!updateInfo.buildDate.equals("ASTERA")) {
						loadedDesc += " " + updateInfo.buildDate;
					}
				}
				loadedText.setText(loadedDesc);
			}
			setScreenKeepalive(false);
		} else if (pos == PAGE_ERROR) {
			// Precondition: updateInfo is set, either by onProgress or by the error paths in
			// onCreate.
			errorText.setText(updateInfo.message);
			setScreenKeepalive(false);
		} else {
			setScreenKeepalive(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updatePage indexes modelAdapter on the power-on and wait pages, so it only runs once
		// models are loaded; otherwise the selection is reset to the first entries.
		if (modelAdapter.getCount() == 0) {
			selectedMakeIndex = 0;
			selectedModelIndex = 0;
		} else {
			updatePage(pager.getCurrentItem());
		}
		// Any running update is stopped on return and the listener is registered again. If the
		// core service is not bound yet, coreConnected registers it later.
		refreshModels();
		stopUpdate();
		if (getCoreService() != null) {
			getCoreService().getFirmwareUpdater().setProgressListener(LampUpdateActivity.this);
		}
	}

	@Override
	protected void onPause() {
		// Listener and update are tied to the foreground; the countdown and the keep-screen-on
		// flag are also dropped, so none of them continues while paused.
		if (getCoreService() != null) {
			getCoreService().getFirmwareUpdater().setProgressListener(null);
			stopUpdate();
		}
		powerOnProgress.removeCallbacks(progressTicker);
		setScreenKeepalive(false);
		super.onPause();
	}

	@Override
	protected void coreConnected(ConnectionStatus connStatus) {
		super.coreConnected(connStatus);
		getCoreService().getFirmwareUpdater().setProgressListener(LampUpdateActivity.this);
	}

	/**
	 * Steps back one page in the flow. On the power-on page the update is stopped instead of
	 * changing page, and on the wait page back calls proceed on the updater.
	 */
	private void goBack() {
		if (pager.getCurrentItem() == PAGE_MAKE) {
			animateToPage(PAGE_MODEL);
		} else if (pager.getCurrentItem() == PAGE_LOADED) {
			if (makeAdapter.getCount() == 1) {
				setPage(PAGE_MODEL);
			} else {
				animateToPage(PAGE_MAKE);
			}
		} else if (pager.getCurrentItem() == PAGE_POWER_ON) {
			stopUpdate();
		} else if (pager.getCurrentItem() == PAGE_ERROR) {
			// failed marks errors with nowhere to return to, such as no region or an unreadable
			// file, so the activity closes.
			if (failed) {
				finish();
			} else {
				setPage(PAGE_MODEL);
			}
		} else if (pager.getCurrentItem() == PAGE_WAIT) {
			getCoreService().getFirmwareUpdater().proceed();
		}
	}

	@Override
	protected void onHomeButton(boolean fromAactionbar) {
		// Page 0 is PAGE_MODEL, the first page, where up leaves the activity.
		if (pager.getCurrentItem() == 0) {
			finish();
		} else {
			goBack();
		}
	}

	@Override
	public void onBackPressed() {
		if (pager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			goBack();
		}
	}

	/**
	 * Scrolls smoothly, while setPage jumps without animation; both fire onPageSelected only when
	 * the page actually changes.
	 */
	private void animateToPage(int page) {
		pager.setCurrentItem(page, true);
	}

	private void setPage(int page) {
		pager.setCurrentItem(page, false);
	}

	/**
	 * Serves the six page views already present in the activity layout instead of inflating new
	 * ones. The view itself is the key object, so isViewFromObject compares identity.
	 */
	class PageAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View parentView, int position) {
			int internalPage;
			switch (position) {
			case 0:
				internalPage = R.id.lamp_update_choose_model;
				break;
			case 1:
				internalPage = R.id.lamp_update_choose_make;
				break;
			case 2:
				internalPage = R.id.lamp_update_loaded;
				break;
			case 3:
				internalPage = R.id.lamp_update_power_on;
				break;
			case 4:
				internalPage = R.id.lamp_update_wait;
				break;
			case 5:
				internalPage = R.id.lamp_update_error;
				break;
			// Not reached, as getCount limits positions to 0 through 5.
			default:
				internalPage = 0;
			}
			return parentView.findViewById(internalPage);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == (View) object);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	private class MakeAdapter extends ArrayAdapter<ModelUpdateLister.MakeEntry> {
		Context context;
		ArrayList<ModelUpdateLister.MakeEntry> items;

		public MakeAdapter(Context context, int resource,
				ArrayList<ModelUpdateLister.MakeEntry> items) {
			super(context, resource, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Reuses convertView when given. The icon view is set to GONE when the make has no icon,
		 * so rows without icons take no image space.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup newView;

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				newView = (ViewGroup) inflater.inflate(R.layout.lamp_update_makes_row,
						parent, false);
			} else {
				newView = (ViewGroup) convertView;
			}

			TextView text = (TextView) newView.findViewById(R.id.text);
			ImageView image = (ImageView) newView.findViewById(R.id.image);

			ModelUpdateLister.MakeEntry entry = items.get(position);

			text.setText(entry.text);
			if (entry.icon != null) {
				image.setImageDrawable(entry.icon);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}

			return newView;
		}
	}

	private class ModelAdapter extends
			ArrayAdapter<ModelUpdateLister.ModelEntry> {
		Context context;
		ArrayList<ModelUpdateLister.ModelEntry> items;

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public ModelAdapter(Context context, int resource,
				ArrayList<ModelUpdateLister.ModelEntry> items) {
			super(context, resource, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * A new tile gets a fresh LightCommand target once. A reused tile keeps its target and
		 * only has label and modelId overwritten, and each tile is shown unchecked.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView;

			if (convertView == null) {
				newView = new TargetTile(parent.getContext());
				((TargetTile) newView).setTarget(new LightCommand(2, 0));
			} else {
				newView = convertView;
			}

			ModelUpdateLister.ModelEntry entry = items.get(position);

			TargetTile v = (TargetTile) newView;
			v.getTarget().label = entry.description;
			v.getTarget().modelId = entry.modelNumber;
			v.setChecked(false);

			return newView;
		}
	}

	@SuppressLint("NewApi")
	private void setButtonChecked(ImageButton button, boolean checked) {
		// setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable, which
		// is why the NewApi lint is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (checked) {
				button.setBackground(ContextCompat.getDrawable(this,
						R.drawable.image_button_checked));
			} else {
				button.setBackground(ContextCompat.getDrawable(this,
						R.drawable.image_button_unchecked));
			}
		} else {
			if (checked) {
				button.setBackgroundDrawable(ContextCompat.getDrawable(
						this,
						R.drawable.image_button_checked));
			} else {
				button.setBackgroundDrawable(ContextCompat
						.getDrawable(this,
								R.drawable.image_button_unchecked));
			}
		}
	}

	/**
	 * Only file and content URIs are read. Other schemes, or a null stream, return without loading
	 * and without an error, and any failure is rethrown as a plain RuntimeException for onCreate
	 * to catch.
	 */
	private void loadFile(Uri uri) {
		String scheme = uri.getScheme();
		if ("file".equals(scheme) || "content".equals(scheme)) {
			try {
				ContentResolver cr = getApplicationContext()
						.getContentResolver();
				InputStream uriStream = cr.openInputStream(uri);
				if (uriStream == null) {
					return;
				}
				getCoreService().getFirmwareUpdater().load(uriStream);
			} catch (Exception e) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * The model list is requested only while the adapter is empty; entries arrive one by one
	 * through onModel.
	 */
	private void refreshModels() {
		if (modelAdapter.getCount() == 0) {
			modelAdapter.clear();
			updater.reload();
		}
	}

	/**
	 * The make's file set is narrowed to the stored region before the asset is handed to the
	 * updater.
	 */
	private void startUpdateForMake(ModelUpdateLister.MakeEntry makeEntry) {
		getCoreService().getFirmwareUpdater().loadFirmwareAsset(makeEntry.files.forRegion(rfRegion));
	}

	/**
	 * Does nothing while the core service is not bound, so it can run from onResume before
	 * binding.
	 */
	private void stopUpdate() {
		if (getCoreService() != null) {
			getCoreService().getFirmwareUpdater().stop();
		}
	}

	@Override
	protected void setScreenKeepalive(boolean keepalive) {
		if (keepalive) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Stores each state first so that updatePage reads it, then maps the status code to a page: 1
	 * to power-on, 2 and 4 to wait, 3 to error, 6 to loaded. When the target page is already
	 * current, updatePage is called directly because no page change fires.
	 */
	@Override
	public void onProgress(FirmwareUpdater.UpdateState state) {
		updateInfo = state;
		if (DEBUG) {
			Log.v(TAG, "receiving info, progress = " + state.getPercent());
		}
		// the updater's status code decides which page is shown
		if (state.status == 1) {
			if (pager.getCurrentItem() != PAGE_POWER_ON) {
				animateToPage(PAGE_POWER_ON);
			} else {
				updatePage(PAGE_POWER_ON);
			}
		} else if (state.status == 2) {
			if (pager.getCurrentItem() != PAGE_WAIT) {
				animateToPage(PAGE_WAIT);
			} else {
				updatePage(PAGE_WAIT);
			}
		} else if (state.status == 3) {
			if (pager.getCurrentItem() != PAGE_ERROR) {
				setPage(PAGE_ERROR);
			} else {
				updatePage(PAGE_ERROR);
			}
		} else if (state.status == 4) {
			stopUpdate();
			if (pager.getCurrentItem() != PAGE_WAIT) {
				animateToPage(PAGE_WAIT);
			} else {
				updatePage(PAGE_WAIT);
			}
		} else if (state.status == 5) {
			if (pager.getCurrentItem() == PAGE_WAIT) {
				updatePage(PAGE_WAIT);
			} else if (pager.getCurrentItem() == PAGE_POWER_ON) {
				animateToPage(PAGE_LOADED);
			}
		} else if (state.status == 6) {
			if (pager.getCurrentItem() != PAGE_LOADED) {
				animateToPage(PAGE_LOADED);
			} else {
				updatePage(PAGE_LOADED);
			}
		}
	}

}
