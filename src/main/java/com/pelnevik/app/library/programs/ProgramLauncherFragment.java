/*
 * Shows saved programs as pages of tiles and turns touches on them into commands for the listener
 * supplied by the hosting activity. The base pager reports each touch through selectTile, and
 * onTileEvent routes it by the program's mode and sync mode. Press, slide, latch and release of
 * one tile share pendingProgram, selectedTile, latched, suppressTap and pendingCommand, so a press
 * must be followed by its release for that state to clear. The options menu switches between
 * normal and move mode. A context dialog and confirmation dialogs edit the tiles and pages through
 * ProgramsDatabase, and delayed hint popups are shown through HintTracker.
 */
package com.pelnevik.app.library.programs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.MasterBrightness;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.editor.SpeedScale;
import com.pelnevik.app.library.hints.HintTracker;
import com.pelnevik.app.library.tilepager.ProgramLauncherPage;
import com.pelnevik.app.library.tilepager.Tile;
import com.pelnevik.app.library.tilepager.TileGridView;
import com.pelnevik.app.library.tilepager.TilePagerFragment;

import java.util.ArrayList;

public class ProgramLauncherFragment extends TilePagerFragment<ProgramLauncherPage> {
	public static final boolean DEBUG = Config.DEBUG;
	public static final String TAG = "ProgramLauncherFragment";

	private final int defaultState = 1;

	private ProgramLauncherListener listener = null;
	private final Handler handler = new Handler();

	private View hintView = null;
	private View hintArrowView = null;
	private int tapCount = 0;
	private HintTracker hintTracker = null;

	/**
	 * Non-null from a press until its release and means a gesture is in progress; a latched press
	 * keeps it set past the release.
	 */
	private Program pendingProgram = null; // not a real object, since we can
											// change the values
	private boolean latched = false;
	/**
	 * Tile of the most recent press, used to tell a repeat press of the same tile from a switch to
	 * another tile.
	 */
	private ProgramTile selectedTile = null;
	/**
	 * True for 200 ms after a latched tile is pressed again, so that the release sends speed 0
	 * instead of the tile's sync mode.
	 */
	boolean suppressTap = false;
	/**
	 * Reused by every slide update of one press, with only "s32" overwritten; onTileReleased
	 * clears it so the next press gets a new message.
	 */
	private CommandMessage pendingCommand = null;
	private MenuItem addTileItem;
	private MenuItem editTileItem;
	private MenuItem cancelMoveItem;
	private Button cancelMoveButton;

