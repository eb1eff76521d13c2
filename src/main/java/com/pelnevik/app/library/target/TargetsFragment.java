/*
 * Shows the user's light-command targets as a paged grid of tiles stored through
 * TargetContentProvider, and runs the action-bar menu, the context dialog and the rename dialog
 * that edit them. Tile moves, drops, checks, renames and deletes are written straight to the
 * database through TargetDbHelper or a provider batch, while the page fragments load their tiles
 * through loaders on that provider. The checked set comes from a TargetsObserver handed to
 * setSelection, either at attach time from CoreService or later through onSelectionChanged, and
 * getSelectedCount reads it to decide which context options to offer. The chosen option labels are
 * kept in contextMenuOptions so the dialog's click listener can map an index back to an action.
 * Drag mode swaps the add and edit items for a move-cancel button by rebuilding the menu.
 */
package com.pelnevik.app.library.target;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.TargetContentProvider;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.hints.HintTracker;
import com.pelnevik.app.library.tilepager.Tile;
import com.pelnevik.app.library.tilepager.TilePagerFragment;

import java.util.ArrayList;

public class TargetsFragment extends TilePagerFragment<TargetsPageFragment> {
	public static final String TAG = "TargetsFragment";
	public static final boolean DEBUG = Config.DEBUG;

	private final int COLUMN_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both dialogs are built once per fragment and reused; the rename listener is attached
		// here because the dialog itself only forwards button presses.
		contextDialog = new ContextDialogFragment();
		renameDialog = new RenameTargetDialogFragment();
		renameDialog.setRenameListener(renameListener);

		// These are fields of the pager base class; position is the column that the page fragments
		// filter and sort by.
		contentUri = TargetContentProvider.CONTENT_URI;
		columnName = "position";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast requires the host to be an AsteraActivity; any other host throws
		// ClassCastException here.
		setPageListener(((AsteraActivity) getActivity()).pageChangedListener);

