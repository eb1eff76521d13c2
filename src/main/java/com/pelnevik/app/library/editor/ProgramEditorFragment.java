/*
 * Edits one lighting Program. It binds the effect picker, the sub-effect picker, the color picker
 * helper and two option panels to the program. Each user change is written into the program and
 * passed to the activity's ProgramChangeListener. State flows in a fixed order: onCreate restores
 * a serialized program, onActivityCreated builds the helpers on the new view, and onStart pushes
 * the program into them through loadProgram. An asynchronous content-provider query decides
 * whether the program has a database record. That choice switches the fragment between direct
 * control and saved mode, which shows or hides the save action and the name field.
 */
package com.pelnevik.app.library.editor;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnevik.app.library.ActionBarFragment;
import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.color.EffectsHelper;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.database.ProgramsDatabase;
import com.pelnevik.app.library.hints.HintTracker;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.programs.TapSyncHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Loader callbacks are not handled here; all three are forwarded to colorPickerHelper.
 */
public class ProgramEditorFragment extends ActionBarFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final boolean debug = Config.DEBUG;
	public final static String TAG = "ProgramEditorFragment";
	/**
	 * Set by pickerListener whenever the effect picker reports a group; it is read by the runnable
	 * that pickerListener posts.
	 */
	private EffectsHelper.EffectGroup selectedEffect;
	/**
	 * Set by applySubEffect; its effect type and id are copied into the program there.
	 */
	private EffectsHelper.Effect selectedSubEffect;
	private ChaserPanel controlPanel;
	private EffectPickerView effectPicker;
	private EffectSubPickerView subEffectPicker;
	private TextView effectTitleView;
	private ColorPickerHelper colorPickerHelper;
	private EditorOptionsGeneral panelController;
	/**
	 * Set in onAttach from the activity; every call site checks it for null.
	 */
	private ProgramChangeListener listener = null;
	/**
	 * Starts as a reset default from the constructor and is replaced by the deserialized program
	 * in onCreate or by a new Program built in setProgram.
	 */
	private Program program = new Program();
	/**
	 * True when the program has no database record, which hides the save action and the name
	 * block. It is set by setProgram, setDirectControl, onPrepareOptionsMenu and the query
	 * handler.
	 */
	private boolean isDirectControl = true;
	private ScrollView contentScroll;
	private EditText programNameField;
	private EffectsHelper effectLoader;
	private ImageView saveButtonIcon = null;
	private View programNameBlock = null;
	private ProgramQueryHandler queryHandler = null;
	/**
	 * Captured in onCreateOptionsMenu so that onPrepareOptionsMenu can reach the save item.
	 */
	Menu optionsMenu = null;
	/**
	 * Makes sure the LayoutTransition is installed on main_layout only once.
	 */
	private boolean layoutTransitionApplied = false;
	private final Handler uiHandler = new Handler();

	/**
	 * The save menu item is shown through a custom action view, so its taps are routed here rather
	 * than to onOptionsItemSelected.
	 */
	private final View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			saveProgram();
		}
	};

	/**
	 * Being an inner class, it reads and writes the fragment's isDirectControl, program and
	 * programNameBlock when the query completes.
	 */
	@SuppressLint("HandlerLeak")
	private class ProgramQueryHandler extends AsyncQueryHandler
	{
		public ProgramQueryHandler(ContentResolver cr)
		{
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			//Query was fired from onPrepareOptionsMenu
			if (token == 0) {
				// Only the row count is needed, so the cursor is closed right away.
				int cntCursor = cursor.getCount();
				cursor.close();

				// A count above zero means a record with the program's id exists.
				if (cntCursor > 0) {
					// Check isDirectControl again, it may have changed meanwhile
					if (isDirectControl) {
						// Program already exists in the database
						isDirectControl = false;
						// Reload options menu
						getActivity().invalidateOptionsMenu();
					}
				} else {
					// Each branch changes the flag and invalidates the menu only when the state
					// really differs. The re-query that the invalidation triggers therefore
					// settles after one round.
					if (!isDirectControl) {
						// Program no longer exists, need to be saved as new
						isDirectControl = true;
						// Reload options menu
						getActivity().invalidateOptionsMenu();
					}
				}

				// Flag 32768 hides the name block even for a saved program; direct control always
				// hides it.
				int visible = program.hasFlag(32768) ? View.GONE : View.VISIBLE;
				programNameBlock.setVisibility(isDirectControl ? View.GONE : visible);
			}
		}
	}
	
	/**
	 * The editor's only outlet to the activity; the activity's programChangeListener is installed
	 * in onAttach.
	 */
	public interface ProgramChangeListener
	{
		public void onProgramChanged(Program program, boolean applyNow);
		void requestSync(Program program, int position);
		void onProgramSaved(Program program, boolean notify);
	}
	
	/**
	 * Resets the default program here, so the fragment has a usable program before any restore or
	 * setProgram call.
	 */
	public ProgramEditorFragment() 
	{
		super();
		// Initialize default program values
		program.resetDefaults();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The host must be an AsteraActivity, or this cast throws ClassCastException.
		AsteraActivity sAct = (AsteraActivity)getActivity();
		
		setListener(sAct.programChangeListener);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		
		if (debug)
			Log.i(TAG, "onDetach");
		
		// Clear the child fragment manager field by reflection
		try {
	        // Sets the support Fragment's private mChildFragmentManager field to null by
	        // reflection. A missing field or denied access is ignored silently.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {

	    } catch (IllegalAccessException e) {

	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The program is read back from the Java-serialized bytes that onSaveInstanceState writes
		// under SAVED_PROGRAM. Any failure only prints the stack trace and keeps the constructor's
		// default program.
		if (savedInstanceState != null) {
			try {
				if (savedInstanceState.containsKey("SAVED_PROGRAM")) {
					ByteArrayInputStream bis = new ByteArrayInputStream(savedInstanceState.getByteArray("SAVED_PROGRAM"));
					ObjectInputStream oin = new ObjectInputStream(bis);
					program = (Program)oin.readObject();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// loadProgram uses this to map the program's index back to an effect.
		effectLoader = new EffectsHelper(getResources());
		// getActivity is non-null here because onCreate runs after onAttach.
		queryHandler = new ProgramQueryHandler(getActivity().getContentResolver());

		if (debug)
			Log.i(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View result = inflater.inflate(R.layout.fragment_program_editor, container, false);

		if (debug)
			Log.i(TAG, "onCreateView");

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (debug)
			Log.i(TAG, "onActivityCreated");

		if (debug)
			Log.d(TAG, "Program name " + program.getName());

		programNameField = (EditText)getView().findViewById(R.id.program_name);
		programNameField.setOnEditorActionListener(editorActionListener);
		programNameField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
				// right-hand drawable.
				final int DRAWABLE_RIGHT = 2;

				if (event.getAction() == MotionEvent.ACTION_UP) {

					Drawable rightDrawable = programNameField.getCompoundDrawables()[DRAWABLE_RIGHT];
					// For a field 400 px wide with a 48 px drawable, a release at x 352 or more
					// counts as a tap on the drawable and clears the name.
					if (event.getX() >= (programNameField.getWidth() -
							rightDrawable.getBounds().width()))
					{
						// Tap on the right drawable clears the name
						programNameField.setText("");
					}
				}

				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
        contentScroll = (ScrollView)getView().findViewById(R.id.editor_content);

		// The panel objects are kept when only the view is recreated; init binds them to the new
		// view each time.
		if (panelController == null) {
			panelController = new EditorOptionsGeneral(this);
		}

		panelController.init();

		if (controlPanel == null)
			controlPanel = new ChaserPanel(this);

		controlPanel.init();
		
		// Defaults: picker collapsed and no selected color, marked by -1.
		boolean isCollapsed = true;
		int selectedColorIndex = -1;

		// For a new helper, only the collapsed state comes from the saved bundle; the selected
		// index stays -1.
		if (colorPickerHelper == null) {
			colorPickerHelper = new ColorPickerHelper(this);
			if (debug)
				Log.w(TAG,"colorPickerHelper created");
			try {
				if (savedInstanceState != null) {
					if (savedInstanceState.containsKey("IS_COLLAPSED"))
						isCollapsed = savedInstanceState.getBoolean("IS_COLLAPSED");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (debug)
				Log.w(TAG, "colorPickerHelper isCollapsed=" + true + " index=" + selectedColorIndex);
			// An existing helper still holds the previous view's selection and hidden state, so
			// they are read before setupViews rebuilds its views.
			selectedColorIndex = colorPickerHelper.getController().getSelectedValue();
			isCollapsed = colorPickerHelper.hidden;
		}

		colorPickerHelper.setupViews();
		effectTitleView = (TextView)getView().findViewById(R.id.effect_title);
		subEffectPicker = (EffectSubPickerView)getView().findViewById(R.id.sub_effect);
		effectPicker = (EffectPickerView)getView().findViewById(R.id.effect_picker);
		// No callback is set while the restored selection and collapsed state are applied.
		// loadProgram installs colorListener afterwards.
		colorPickerHelper.setCallback(null);
		colorPickerHelper.getController().selectByValue(selectedColorIndex);
		colorPickerHelper.setPanelHidden(isCollapsed);

		// Needed by loadProgram in onStart and by the query handler, so it must be looked up
		// before either runs.
		programNameBlock = getView().findViewById(R.id.program_name_block);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The program is serialized into a byte array to match the read in onCreate. An exception
		// prints the trace and leaves out any keys not yet written.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(program);
			out.flush();
			out.close();
			outState.putByteArray("SAVED_PROGRAM", bos.toByteArray());
			outState.putBoolean("IS_DIRECTCONTROL", isDirectControl);
			outState.putBoolean("IS_COLLAPSED", colorPickerHelper.hidden);
			outState.putInt("SELECTED_COLOR", colorPickerHelper.getController().getSelectedValue());

			if (debug)
				Log.d(TAG, "save colorPickerHelper isCollapsed = " + colorPickerHelper.hidden + " index = " + colorPickerHelper.getController().getSelectedValue());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (debug)
			Log.v(TAG, "onSaveInstance");
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (debug)
			Log.i(TAG, "onStart");

		// Runs on every start. loadProgram returns early if there is no view yet.
		loadProgram(program, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The panels are active only between onResume and onPause.
		panelController.setActive(true);
		controlPanel.setActive(true);
		
		if (debug) 
			Log.i(TAG, "onResume");
	}

	private void showEditorTip()
	{
		// The hint needs a view and targets the color picker, so it is skipped without a view.
		if (getView() == null)
			return;

		// Only for saved programs. After a 1000 ms delay, the runnable checks the activity again
		// and shows the hint only if the first color view is visible.
		if (!isDirectControl) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					View target = colorPickerHelper.getController().getColor1View();
					if (target.getVisibility() == View.VISIBLE) {
						FragmentActivity activity = getActivity();
						if (activity != null) {
							HintTracker hintTracker = new HintTracker(activity);
							hintTracker.showHint("editor", target, true);
						}
					}
				}
			}, 1000);
		}
	}
	/**
	 * The parameter named hidden carries Fragment's visible-to-user value, so the blocks under if
	 * (hidden) run when the page becomes visible.
	 */
	@Override
	public void setUserVisibleHint(boolean hidden)
	{
		if (hidden) {
			this.showEditorTip();

			// If there is no view yet, the flag stays false and the transition is tried again the
			// next time the page becomes visible.
			if (!this.layoutTransitionApplied) {
				if (getView() != null) {
					((ViewGroup)getView().findViewById(R.id.main_layout))
							.setLayoutTransition(new LayoutTransition());

					this.layoutTransitionApplied = true;
				}
			}
		}

		super.setUserVisibleHint(hidden);

		// Only for a sync mode above zero. Becoming visible resends the program with applyNow
		// true, and becoming invisible in mode 4 requests a sync at position 0.
		if (program.getSyncMode() > 0) {
			if (hidden) {
				if (this.listener != null)
					this.listener.onProgramChanged(this.program, true);
			} else {
				if (program.getMode() == 4) {
					if (this.listener != null)
						this.listener.requestSync(this.program, 0);
				}
			}
		}
	}

	@Override
	public void reset()
	{
		// Shows the editor tip again after the base reset, under the same conditions as
		// showEditorTip.
		super.reset();

		this.showEditorTip();
	}

	@Override
	public void onPause()
	{
		// The panels are deactivated before super.onPause, the reverse of the order used in
		// onResume.
		panelController.setActive(false);
		controlPanel.setActive(false);
		
		super.onPause();

		if (debug)
			Log.i(TAG, "onPause");

		// Only a focused view gives a window token for hiding the soft keyboard.
		View current = getActivity().getCurrentFocus();
		if (current != null) {
			// Hide virtual keyboard when app pause
			InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.hideSoftInputFromWindow(current.getWindowToken(), 0);			
		}

		// Make sure to update program name
		program.setName(programNameField.getText().toString());
		if (debug)
		{
			Log.d(TAG, "Program name updated to " + program.getName());
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{	
		super.onCreateOptionsMenu(menu, inflater);
		
		// The save item starts hidden; onPrepareOptionsMenu sets its real visibility.
		inflater.inflate(R.menu.m_program_editor_fragment, menu);
		optionsMenu = menu;

		MenuItem saveButton = optionsMenu.findItem(R.id.menu_editor_save);
		saveButton.setVisible(false);

		// Replace menu "save" with an image view as its action view
		saveButtonIcon = new ImageView(getActivity(), null, android.R.attr.actionButtonStyle);
		saveButtonIcon.setImageResource(R.drawable.ic_action_save);
		saveButtonIcon.setClickable(true);
		saveButtonIcon.setOnClickListener(saveClickListener);
		saveButton.setActionView(saveButtonIcon);

		if (debug)
			Log.i(TAG, "onCreateOptionsMenu");
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// An id of -1 means the program was never saved. Otherwise the record is checked
		// asynchronously, so the visibility set below uses the current flag and is corrected when
		// the query handler invalidates the menu.
		if (program.getId() == -1L) {
			isDirectControl = true;
		} else {
			String[] PROJECTION = new String[] {
					"_id",
			};

			// For id 12 this is CONTENT_URI followed by /12; only the _id column is asked for.
			Uri appLinkUri = Uri.parse(ProgramContentProvider.CONTENT_URI + "/" + program.getId());
			queryHandler.startQuery(0, null, appLinkUri, PROJECTION, null, null, null);
		}

		optionsMenu.findItem(R.id.menu_editor_save).setVisible(!isDirectControl);

		if (debug)
			Log.i(TAG, "onPrepareOptionsMenu");
	}

	/**
	 * Takes the name from the field, then hands the program to an asynchronous save and notifies
	 * the listener with notify true. isDirectControl is left unchanged.
	 */
	private void saveProgram()
	{
		program.setName(programNameField.getText().toString());
		if (debug)
			Log.d(TAG, "Program name updated to " + program.getName());
		ProgramsDatabase.saveProgramAsync(program);

		if (listener != null)
			listener.onProgramSaved(program, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_editor_save)
		{
			saveProgram();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/** If given listener will be notified every time user change program options */
	public void setListener(ProgramChangeListener l)
	{
		listener = l;
		if (debug)
			Log.w(TAG,"Set listener to " + l);
	}
	
	/**
	 * The name, panel and sub-picker listeners are detached while the views are filled, so these
	 * updates neither write back nor notify the listener. They are reattached at the end. The
	 * color callback, by contrast, is installed before colorPickerHelper.setProgram.
	 */
	private void loadProgram(Program pgm, boolean fromSetter)
	{
		// Nothing to load into until the view is created
		if (getView() == null)
			return;
		
		// Disable temporarily
		programNameField.setOnEditorActionListener(null);
		panelController.setListener(null);
		controlPanel.setListener(null);
		colorPickerHelper.setCallback(colorListener);
		
		// The name block is hidden in direct control, or when flag 32768 is set.
		boolean noName = pgm.hasFlag(32768);
		int visible = noName ? View.GONE : View.VISIBLE;
		programNameBlock.setVisibility(isDirectControl ? View.GONE : visible);
		programNameField.setText(pgm.getName(), TextView.BufferType.EDITABLE);		
		panelController.update(pgm);
		controlPanel.update(pgm);
		colorPickerHelper.setProgram(pgm);

		// Reset temporarily
		subEffectPicker.setListener(null);

		effectPicker.setListener(pickerListener);
		// Flag 1 hides both effect pickers and the title.
		int isUserEffect = pgm.hasFlag(1) ? View.GONE : View.VISIBLE;
		effectPicker.setProgram(pgm);
		subEffectPicker.setProgram(pgm);
		effectPicker.setVisibility(isUserEffect);		
		subEffectPicker.setVisibility(isUserEffect);
		effectTitleView.setVisibility(isUserEffect);

		subEffectPicker.setListener(subPickerListener);
		// isNext and setTitle are false here, so applySubEffect sets no speed defaults and no
		// title, and sends no listener notification.
		applySubEffect(effectLoader.findEffect(pgm.getIndex()), false, false);
		
		panelController.setListener(paramListener);
		controlPanel.setListener(paramListener);
		programNameField.setOnEditorActionListener(editorActionListener);		
	}
	
	/** Allow to set programm outside
	 * 
	 * @param isDirect If this program has no associated database record
	 * 
	 * Program name should be ignored if this program is direct control */
	public void setProgram(Program pgm, boolean isDirect) 
	{
		// Stores new Program(pgm) built from the argument, not pgm itself.
		isDirectControl = isDirect;
		program = new Program(pgm);
		
		// Menu invalidation runs onPrepareOptionsMenu again, which re-checks the database record.
		getActivity().invalidateOptionsMenu();
		
		// Hot Reload if the view exists
		if (this.getView() != null)		
		{
			// Without a view, the new program is loaded later by onStart.
			loadProgram(program, true);
			colorPickerHelper.getController().updateVisibility();
			// Force relayout
			colorPickerHelper.getColorPicker().requestLayout();
		}
	}
	
	/**
	 * Done clears focus, hides the keyboard and commits the name; it returns true to consume the
	 * action. Every other action returns false.
	 */
	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			switch(actionId) 
			{
			case EditorInfo.IME_ACTION_DONE:
				// Hide virtual keyboard
				v.clearFocus();
				((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if (v.getId() == R.id.program_name)
				{
					program.setName(programNameField.getText().toString());
					if (debug)
						Log.d(TAG,"Program name updated to " + program.getName());
				}

				return true;
			default:
			}
			
			return false;
		}	
	};

	private final EffectPickerView.Listener pickerListener = new EffectPickerView.Listener()
	{
		@Override	
		public void onGroupSelected(EffectsHelper.EffectGroup effectGroup, final boolean isNext, boolean isFirst)
		{
			selectedEffect = effectGroup;

			// The first report updates the sub-picker right away. Later reports are posted to the
			// view's queue, and the title changes only when isNext is true.
			if (isFirst) {
				subEffectPicker.setGroup(selectedEffect, isNext);
				effectTitleView.setText(selectedEffect.groupName);
			} else {
				getView().post(new Runnable() {
					@Override
					public void run() {
						subEffectPicker.setGroup(selectedEffect, isNext);
						if (isNext)
							effectTitleView.setText(selectedEffect.groupName);
					}
				});
			}
		}

		@Override
		public void onDragStart()
		{
			// While a drag is running, the scroll view may not take over the touch stream.
			contentScroll.requestDisallowInterceptTouchEvent(true);
		}
		
		@Override
		public void onDragEnd()
		{
			contentScroll.requestDisallowInterceptTouchEvent(false);
		}
	};
	
	private final EffectSubPickerView.Listener subPickerListener = new EffectSubPickerView.Listener()
	{
		@Override
		public void onEffectSelected(final EffectsHelper.Effect effect, final boolean isNext, final boolean isFirst)
		{
			// Posted to the view's queue, so the effect is applied after the current event
			// returns.
			getView().post(new Runnable() {
				@Override
				public void run() {
					applySubEffect(effect, isNext, isFirst);
				}
			});
		}
	};
	
	/**
	 * Writes the effect's type and id into the program, then derives the s36 flags. Example: s36
	 * 0x45, effect with blinking and reverse, with a color picker. Bit 1 is set, so selector mode
	 * turns on. Blinking gives (0x45 & ~0xc0) | 0x80 = 0x85, and reverse gives (0x85 & ~0xc) | 8 =
	 * 0x89, which is stored.
	 */
	private void applySubEffect(EffectsHelper.Effect effect, boolean isNext, boolean setTitle)
	{
		selectedSubEffect = effect;
		program.setFadeIn(selectedSubEffect.effectType);
		program.setIndex(selectedSubEffect.effectId);
		
		if (setTitle && isNext)
			effectTitleView.setText(effect.label);

		panelController.setMode(effect.interval);
		
		int flags = program.getIntParam("s36");
		
		// Apply defaults of this new effect, -1 means no default
		if (isNext) {
			if (effect.speedMin != -1) {
				program.putParam("s8", effect.speedMin);
				panelController.update(program);
			}
			if (effect.speedMax != -1) {
				program.putParam("s4", effect.speedMax);
				panelController.update(program);
			}
			if (effect.speedStep != -1) {
				program.putParam("s32", effect.speedStep);
				panelController.update(program);
			}
		}
		
		// Toggle color selector mode here
		if (effect.hasColorPicker == false)
			flags |= 1;

		if ((flags & 1) > 0) {
			colorPickerHelper.getController().setSelectorMode(true);
			effectPicker.setCollapsed(false);
			subEffectPicker.setCollapsed(false);
		} else {
			colorPickerHelper.getController().setSelectorMode(false);
			effectPicker.setCollapsed(true);
			subEffectPicker.setCollapsed(true);
		}	
		
		int newFlags = flags;
		
		// Select correct blinking mode
		if (effect.blinking)
			newFlags = (newFlags & ~0xc0) | 0x80;
		else
			newFlags = (newFlags & ~0xc0);
		
		// Correct reverse direction
		if (effect.reverse)
			newFlags = (newFlags & ~0xc) | 8; 
		else
			newFlags = newFlags & ~0xc;
		
		// Two channels disable the strobe toggle and three enable it; other counts leave it as it
		// is.
		switch(effect.channelsPerPixel)
		{
			case 2:
				panelController.disableStrobeToggle();
				break;
			case 3:
				panelController.enableStrobeToggle();
				break;
		}
		
		colorPickerHelper.getController().setLatched(effect.reverse);

		if (effect.hasColorPicker)
			colorPickerHelper.getController().setRandomVisible(true);
		else
			colorPickerHelper.getController().setRandomVisible(false);

		// With all four of flags 2, 4, 8 and 16 set, no color slots are shown.
		if (program.hasFlag(2)
				&& program.hasFlag(4)
				&& program.hasFlag(8)
				&& program.hasFlag(16)) {
			// All four chaser flags set: no color count from the effect
			colorPickerHelper.getController().setVisibleCount(0);
		} else {
			colorPickerHelper.getController().setVisibleCount(effect.colorCount);
		}

		controlPanel.setHeadlineVisible(effect.hasColorPicker);
		
		program.putParam("s36", newFlags);
		
		// Updates program options panel
		controlPanel.update(program);
			
		// The timed state follows whether the effect has a color picker.
		program.setTimed(selectedSubEffect.hasColorPicker);

		// Only user-driven selections reach the listener, with applyNow true.
		if (isNext && listener != null)
			listener.onProgramChanged(program, true);
	}
	
	private final ColorPickerHelper.ColorPickerCallback colorListener = new ColorPickerHelper.ColorPickerCallback() {
		@Override
		public void onPickStart()
		{
			contentScroll.requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public void onPickEnd()
		{
			contentScroll.requestDisallowInterceptTouchEvent(false);
		}

		@Override
		public void onColorChanged(ColorModel color1, ColorModel color2, ColorModel color3, ColorModel color4, int selectedColorIndex, boolean fromUser)
		{
			// The four picker colors fill slots 0 to 3. The listener is told with applyNow false,
			// and both effect pickers then get the same colors.
			program.setColor(color1, 0);
			program.setColor(color2, 1);
			program.setColor(color3, 2);
			program.setColor(color4, 3);

			if (listener != null)
				listener.onProgramChanged(program, false);
			
			effectPicker.setColors(color1, color2, color3, color4, fromUser);
			subEffectPicker.setColors(color1, color2, color3, color4, fromUser);
		}
		
		@Override
		public void onEditingChanged(boolean hidden, boolean animate)
		{
			// Opening the editor scrolls down by the picker's height; closing it scrolls back to
			// the top.
			if (hidden == false) {
				if (animate)
					contentScroll.smoothScrollTo(0, colorPickerHelper.getPickerHeight());
				else
					contentScroll.scrollTo(0, colorPickerHelper.getPickerHeight());
			} else {
				contentScroll.smoothScrollTo(0, 0);
			}
		}

		@Override
		public void onVisibilityChanged(boolean isCollapsed, boolean animate)
		{
			// Keeps the options panel and both effect pickers in step with the color picker's
			// collapsed state.
			controlPanel.setCollapsed(isCollapsed);
			controlPanel.setAnimate(animate);
			
			effectPicker.setCollapsed(isCollapsed);
			subEffectPicker.setCollapsed(isCollapsed);
		}
	};

	private final ControlPanel.ControlPanelListener paramListener = new ControlPanel.ControlPanelListener()
	{
		
		@Override
		public void onPanelAttached(ControlPanel p)
		{
		}
		
		@Override
		public void onPanelDetached(ControlPanel p)
		{
		}
		
		@Override
		public void onValueChanged(String param, int value, boolean finished)
		{
			// The value is always stored; for CROSSFADE only the notification is skipped.
			program.putParam(param, value);
			if (debug)
				Log.d(TAG, "Set param " + param + " to " + value);

			// this parameter should not affect other programs
			if (param.equals("CROSSFADE"))
				return;

			if (listener != null)
				listener.onProgramChanged(program, finished);
		}

		@Override
		public void onValuesChanged(HashMap<String, String> reverseMap)
		{
			program.putAllParams(reverseMap);
			// applyNow is true only for a timed program while tap sync is inactive.
			boolean only_edit = program.isTimed() && !TapSyncHelper.isActive();
			if (listener != null)
				listener.onProgramChanged(program, only_edit);
		}

		@Override
		public void onEnabledChanged(boolean isSingleShot)
		{
			// A single-shot panel toggle sets the program's timed state directly.
			program.setTimed(isSingleShot);
		}

		@Override
		public void onModeSelected(int direction)
		{
			// The chosen direction becomes the program's sync mode, which setUserVisibleHint
			// reads.
			program.setSyncMode(direction);
		}
	};
	

	/**
	 * Only the flag is set; the menu is not invalidated, so the save action updates on the next
	 * menu preparation.
	 */
	public void setDirectControl()
	{
		isDirectControl = true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int paramInt, Bundle paramBundle)
	{
		return colorPickerHelper.onCreateLoader(paramInt, paramBundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor paramCursor)
	{
		colorPickerHelper.onLoadFinished(loader, paramCursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		colorPickerHelper.onLoaderReset(loader);
	}

	/**
	 * Returns whatever the color picker helper reports for the back press.
	 */
	public boolean handleBack()
	{
		return colorPickerHelper.handleBackPress();
	}
}