	private final OnClickListener cancelMoveListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ab_action_move_cancel_button) {
				setDragging(false);
			}

		}

	};
	/**
	 * Moves to the next page with animation and does nothing on the last page.
	 */
	private final OnClickListener hintArrowListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int current = viewPager.getCurrentItem();
			if (current + 1 < viewPager.getAdapter().getCount()) {
				viewPager.setCurrentItem(current + 1, true);
			}

		}

	};
	/**
	 * Set only while scrollToTile runs during a latch, so the tap branches of onTileEvent skip any
	 * tap that comes in during the scroll.
	 */
	boolean movingTile = false;
	private ContextMenuDialog contextMenu;
	private String[] menuOptions;
	/**
	 * Matches the chosen label against string resources rather than its index, because the option
	 * list changes with whether a tile is selected. A label with no branch, such as cancel, just
	 * closes the dialog.
	 */
	private final DialogInterface.OnClickListener contextMenuListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ProgramTile selectedTile = (ProgramTile) contextMenu.getTile();
			if (menuOptions[which].equals(getString(R.string.option_remove_page))) {
				confirmRemovePage();

			} else if (menuOptions[which].equals(getString(R.string.option_remove_tile))) {
				confirmRemoveTile(selectedTile.getProgram().getId());
			} else if (menuOptions[which].equals(getString(R.string.menu_move_mode))) {
				// Clears the current selection before move mode starts, so the menu is rebuilt
				// with no selection.
				dragTile = null;
				dragPosition = -1;
				getActivity().invalidateOptionsMenu();
				setDragging(true);
			} else if (menuOptions[which].equals(getString(R.string.option_clone_tile))) {
				dragTile = null;
				dragPosition = -1;
				getActivity().invalidateOptionsMenu();

				// add duplicate copy of the selected tile
				int addPos = selectedTile.getPosition() + 1;
				// The copy is inserted at the slot right after the source tile.
				ProgramsDatabase.copyProgram(selectedTile.getProgram(), addPos);

			}

		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hintTracker = new HintTracker(getActivity());
		// The listener is the activity's launcherListener field; onActivityCreated sets it again.
		setListener(((AsteraActivity) getActivity()).launcherListener);
	}

	@Override
	public void onDetach() {
		hintTracker.release();
		hintTracker = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call super
		super.onCreate(savedInstanceState);

		if (DEBUG)
			Log.w(TAG, "Fragment onCreate");

		contextMenu = new ContextMenuDialog();

		// Tell the base pager which content provider to read tiles from and which column holds
		// their position.
		contentUri = ProgramContentProvider.CONTENT_URI;
		columnName = "position";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.setupPager(savedInstanceState, ProgramLauncherPage.class);

		hintView = getView().findViewById(R.id.hint);
		hintArrowView = getView().findViewById(R.id.hint_arrow);
		hintArrowView.setOnClickListener(hintArrowListener);

		setListener(((AsteraActivity) getActivity()).launcherListener);
	}

	/**
	 * Runs only while the fragment is visible and MyApplication.debugFlag is set. The hint is
	 * posted one second later, so the runnable checks the view again in case it has gone.
	 */
	private void showHintIfNeeded() {
		if (!getUserVisibleHint())
			return;
		if (!MyApplication.debugFlag)
			return;

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getView() == null)
					return;

				boolean offlineMode = false;
				CoreService coreService = MyApplication.instance.getCoreService();
				if (coreService != null) {
					offlineMode = !coreService.isOfflineMode();
				}

				if (hintTracker != null) {
					// The general launcher hint goes on the pager when either hint was already
					// shown, when offlineMode is true or when there is no bottom view. Otherwise
					// the connect hint is anchored to the bottom view.
					if (HintTracker.isShown("launcher")
							|| HintTracker.isShown("connect_asterabox") ||
							offlineMode || getBottomView() == null) {
						if (getUserVisibleHint()) {
							hintTracker.show("launcher", viewPager, false);
						}
					} else {
						hintTracker.show("connect_asterabox", getBottomView(), true);
					}

				}
			}
		}, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		showHintIfNeeded();
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (visible) {
			showHintIfNeeded();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.m_program_launcher_fragment, menu);

		// The cancel item uses this inflated layout as its action view, so taps reach
		// cancelMoveListener through the button rather than onOptionsItemSelected.
		final View contextView = View.inflate(getActivity(), R.layout.ab_move_cancel_view, null);

		cancelMoveButton = (Button) contextView.findViewById(R.id.ab_action_move_cancel_button);

		cancelMoveButton.setOnClickListener(cancelMoveListener);

		cancelMoveItem = menu.findItem(R.id.menu_move_mode_cancel);

		cancelMoveItem.setActionView(contextView);

		addTileItem = menu.findItem(R.id.menu_add_tile);
		editTileItem = menu.findItem(R.id.menu_edit_tile);
		if (DEBUG)
			Log.w(TAG, "OptionsMenu created.");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// dragging comes from the base pager. In move mode only the cancel item is visible.
		if (dragging) {
			editTileItem.setVisible(false);
			addTileItem.setVisible(false);
			cancelMoveItem.setVisible(true);
		} else {
			editTileItem.setVisible(true);
			addTileItem.setVisible(true);
			cancelMoveItem.setVisible(false);
		}

		if (DEBUG)
			Log.w(TAG, "OptionsMenu prepared.");
	}

	@SuppressLint("ValidFragment")
	public static class ContextMenuDialog extends DialogFragment {
		public static final String CONTEXT_DIALOG_TAG = "Context Dialog";
		private Tile tile;
		private String[] items;
		private DialogInterface.OnClickListener itemListener;

		public Tile getTile() {
			return tile;
		}

		public void setup(Tile tile, String[] items,
				DialogInterface.OnClickListener itemListener) {
			this.tile = tile;
			this.items = items;
			this.itemListener = itemListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// use builder to create dialog

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The title is the program name for mode 0 and the tile's function name for other
			// modes. With no tile, as when no tile is selected, a generic title is used.
			if (tile != null) {
				if (((ProgramTile) tile).getProgram().getMode() == 0) {
					builder.setTitle(((ProgramTile) tile).getProgram().getName());
				} else {
					builder.setTitle(((ProgramTile) tile).getFunctionName());
				}
			} else {
				builder.setTitle(R.string.launcher_edit_popup);
			}

			builder.setItems(items, itemListener);
			return builder.create();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_add_tile) {
			// By default the new program is requested at the current page packed with slot 65535.
			int addPos = Tile.packPosition(currentPage, 65535);
			if (dragPosition != -1 && Tile.getPage(dragPosition) == currentPage) {
				// When the selected tile is on this page, the request is for the slot after it,
				// with bit 28 set: dragPosition 5 gives 0x10000006.
				addPos = (dragPosition + 1) | 0x10000000;
			}
			Intent i = new Intent(getActivity(), AddProgramActivity.class);

			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("extra_desired_position", addPos);
			startActivityForResult(i, 1);
			return true;
		} else if (id == R.id.menu_edit_tile) {
			// Dismissing first keeps the dialog fragment from being shown twice.
			if (contextMenu.isAdded()) {
				contextMenu.dismiss();
			}

			Tile selectedTile = null;
			ArrayList<String> optionList = new ArrayList<String>();
			// Remove tile is offered only when the selection is on the current page. Remove page,
			// move mode and cancel are always offered.
			if (dragPosition != -1 && Tile.getPage(dragPosition) == currentPage) {
				optionList.add(getResources().getString(R.string.option_remove_tile));
				selectedTile = dragTile;
			}
			optionList.add(getResources().getString(R.string.option_remove_page));
			optionList.add(getResources().getString(R.string.menu_move_mode));
			optionList.add(getResources().getString(R.string.cancel));
			menuOptions = new String[optionList.size()];
			menuOptions = optionList.toArray(menuOptions);

			contextMenu.setup(selectedTile, menuOptions,
					contextMenuListener);
			contextMenu.show(getActivity().getSupportFragmentManager(),
					ContextMenuDialog.CONTEXT_DIALOG_TAG);

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void reset() {
		super.reset();
		showHintIfNeeded();
	}

	public interface ProgramLauncherListener {
		void onProgramSelected(Program program);

		void onProgramSpeed(Program program, int value);

		void onProgramAction(Program program, boolean fromTap);

		void onPageChanged(int page);

		void onCommand(CommandMessage message);
	}

	public ProgramLauncherFragment() {

	}

	public void setListener(ProgramLauncherListener listener) {
		this.listener = listener;
	}

	public void sendProgramAction(Program program, boolean fromTap) {
		if (listener != null) {
			listener.onProgramAction(program, fromTap);
		}
	}

	/**
	 * Creates the message on first use and then only changes its "s32" value, so each slide step
	 * sends the same object again.
	 */
	public void sendSpeedCommand(int progress) {
		if (pendingCommand == null) {
			pendingCommand = new CommandMessage();
		}
		pendingCommand.putParam("s32", progress);
		if (listener != null) {
			listener.onCommand(pendingCommand);
		}
	}

	public void setCallback(Program program) {
		if (listener != null) {
			listener.onProgramSelected(program);
		}
	}

	/**
	 * Only a tile inside a TileGridView can be scrolled to; any other parent is ignored.
	 */
	public void scrollToTile(ProgramTile tile) {
		ViewParent parent = tile.getParent();
		if (parent instanceof TileGridView) {
			((TileGridView) parent).setSelection(((TileGridView) parent)
					.getPositionForView(tile));
		}

	}

	public void sendProgramSpeed(Program program, int timing) {
		if (listener != null) {
			listener.onProgramSpeed(program, timing);
		}
	}

	private View getTopView() {
		if (getActivity() != null) {
			return ((AsteraActivity) getActivity()).topView;
		}
		return null;
	}

	private View getBottomView() {
		if (getActivity() != null) {
			return ((AsteraActivity) getActivity()).bottomView;
		}
		return null;
	}

	/**
	 * If the latched tile is pressed again, this unlatches it and starts the 200 ms window in
	 * which the release sends speed 0. In that case pendingProgram is still the copy from the
	 * latching press. Otherwise it copies the program and starts it: an action for mode 0, or its
	 * colorMode as a speed command for other modes. For a repeat press while CoreService exists
	 * and no delay is active, it only sends sendProgramSpeed(null, -1).
	 */
	private void onTileSelected(Program program, ProgramTile tile) {

		if (selectedTile == tile && latched) {
			latched = false;
			selectedTile.startFlashFade(-1);
			suppressTap = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					suppressTap = false;
				}
			}, 200);
			tile.startHold(
					200);

		} else {

			pendingProgram = new Program(program);

			if (selectedTile == tile) {
				CoreService coreService = MyApplication.instance.getCoreService();
				if (coreService != null) {
					if (coreService.isDelayActive()) {
						if (pendingProgram.getMode() == 0) {

							sendProgramAction(pendingProgram, false);
						} else {
							sendSpeedCommand(pendingProgram.getColorMode());
						}
					} else {
						sendProgramSpeed(null, -1);
					}
				} else {

					if (pendingProgram.getMode() == 0) {

						sendProgramAction(pendingProgram, false);
					} else {
						sendSpeedCommand(pendingProgram.getColorMode());
					}
				}
			} else {
				// On a switch to another tile, the previous speed is cleared before the new
				// program starts and the old tile fades.
				sendProgramSpeed(null, -1);
				if (pendingProgram.getMode() == 0) {

					sendProgramAction(pendingProgram, false);
				} else {
					sendSpeedCommand(pendingProgram.getColorMode());
				}
				if (selectedTile != null) {
					selectedTile.startFlashFade(-1);
				}
			}
			tile.startHold(0);
			selectedTile = tile;
			latched = false;
		}
	}

	/**
	 * A latched press skips this block, so pendingProgram stays set until the tile is pressed
	 * again. Sync mode 1, or a release inside the suppress window, sends speed 0. Any other sync
	 * mode is sent as the speed and also passed to the fade.
	 */
	private void onTileReleased(Program program, ProgramTile tile) {

		pendingCommand = null;
		if (pendingProgram != null && !latched) {
			int mode = tile.getProgram().getSyncMode();

			if (mode == 1 || suppressTap) {
				sendProgramSpeed(pendingProgram, 0);
				tile.startFlashFade(0);
			} else {
				sendProgramSpeed(pendingProgram, mode);
				tile.startFlashFade(mode);
			}
			pendingProgram = null;
		}

	}

	/**
	 * value is compared to the touch slop as a fraction of tile width: 24 px slop on a 240 px tile
	 * gives t = 0.1. The caller must ensure pendingProgram is non-null.
	 */
	private void onTileSlide(Program program, ProgramTile tile, float value) {

		float t = ((float) ViewConfiguration.get(tile.getContext())
				.getScaledTouchSlop() / (float) tile.getWidth());
		if (value > t) {
			// past the touch slop, raise the speed toward the maximum

			int intCommand;

			intCommand = pendingProgram.getColorMode();
			// Only colorMode 7 and above is scaled, as speed colorMode minus 7. With fp = 40,
			// value 0.6 and t 0.1, action is 0.35 and the int-truncated delta is 21. That gives
			// progress 61, so progressToSpeed(61) + 7 is sent. Below 7, colorMode is sent
			// unchanged.
			if (intCommand >= 7) {
				int fp = SpeedScale.speedToProgress(pendingProgram.getColorMode() - 7);

				float action = value - t;

				action = (float) (action * 0.7);
				action = action > 1 ? 1 : action;

				int delta = 100 - fp;
				delta *= action;
				int progress = fp + delta;
				intCommand = SpeedScale.progressToSpeed(progress > 100 ? 100 : progress) + 7;
			}

			sendSpeedCommand(intCommand);
		} else {

			// Back inside the slop, the unscaled colorMode is resent, so sliding back undoes any
			// boost.
			sendSpeedCommand(pendingProgram.getColorMode());
		}
	}

	/**
	 * A nonzero event acts only for modes 0 and 4 with sync mode above 0. Event 1 presses, 4
	 * slides (mode 4 only), 3 latches (mode 0 only) and any other value releases. Event 0 is a
	 * tap, handled by mode below.
	 */
	private void onTileEvent(Tile tile, int event, float value) {

		ProgramTile ptile = (ProgramTile) tile;

		if (event != 0) {
			if ((ptile.getProgram().getMode() == 0 || ptile
					.getProgram().getMode() == 4) &&
					ptile.getProgram().getSyncMode() > 0) {
				Program program = ptile.getProgram();

				if (event == 1) {
					// Disabled on press and turned back on by the release branch, so a press left
					// without a release leaves it disabled.
					setInterceptDisabled(true);
					onTileSelected(program, ptile);
				} else if (event == 4) {
					if (ptile.getProgram().getMode() == 4) {
						if (pendingProgram != null) {
							onTileSlide(program, ptile, value);
						}
					}
				} else if (event == 3 && pendingProgram != null) {
					if (ptile.getProgram().getMode() == 0) {
						// Latching notifies the listener through setCallback and scrolls the tile
						// into view under the movingTile guard.
						if (!latched) {// latched start
							latched = true;

							ptile.showLatchedHint();
							setCallback(pendingProgram);
							movingTile = true;
							scrollToTile(ptile);
							movingTile = false;
						}
					}
				} else {// release
					setInterceptDisabled(false);
					onTileReleased(program, ptile);
				}
			}
		} else if (ptile.getProgram().getMode() == 0 &&
				ptile.getProgram().getSyncMode() > 0 &&
				!movingTile) {

			Program program = ptile.getProgram();
			// A synced mode 0 tap is run as a full press and release when no press is pending or
			// the current one is latched.
			if (pendingProgram == null
					|| latched
					||

					(selectedTile == ptile && latched)) {
				onTileSelected(program, ptile);

				onTileReleased(program, ptile);
			}

		} else if (ptile.getProgram().getMode() == 4 &&
				ptile.getProgram().getSyncMode() > 0 &&
				!movingTile) {

			Program program = ptile.getProgram();
			// A synced mode 4 tap always notifies the listener, but only starts and releases the
			// program when no press is pending.
			if (listener != null) {
				listener.onProgramSelected(program);
			}
			if (pendingProgram == null) {
				onTileSelected(program, ptile);
				scrollToTile(ptile);

				onTileReleased(program, ptile);
			}

		} else if (
		ptile.getProgram().getMode() == 0 &&
				ptile.getProgram().getSyncMode() == 0) {

			// A mode 0 tile with sync mode 0 is a plain trigger. It clears any held selection and
			// speed, sends the action with fromTap true and counts taps for the hints below.
			if (selectedTile != null) {
				selectedTile.startFlashFade(-1);
				selectedTile = null;
			}

			sendProgramSpeed(null, -1);

			sendProgramAction(ptile.getProgram(), true);
			HintTracker.markShown("launcher");
			tapCount++;

			Program program = ptile.getProgram();

			if (program.isTimed()) {
				if (getTopView() != null) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (hintTracker != null) {
								if (getUserVisibleHint()) {
									hintTracker.show("tapsync", viewPager, false);
									HintTracker.markShown("tapsync");
								}
							}

						}
					}, 50);
				}

			} else if (program.getPosition() == 0) {

				if (getTopView() != null) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (hintTracker != null) {
								if (getUserVisibleHint()) {
									hintTracker.show("use_editor", getTopView(), true);
								}
							}

						}
					}, 50);
				}

			} else {

				// After more than 10 plain taps on the first page, when the slide hint has not
				// been shown yet, the hint is revealed. Its arrow grows from scale 0 to 1, posted
				// so the animation starts from a laid-out view.
				if (tapCount > 10) {
					if (viewPager.getCurrentItem() == 0 && !HintTracker.isShown("slide_launcher")
							&& hintView != null && hintView.getVisibility() != View.VISIBLE) {
						hintView.setVisibility(View.VISIBLE);
						hintArrowView.setScaleX(0);
						hintArrowView.setScaleY(0);
						hintArrowView.post(new Runnable() {
							@Override
							public void run() {
								hintArrowView.animate()
										.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
										.setInterpolator(new DecelerateInterpolator())
										.scaleX(1)
										.scaleY(1);
							}
						});
					}
				}

			}
		} else if (ptile.getProgram().getMode() == 1) {
			// A mode 1 tile feeds TapSyncHelper and shows the tapsync hint 500 ms later. A mode 2
			// tile toggles master blackout.
			tapTempo(tile);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (hintTracker != null) {
						if (getUserVisibleHint()) {
							hintTracker.show("tapsync", viewPager, false);
							HintTracker.markShown("tapsync");
						}
					}

				}
			}, 500);
		} else if (ptile.getProgram().getMode() == 2) {

			sendStartCommand(tile);

		} else {
			ptile.getProgram().getMode();
		}
	}

	private void sendStartCommand(Tile tile) {

		MasterBrightness.toggleBlackout();
	}

	private void tapTempo(Tile tile) {
		TapSyncHelper.tap();
	}

	/**
	 * For a tap (state 0), the menu is refreshed unless dragTile, as left by the base call, has
	 * the same mode as the tapped tile.
	 */
	@Override
	protected void selectTile(int page, View v, int state, float value) {
		// start by forwarding to parent
		super.selectTile(page, v, state, value);
		ProgramTile ptile = (ProgramTile) v;
		if (state == 0) {
			boolean pageChanged = false;
			// the options menu depends on the mode of the touched tile
			if ((dragTile != null) && ((ProgramTile) dragTile).getProgram().getMode() == ptile.getProgram().getMode()) {
				pageChanged = false;
			} else {
				pageChanged = true;
			}
			if (pageChanged)
				getActivity().invalidateOptionsMenu();

		}

		onTileEvent(ptile, state, value);

	}

	@Override
	protected void updatePage(int page) {
		// Only a real page change hides the slide hint and marks it shown.
		if (hintView != null && currentPage != page) {
			HintTracker.setShown("slide_launcher", true);
			hintView.setVisibility(View.INVISIBLE);
		}

		super.updatePage(page);
		if (DEBUG)
			Log.d(TAG, "Page changed to " + page);

		if (listener != null) {
			listener.onPageChanged(page);
		}
		// invalidate toolbar
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Refreshing the menu lets onPrepareOptionsMenu swap the normal items for the cancel item.
	 */
	@Override
	protected void setDragging(boolean dragging) {

		super.setDragging(dragging);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Both drop and move save the new position through ProgramsDatabase.moveProgram.
	 */
	@Override
	protected void onTileDropped(int position, long id) {

		ProgramsDatabase.moveProgram(position, id);
	}

	@Override
	protected void onTileMoved(int index, long id) {
		ProgramsDatabase.moveProgram(index, id);
	}

	/**
	 * Passes the old page index to ProgramsDatabase.deleteProgramAt.
	 */
	@Override
	protected void onPageDeselected(int oldPage) {
		ProgramsDatabase.deleteProgramAt(oldPage);
	}

	/**
	 * Only OK deletes the tile. It then resets the current page's selection so no stale tile stays
	 * selected. Cancel has no handler, so it just closes the dialog.
	 */
	private void confirmRemoveTile(final long id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Include Dialog Title
		builder.setTitle(R.string.menu_remove_tile_confirmation_title);
		builder.setMessage(R.string.menu_remove_tile_confirmation_msg);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						getActivity().invalidateOptionsMenu();
						ProgramsDatabase.deleteProgramById(id);

						resetPageSelection(currentPage, true);
						getActivity().invalidateOptionsMenu();

					}
				}
				);
		builder.setNeutralButton(getResources().getString(R.string.cancel),
				null);

		builder.show();
	}

	/**
	 * On OK, the base pager removes the page, then the selection is reset and the menu refreshed.
	 */
	private void confirmRemovePage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Include Dialog Title
		builder.setTitle(R.string.menu_remove_confirmation_title);
		builder.setMessage(R.string.menu_remove_confirmation_msg);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						onPageRemoved();
						resetPageSelection(currentPage, true);
						getActivity().invalidateOptionsMenu();

					}
				}
				);
		builder.setNeutralButton(getResources().getString(R.string.cancel),
				null);

		builder.show();
	}
}