		// The service or its observer may be absent; selection then stays null and
		// getSelectedCount returns 0 until onSelectionChanged supplies one.
		final CoreService core = MyApplication.instance.getCoreService();
		if (core != null) {
			final TargetsObserver observer = core.getBox();
			if (observer != null) {
				setSelection(observer);
			}
		}
	}

	/**
	 * Lint's missing-super-call check is silenced because setupPager is called here in place of
	 * the plain super call.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.setupPager(savedInstanceState, TargetsPageFragment.class);
	}

	/**
	 * Created with the fragment, so both delayed hint runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * The 50 ms delay gives the action bar time to lay out the add button before the hint anchors
	 * on it; the runnable returns without a hint if the menu is not built yet, the fragment is
	 * detached or the page is not visible.
	 */
	private void trackTargetsScreen() {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (addButton != null) {
					final FragmentActivity activity = getActivity();
					if (activity == null)
						return;
					if (!getUserVisibleHint())
						return;
					new HintTracker(activity).showHint("targets", addButton, true);
				}
			}
		}, 50);
	}

	@Override
	protected void setDragging(boolean dragging) {
		super.setDragging(dragging);

		// Rebuilding the menu lets onPrepareOptionsMenu swap the add and edit items for the
		// move-cancel item.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	protected void onTileDropped(int moved, long id) {
		// Both handlers persist the new packed position under the tile's database id, so the page
		// loaders see the new order.
		TargetDbHelper.updatePosition(moved, id);
	}

	@Override
	protected void onTileMoved(int moved, long id) {
		TargetDbHelper.updatePosition(moved, id);
	}

	/**
	 * Called only when the user removes a page: deletes the targets on that page and pulls the
	 * later pages down by one.
	 */
	@Override
	protected void onPageDeselected(int page) {
		TargetDbHelper.deleteAtPosition(page);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only becoming visible schedules the hint; the runnable checks visibility again when it
		// fires.
		if (isVisibleToUser)
			trackTargetsScreen();
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void reset() {
		super.reset();
		trackTargetsScreen();
	}

	private MenuItem addMenuItem;
	private MenuItem editMenuItem;
	private MenuItem moveCancelMenuItem;

	/**
	 * Stays null until onCreateOptionsMenu runs, and both hint runnables treat null as the menu
	 * not being ready.
	 */
	private ImageView addButton = null;
	private Button moveCancelButton;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.m_targets_fragment, menu);

		addMenuItem = menu.findItem(R.id.menu_add_target);
		editMenuItem = menu.findItem(R.id.menu_edit_target);

		// A custom action view gives the hint a view to anchor to; actionButtonStyle makes it look
		// like a normal action item, and taps go to addClickListener.
		addButton = new ImageView(getActivity(), null,
				android.R.attr.actionButtonStyle);
		addButton.setImageResource(R.drawable.ic_action_new);
		addButton.setClickable(true);
		addButton.setOnClickListener(addClickListener);
		addMenuItem.setActionView(addButton);

		// The move-cancel button lives in its own inflated layout that becomes the action view of
		// the move-cancel item.
		final View moveCancelView = View.inflate(getActivity(),
				R.layout.ab_move_cancel_view, null);
		moveCancelButton = (Button) moveCancelView
				.findViewById(R.id.ab_action_move_cancel_button);
		moveCancelButton.setOnClickListener(moveCancelClickListener);
		moveCancelMenuItem = menu
				.findItem(R.id.menu_move_mode_cancel);
		moveCancelMenuItem.setActionView(moveCancelView);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// dragging is the base-class flag set through setDragging; this needs onCreateOptionsMenu
		// to have run, or the item fields are still null.
		if (dragging) {
			editMenuItem.setVisible(false);
			addMenuItem.setVisible(false);
			moveCancelMenuItem.setVisible(true);
		} else {
			editMenuItem.setVisible(true);
			addMenuItem.setVisible(true);
			moveCancelMenuItem.setVisible(false);
		}
	}

	private TargetsObserver selection = null;

	/**
	 * The argument must not be null, since getCheckedTargets is called on it at once. With more
	 * than one target checked, the multi-target hint is posted 500 ms later; with one or none, any
	 * pending post is removed.
	 */
	public void setSelection(TargetsObserver selection) {
		this.selection = selection;
		if (this.selection.getCheckedTargets().size() > 1) {
			handler.postDelayed(multiTargetTrackRunnable, 500);
		} else {
			handler.removeCallbacks(multiTargetTrackRunnable);
		}
	}

	private final Runnable multiTargetTrackRunnable = new Runnable() {

		@Override
		public void run() {
			// Sanity checks!
			if (addButton == null)
				return;
			final FragmentActivity a = getActivity();
			if (a == null)
				return;
			if (!getUserVisibleHint())
				return;

			// Unlike the targets hint, this one anchors on the whole fragment view, not on the add
			// button.
			new HintTracker(a).showHint("multi_target", getView(),
					false);
		}
	};

	private int getSelectedCount() {
		// No observer yet counts as nothing checked.
		if (selection == null)
			return 0;
		return selection.getCheckedTargets().size();
	}

	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addTarget();
		}
	};

	private void addTarget() {
		// The position packs the page and a slot; here slot 65535 on the current page is sent, so
		// on page 2 the extra carries packPosition(2, 65535).
		int position = Tile.packPosition(currentPage, 65535);
		Intent intent = new Intent(getActivity(), AddTargetActivity.class);
		intent.putExtra("extra_desired_position", position);
		// Request code 1; onActivityResult only passes the result to super.
		startActivityForResult(intent, 1);
		HintTracker.markSeen("targets");
	}

	private final View.OnClickListener moveCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ab_action_move_cancel_button) {
				setDragging(false);
				return;
			}
		}// end onClick
	}; // end moveCancelListener

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_add_target) {
			addTarget();
			return true;
		} else if (itemId == R.id.menu_edit_target) {
			// forTile stays null unless exactly one target is checked and the base class's drag
			// tile is on the current page; with null the context dialog uses the generic title.
			TargetTile forTile = null;
			final ArrayList<String> options = new ArrayList<String>();
			if (getSelectedCount() == 1
					&& Tile.getPage(dragPosition) == currentPage) {
				options.add(getResources().getString(R.string.option_edit));
				options.add(getResources().getString(
						R.string.option_remove_tile));
				forTile = (TargetTile) dragTile;
			} else if (getSelectedCount() > 1) {
				options.add(getResources().getString(
						R.string.option_remove_checked_tiles));
			}
			// Remove page, move mode and cancel are offered whatever the selection.
			options.add(getResources().getString(
					R.string.option_remove_page));
			options.add(getResources().getString(R.string.menu_move_mode));
			options.add(getResources().getString(R.string.cancel));

			// Kept in a field because the click listener gets back only an index and compares the
			// label at that index.
			contextMenuOptions = new String[options.size()];
			contextMenuOptions = options.toArray(contextMenuOptions);
			contextDialog.setOptions(forTile, contextMenuOptions,
					contextMenuClickListener);
			contextDialog.show(getActivity().getSupportFragmentManager(), "Context Dialog");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set from the host activity in onAttach and told of each page change in updatePage.
	 */
	private OnPageChangedListener pageListener = null;

	private String[] contextMenuOptions;

	private ContextDialogFragment contextDialog;

	private RenameTargetDialogFragment renameDialog;

	/**
	 * Shows the stored options as a list; setOptions must be called before show, since
	 * onCreateDialog reads the tile, options and listener it stored.
	 */
	public static class ContextDialogFragment extends DialogFragment {
		public static final String CONTEXT_DIALOG_TAG = "Context Dialog";
		private TargetTile tile = null;
		private String[] options;
		private DialogInterface.OnClickListener optionListener;

		public TargetTile getTile() {
			return tile;
		}

		public void setOptions(TargetTile newTile, String[] newOptions,
				DialogInterface.OnClickListener newListener) {
			tile = newTile;
			options = newOptions;
			optionListener = newListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Build the dialog and set up the button click handlers
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// A single selected tile titles the dialog with its target's display name.
			if (tile != null) {
				builder.setTitle(tile.getTarget().getDisplayName());
			} else {
				builder.setTitle(R.string.launcher_edit_popup);
			}

			builder.setItems(options, optionListener);

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Shows a text field prefilled with the tile's label; both buttons go to one listener, which
	 * tells them apart by the which value. getNewName works only after onCreateDialog has inflated
	 * the field.
	 */
	public static class RenameTargetDialogFragment extends DialogFragment {
		public static final String RENAME_DIALOG_TAG = "Rename Target Dialog";
		private TargetTile tile = null;
		private EditText nameEditText;
		private OnRenameButtonListener renameListener = null;

		private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (renameListener != null) {
					renameListener.onButtonClicked(which);
				}
			}
		};

		public TargetTile getTile() {
			return tile;
		}

		public String getNewName() {
			return nameEditText.getEditableText().toString();
		}

		public void setTile(TargetTile newTile) {
			tile = newTile;
		}

		public void setRenameListener(OnRenameButtonListener newListener) {
			renameListener = newListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final View mm = View.inflate(getActivity(),
					R.layout.rename_target_dialog, null);

			nameEditText = (EditText) mm
					.findViewById(R.id.set_name);
			if (tile != null) {
				nameEditText.setText(tile.getTarget().label);
			}

			// Build the dialog and set up the button click handlers
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(
					R.string.option_rename));
			builder.setView(mm);
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					buttonListener);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					buttonListener);

			// Create the AlertDialog object and return it
			return builder.create();
		}

		public static interface OnRenameButtonListener {
			public void onButtonClicked(int which);
		}
	}

	/**
	 * Chooses the action by comparing the tapped label with resource strings, which matches
	 * because contextMenuOptions was built from the same strings. The single-selection checks on
	 * remove and edit keep tappedTarget non-null where it is used.
	 */
	private final DialogInterface.OnClickListener contextMenuClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// User picked an option from the context dialog
			LightCommand tappedTarget = null;
			if (getSelectedCount() == 1) {
				// With exactly one target checked, that target is the one the edit and remove
				// options act on.
				tappedTarget = selection.getCheckedTargets().get(0);
			}

			if (contextMenuOptions[which]
					.equals(getString(R.string.option_remove_checked_tiles))) {
				confirmRemoveChecked();
			} else if (contextMenuOptions[which]
					.equals(getString(R.string.option_remove_page))) {
				confirmRemovePage();
			} else if (contextMenuOptions[which]
					.equals(getString(R.string.option_remove_tile))
					&& getSelectedCount() == 1) {
				confirmRemoveTile(tappedTarget.getId());
			} else if (contextMenuOptions[which]
					.equals(getString(R.string.menu_move_mode))) {
				// setDragging also rebuilds the menu after it sets the flag.
				getActivity().invalidateOptionsMenu();
				setDragging(true);
			} else if (contextMenuOptions[which]
					.equals(getString(R.string.option_edit))
					&& getSelectedCount() == 1) {
				final int lightType = tappedTarget.type;
				// A setSize above 1 chooses the flow editor over the sync editor.
				final boolean isFlow = tappedTarget.setSize > 1;
				// ALL_LIGHTS, BY_MODEL, BY_GROUP and BY_TAPPING open the rename dialog for the
				// tile held by the context dialog; BY_SET opens an editor with the set id; any
				// other type does nothing.
				switch (lightType) {
				case LightCommand.CommandType.ALL_LIGHTS:
					// Show dialog to rename the target
					renameDialog.setTile(contextDialog.getTile());
					renameDialog.show(getActivity().getSupportFragmentManager(),
							RenameTargetDialogFragment.RENAME_DIALOG_TAG);
					break;
				case LightCommand.CommandType.BY_SET:
					// Open the matching edit activity
					if (TalkbackPlusHelper.isTalkbackPlus()) {
						final Class<? extends Activity> clss;
						if (isFlow) {
							clss = EditFlowActivityTalkback.class;
						} else {
							clss = EditSyncActivityTalkback.class;
						}
						final Intent intent = new Intent(getActivity(), clss);
						intent.putExtra("extra_set_id", tappedTarget.getId());
						startActivityForResult(intent, 1);
					} else {
						final Class<? extends Activity> clss;
						if (isFlow) {
							clss = EditFlowActivity.class;
						} else {
							clss = EditSyncActivity.class;
						}
						Intent intent = new Intent(getActivity(), clss);
						intent.putExtra("extra_set_id", tappedTarget.getId());
						startActivityForResult(intent, 1);
					}
					break;
				case LightCommand.CommandType.BY_MODEL:
					// Show dialog to rename the target
					renameDialog.setTile(contextDialog.getTile());
					renameDialog.show(getActivity().getSupportFragmentManager(),
							RenameTargetDialogFragment.RENAME_DIALOG_TAG);
					break;

				case LightCommand.CommandType.BY_GROUP:
					// Show dialog to rename the target
					renameDialog.setTile(contextDialog.getTile());
					renameDialog.show(getActivity().getSupportFragmentManager(),
							RenameTargetDialogFragment.RENAME_DIALOG_TAG);
					break;

				case LightCommand.CommandType.BY_TAPPING:
					// Show dialog to rename the target
					renameDialog.setTile(contextDialog.getTile());
					renameDialog.show(getActivity().getSupportFragmentManager(),
							RenameTargetDialogFragment.RENAME_DIALOG_TAG);
					break;
				}
			} else if (contextMenuOptions[which]
					.equals(getString(R.string.option_rename))) {
				// Show dialog to change the label name
				renameDialog.setTile(contextDialog.getTile());
				renameDialog.show(getActivity().getSupportFragmentManager(),
						RenameTargetDialogFragment.RENAME_DIALOG_TAG);
			}
		}
	};

	/**
	 * Only the positive button writes: the new text is stored under the database id of the tile
	 * held by the rename dialog, which must have a tile set.
	 */
	private final RenameTargetDialogFragment.OnRenameButtonListener renameListener = new RenameTargetDialogFragment.OnRenameButtonListener() {

		@Override
		public void onButtonClicked(int which) {
			// Which button?
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				// OK
				TargetDbHelper.renameTarget(renameDialog.getTile().getTarget().id, renameDialog.getNewName());
				break;

			default:
				// CANCEL: No action taken
				break;
			}
		}
	};

	public static interface OnPageChangedListener {
		public void onPageChanged(int page);
	}

	public void setPageListener(OnPageChangedListener l) {
		this.pageListener = l;
	}

	/**
	 * Only action 0 changes the checked state here; other actions reach the base class alone.
	 * Tapping an ALL_LIGHTS or BY_TAPPING target clears every check first, while any other type
	 * calls uncheckAllLightsAndTapping instead. The toggle reads the tile's in-memory state, so a
	 * tile shown as checked is set to unchecked even after the bulk uncheck.
	 */
	@Override
	protected void selectTile(int tileNo, View tile, int action, float pressure) {
		super.selectTile(tileNo, tile, action, pressure);

		if (action != 0)
			return;

		TargetTile seenTile = (TargetTile) tile;
		if (seenTile.getTarget().type == LightCommand.CommandType.ALL_LIGHTS
				|| seenTile.getTarget().type == LightCommand.CommandType.BY_TAPPING) {
			TargetDbHelper.uncheckAll();
		} else {
			TargetDbHelper.uncheckAllLightsAndTapping();
		}

		// The tapped target's checked state is toggled.
		TargetDbHelper.setChecked(seenTile.getDbId(),
				!seenTile.getTarget().isChecked());
		// The checked count changes here, so the menu is rebuilt.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	protected void updatePage(int page) {
		super.updatePage(page);

		if (DEBUG)
			Log.d(TAG, "Page changed to " + page);
		// The page listener hears every page change before the menu is rebuilt for the new page.
		if (pageListener != null) {
			pageListener.onPageChanged(page);
		}

		// Force redraw of options menu
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * OK runs the base class's onPageRemoved and then resets the selection on the current page;
	 * Cancel is a neutral button with no listener, so it only closes the dialog.
	 */
	private void confirmRemovePage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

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
				});

		builder.setNeutralButton(getResources().getString(R.string.cancel),
				null);

		builder.show();
	}

	/**
	 * The id is captured at the time the dialog is built, so it stays the target that was shown
	 * to the user.
	 */
	private void confirmRemoveTile(final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.menu_remove_tile_confirmation_title);
		builder.setMessage(R.string.menu_remove_tile_confirmation_msg);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().invalidateOptionsMenu();
						// The row is deleted by id before the page selection is reset, so the
						// reset runs after the removal.
						TargetDbHelper.removeTarget(id);
						resetPageSelection(currentPage, true);
						getActivity().invalidateOptionsMenu();
					}
				});

		builder.setNeutralButton(getResources().getString(R.string.cancel),
				null);

		builder.show();
	}

	/**
	 * OK deletes every checked target in one batch through removeCheckedTiles; Cancel only closes
	 * the dialog.
	 */
	private void confirmRemoveChecked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.menu_remove_checked_confirmation_title);
		builder.setMessage(R.string.menu_remove_checked_confirmation_msg);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeCheckedTiles();
						resetPageSelection(currentPage, true);
						getActivity().invalidateOptionsMenu();
					}
				});

		builder.setNeutralButton(getResources().getString(R.string.cancel),
				null);

		builder.show();
	}

	/**
	 * All deletes go into one batch, one URI per id, instead of one call per target. With no
	 * selection nothing is deleted, but the page is still reset.
	 */
	protected void removeCheckedTiles() {
		// Construct operations to remove all checked tiles at once
		if (selection != null) {
			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (LightCommand target : selection.getCheckedTargets()) {
				// Each delete targets the provider URI with the id appended, so target id 42
				// becomes CONTENT_URI followed by /42.
				ops.add(ContentProviderOperation.newDelete(
						Uri.parse(TargetContentProvider.CONTENT_URI + "/"
								+ target.getId())).build());
			}

			TargetDbHelper.applyBatch(ops);
		}
		resetPageSelection(currentPage, true);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Callbacks that arrive while the fragment is not added are dropped; onAttach reads the
	 * observer from CoreService again.
	 */
	public void onSelectionChanged(TargetsObserver observer) {
		if (!isAdded())
			return;
		setSelection(observer);
	}
}
