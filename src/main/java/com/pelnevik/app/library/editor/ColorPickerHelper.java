package com.pelnevik.app.library.editor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.ColorContentProvider;
import com.pelnevik.app.library.hints.HintTracker;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.widget.CustomScrollView;
import com.pelnevik.widget.NonSwipeableViewPager;

import java.text.DecimalFormat;

/**
 * The fragment handed to the ControlPanel constructor supplies the root view, activity, resources
 * and loader manager used by every method here.
 */
public class ColorPickerHelper extends ControlPanel {
    public static final boolean DEBUG = Config.DEBUG;
    /**
     * Log tag for the loader callbacks' messages.
     */
    public static final String TAG = "ColorPickerHelper";

    // Reused by the favourite binder to convert stored colors
    private ColorModel workingColor;

    /**
     * The picker is where the current color lives; applyFieldValue, the save page and the add and
     * save buttons all read it back with getColor.
     */
    private ColorPickerView colorPicker;

    /**
     * Created in setupViews, so it is null until then; setProgram and the listeners dereference it
     * without checks.
     */
    public UserColorsPanel controller;
    private CustomScrollView scrollView;

    private View actionBar;
    private View wheelTabButton;
    private View favouritesTabButton;
    private View indexTabButton;
    private View sortButton;
    private View deleteButton;
    private View favouritesAddButton;
    private View favouritesEditButton;
    private View favouritesSaveButton;
    /**
     * The tab button currently shown as selected, or null while the save page is open, since that
     * page has no tab.
     */
    private View selectedTab;
    /**
     * Page indices are the PagePos constants; swiping is not expected, so pages change through
     * showPage and setCurrentItem.
     */
    private NonSwipeableViewPager pager;
    private GridView favouritesGrid;
    private GridView indexGrid;
    private EditText redField;
    private EditText greenField;
    private EditText blueField;
    private EditText lightnessField;
    private EditText cctField;
    private EditText greenMagentaField;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;
    private SeekBar lightnessSeekBar;
    private SeekBar cctSeekBar;
    private SeekBar greenMagentaSeekBar;
    private EditText nameField;

    private ColorPickerCallback callback;
    private CursorLoader favouritesLoader;
    /**
     * Starts at -1, and onColorSelected opens the panel only while it still holds -1.
     */
    private int selectedPosition;
    /**
     * True while the pager and action bar are GONE; it starts true, so the panel is closed until
     * setPanelHidden(false).
     */
    public boolean hidden;
    /**
     * Set when a layout pass should be reported; onLayoutChanged clears it and calls
     * onEditingChanged once per setting.
     */
    private boolean pendingScroll;
    /**
     * Passed as onEditingChanged's userModified argument: false when the panel is opened by
     * setPanelHidden, true after a page switch away from the wheel.
     */
    private boolean userChanged;
    private SimpleCursorAdapter favouritesAdapter;
    private SimpleCursorAdapter indexAdapter;
    private LoaderManager loaderManager;
    /**
     * Set by the add button so the next favourites load checks and scrolls to the last grid item,
     * then cleared there.
     */
    private boolean scrollToNewFavourite;
    /**
     * True only while updateFields writes the text fields, so fieldFocusListener does not re-apply
     * values during that write.
     */
    private boolean updatingFields;

    // program whose colors are shown in the user colors panel
    private Program program;

    /**
     * Only sets default state; no view is touched until setupViews, so nothing else here may be
     * called before it.
     */
    public ColorPickerHelper(Fragment fragment) {
        super(fragment);

        workingColor = new ColorModel();
        pendingScroll = false;
        userChanged = false;
        updatingFields = false;
        selectedPosition = -1;
        hidden = true;
        scrollToNewFavourite = false;

        // Empty program used until setProgram supplies one.
        program = new Program();
    }

    /**
     * Requires setupViews first, because controller is null before it; colors at indices 0 to 3
     * are copied into the user colors panel.
     */
    public void setProgram(Program value) {
        program = value;
        controller.setColors(value.getColor(0), value.getColor(1), value.getColor(2), value.getColor(3));
    }

    /**
     * A null callback is allowed: each use checks for it, but the favourite and index tap handlers
     * then load no color either, since their query runs only when a callback is set.
     */
    public void setCallback(ColorPickerCallback call)
    {
        callback = call;
    }

    /**
     * Looks up every view of the editor in the fragment's root view, attaches the listeners
     * defined below, sets the action bar to the wheel page's state, builds the two cursor
     * adapters, and starts loaders 1 and 2 with the fragment as their callbacks; it must run after
     * the fragment view is created and only once.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupViews() {
        // getView returns null before the fragment's view is created, and every lookup below would
        // then fail.
        View rootView = fragment.getView();

        colorPicker = (ColorPickerView) rootView.findViewById(R.id.color_picker);
        colorPicker.setListener(pickerListener);

        // The controller exists only from here on; its listener is controllerListener, which
        // drives opening and closing the panel.
        controller = new UserColorsPanel(fragment);
        controller.bindViews();
        controller.setListener(controllerListener);

        // Configure preset colors
        ((SpecialColorButton)rootView.findViewById(R.id.color_black)).setOnClickListener(swatchClickListener);
        ((SpecialColorButton)rootView.findViewById(R.id.color_2700K)).setOnClickListener(swatchClickListener);
        ((SpecialColorButton)rootView.findViewById(R.id.color_3200K)).setOnClickListener(swatchClickListener);
        ((SpecialColorButton)rootView.findViewById(R.id.color_4000K)).setOnClickListener(swatchClickListener);
        ((SpecialColorButton)rootView.findViewById(R.id.color_5500K)).setOnClickListener(swatchClickListener);
        ((SpecialColorButton)rootView.findViewById(R.id.color_6500K)).setOnClickListener(swatchClickListener);

        // When Config.HMS_VERSION is set, the 6500K swatch is given the color
        // ColorModel(0xFFFFFF); the other swatches keep the colors their layout gives them.
        if (Config.HMS_VERSION) {
            ((SpecialColorButton)rootView.findViewById(R.id.color_6500K)).setColor(new ColorModel(0xFFFFFF));
        }

        // Its layout listener marks pendingScroll when the height changes while a page other than
        // the wheel is shown.
        scrollView = (CustomScrollView) rootView.findViewById(R.id.editor_content);
        scrollView.setOnLayoutListener(scrollLayoutListener);

        actionBar = rootView.findViewById(R.id.color_picker_actionbar);
        wheelTabButton = rootView.findViewById(R.id.button_color_picker_wheel);
        wheelTabButton.setOnClickListener(tabClickListener);

        favouritesTabButton = rootView.findViewById(R.id.button_color_picker_favourites);
        favouritesTabButton.setOnClickListener(tabClickListener);

        indexTabButton = rootView.findViewById(R.id.button_indexcolor_show);
        indexTabButton.setOnClickListener(tabClickListener);

        sortButton = rootView.findViewById(R.id.button_favourites_sort);
        sortButton.setOnClickListener(actionClickListener);

        deleteButton = rootView.findViewById(R.id.button_favourites_delete);
        deleteButton.setOnClickListener(actionClickListener);

        favouritesAddButton = rootView.findViewById(R.id.button_favourites_add);
        favouritesAddButton.setOnClickListener(actionClickListener);

        favouritesSaveButton = rootView.findViewById(R.id.button_favourites_save);
        favouritesSaveButton.setOnClickListener(actionClickListener);

        favouritesEditButton = rootView.findViewById(R.id.button_favourites_edit);
        favouritesEditButton.setOnClickListener(actionClickListener);

        // Initialize action bar for 1st tab
        sortButton.setVisibility(View.INVISIBLE);
        // Same visibilities as the WHEEL branch of pageChangeListener; that listener is attached
        // only later, so both places must be kept in step.
        deleteButton.setVisibility(View.INVISIBLE);
        favouritesAddButton.setVisibility(View.VISIBLE);
        favouritesSaveButton.setVisibility(View.INVISIBLE);
        favouritesEditButton.setVisibility(View.INVISIBLE);

        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.tabPager);
        // The adapter supplies the pages that PagePos indexes.
        ColorBlockAdapter blockAdapter = new ColorBlockAdapter();
        pager.setAdapter(blockAdapter);
        // A limit of 4 keeps every page within four positions of the current one alive, which
        // covers all PagePos indices 0 to 3, so field and grid views are not recreated on a tab
        // switch.
        pager.setOffscreenPageLimit(4);
        // The fixed height from computeTabHeight is handed to the pager together with the scroll
        // view.
        pager.setHeightSource(scrollView, computeTabHeight());

        // The page-change listener is attached only after the first page is shown, so this initial
        // selection runs none of its keyboard, button or scroll handling.
        selectTab(wheelTabButton);
        showPage(PagePos.WHEEL);
        pager.setOnPageChangeListener(pageChangeListener);

        loaderManager = fragment.getLoaderManager();

        // name and is_index both map to the name TextView, and color_r maps to the swatch
        // background; favouriteBinder tells the two name bindings apart by column index and reads
        // all three channels for the background.
        String[] from = new String[] { "name", "color_r", "is_index" };
        int[] to = new int[] { R.id.favourite_color_name, R.id.favourite_color_background, R.id.favourite_color_name };

        // Both adapters start with no cursor; onLoadFinished swaps in the loaded cursors and
        // onLoaderReset takes them out again.
        favouritesAdapter = new SimpleCursorAdapter( fragment.getActivity(), R.layout.favourite_color_item, null, from, to, 0);
        indexAdapter = new SimpleCursorAdapter( fragment.getActivity(), R.layout.favourite_color_item, null, from, to, 0);

        // loader 1: favourite colors, loader 2: index colors
        loaderManager.initLoader(1, null, (ProgramEditorFragment) fragment);
        // Ids 1 and 2 must match the ids tested in onCreateLoader, onLoadFinished and
        // onLoaderReset and the restartLoader call of the sort button.
        loaderManager.initLoader(2, null, (ProgramEditorFragment) fragment);

        // Bind cursor columns to the item views
        favouritesAdapter.setViewBinder(favouriteBinder);
        // Both adapters share one binder and therefore its single workingColor instance.
        indexAdapter.setViewBinder(favouriteBinder);

        favouritesGrid = (GridView) rootView.findViewById(R.id.gridview_favourites);
        favouritesGrid.setAdapter(favouritesAdapter);
        // Single choice mode gives the grid at most one checked item, which the edit, save and
        // delete actions read through getCheckedItemIds()[0].
        favouritesGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        indexGrid = (GridView) rootView.findViewById(R.id.gridview_indexcolors);
        indexGrid.setAdapter(indexAdapter);
        indexGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Selecting a swatch loads its color into the picker
        favouritesGrid.setOnItemClickListener(favouriteClickListener);
        indexGrid.setOnItemClickListener(indexClickListener);

        // setup fields listener
        redField = (EditText) rootView.findViewById(R.id.edittext_asterargb_r);
        // Text fields commit when they lose focus; the Done key clears focus, which in turn
        // triggers that commit.
        redField.setOnEditorActionListener(editorActionListener);
        redField.setOnFocusChangeListener(fieldFocusListener);
        greenField = (EditText) rootView.findViewById(R.id.edittext_asterargb_g);
        greenField.setOnEditorActionListener(editorActionListener);
        greenField.setOnFocusChangeListener(fieldFocusListener);
        blueField = (EditText) rootView.findViewById(R.id.edittext_asterargb_b);
        blueField.setOnEditorActionListener(editorActionListener);
        blueField.setOnFocusChangeListener(fieldFocusListener);
        lightnessField = (EditText) rootView.findViewById(R.id.edittext_lightness);
        lightnessField.setOnEditorActionListener(editorActionListener);
        lightnessField.setOnFocusChangeListener(fieldFocusListener);
        cctField = (EditText) rootView.findViewById(R.id.edittext_cct);
        cctField.setOnEditorActionListener(editorActionListener);
        cctField.setOnFocusChangeListener(fieldFocusListener);
        greenMagentaField = (EditText) rootView.findViewById(R.id.edittext_greenmagenta);
        greenMagentaField.setOnEditorActionListener(editorActionListener);
        greenMagentaField.setOnFocusChangeListener(fieldFocusListener);

        // The seek bars commit on every user-driven progress change, with no wait for the drag to
        // end.
        redSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_asterargb_r);
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_asterargb_g);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_asterargb_b);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

        lightnessSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_lightness);
        lightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        cctSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_cct);
        cctSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenMagentaSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_greenmagenta);
        greenMagentaSeekBar.setOnSeekBarChangeListener(seekBarListener);

        nameField = (EditText) rootView.findViewById(R.id.color_name);
        nameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // touch on the right compound drawable clears the name
                    if (event.getX() >= nameField.getWidth() - nameField.getCompoundDrawables()[2].getBounds().width()) {
                        nameField.setText("");
                    }
                }
                // Returning false lets the EditText handle the same touch as usual, so focus and
                // cursor placement still happen.
                return false;
            }
        });

        // These open the sRGB and CIE input dialogs through modeClickListener.
        rootView.findViewById(R.id.button_input_SRGB).setOnClickListener(modeClickListener);
        rootView.findViewById(R.id.button_input_CIE).setOnClickListener(modeClickListener);
    }

    /**
     * On the wheel page scrolling stays enabled and nothing is reported; on other pages the next
     * picker layout pass sends onEditingChanged through pendingScroll.
     */
    private final CustomScrollView.OnLayoutListener scrollLayoutListener = new CustomScrollView.OnLayoutListener() {

        @Override
        public void onHeightChanged( int width) {

            if (pager.getCurrentItem() != PagePos.WHEEL) {
                pendingScroll = true;
            }
        }
    };

    /**
     * Routes the two input-mode buttons to their dialogs by view id; any other id does nothing.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_input_CIE) {
                showCieDialog();
            }
            else if (id == R.id.button_input_SRGB) {
                showSrgbDialog();
            }
        }
    };

    /**
     * Sums four dimensions with the top margin counted twice; with 48, 40, 36 and 8 px it yields
     * 48 + 40 + 36 + 16 = 140 px.
     */
    private int computeTabHeight() {
        return scrollView.getResources().getDimensionPixelSize(R.dimen.program_editor_color_button_height)
                + scrollView.getResources().getDimensionPixelSize(R.dimen.program_editor_colorpicker_bar_button_height)
                + scrollView.getResources().getDimensionPixelSize(R.dimen.program_editor_colorpicker_tab_bar_height)
                + scrollView.getResources().getDimensionPixelSize(R.dimen.program_editor_color_picker_margin_top) * 2;
    }

    /**
     * Clears the selected state of every tab except the given one, then selects that one; null
     * leaves all three cleared, and re-selecting the current tab returns at once.
     */
    private void selectTab(View tab) {

        if (tab == selectedTab) {
            return;
        }
        if (tab != wheelTabButton) {
            setViewSelected(wheelTabButton, false);
        }
        if (tab != favouritesTabButton) {
            setViewSelected(favouritesTabButton, false);
        }
        if (tab != indexTabButton) {
            setViewSelected(indexTabButton, false);
        }
        if (tab != null) {
            setViewSelected(tab, true);
        }
        selectedTab = tab;
    }

    /**
     * Animated switch; when a listener is attached, the resulting page change runs
     * pageChangeListener.onPageSelected.
     */
    private void showPage(int pos) {
        pager.setCurrentItem(pos, true);
    }

    /**
     * Opens or closes the panel by showing or hiding the pager and action bar and setting scroll
     * behaviour; the open and close side effects run only when the state actually changes.
     */
    public void setPanelHidden( boolean value) {
        int visibility = value ? View.GONE : View.VISIBLE;
        if (hidden != value) {
            // Opening resets userChanged and requests a picker layout so onLayoutChanged reports
            // onEditingChanged(false, false) once layout settles.
            if (!value) {
                pendingScroll = true;
                userChanged = false;
                colorPicker.requestLayout();
            } else {
                // Closing resets the scroll position to the top.
                scrollView.scrollTo(0, 0);
            }
        }
        hidden = value;
        pager.setVisibility(visibility);
        actionBar.setVisibility(visibility);
        // A pending hint is cancelled on close, so hideRunnable cannot run after the panel is
        // hidden.
        if (hidden) {
            fragment.getView().removeCallbacks(hideRunnable);
            scrollView.setScrollingEnabled(true);
        } else {
            // With the panel open, the outer scroll view scrolls only on the wheel page;
            // favourites, index and save pages lock it.
            if (pager.getCurrentItem() != PagePos.WHEEL) {
                scrollView.setScrollingEnabled(false);
            } else {
                scrollView.setScrollingEnabled(true);
            }
        }
    }

    /**
     * The picker may extend down to the user colors panel less one top margin; for example a top
     * of 600 px and a margin of 16 px gives 584 px.
     */
    public int getPickerHeight() {
        return controller.getUserColorsTop() - scrollView.getResources().getDimensionPixelSize(R.dimen.program_editor_color_picker_margin_top);
    }

    /**
     * Preset swatches set their own color on the picker, passing true where the favourite and
     * index taps pass false.
     */
    private final View.OnClickListener swatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SpecialColorButton swatch = (SpecialColorButton) v;
            ColorModel color = swatch.getColor();
            colorPicker.setColor(color, true);
        }
    };

    /**
     * Posted 2000 ms after a user color change while the close_colorpicker hint is not done; it
     * shows that hint anchored to the selected user color view, but only if the fragment is
     * visible, the panel is open and a view is selected.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            if (fragment.getUserVisibleHint() && !hidden) {
                View target = controller.getSelectedView();
                if (target != null) {
                    HintTracker tracker = new HintTracker(fragment.getActivity());
                    tracker.show("close_colorpicker", target, true);
                }
            }
        }
    };

    /**
     * Pager positions used by showPage, pageChangeListener and handleBackPress; SAVE has no tab
     * button, so its page uses selectTab(null).
     */
    private class PagePos {
        private static final int WHEEL = 0;
        private static final int FAVOURITES = 1;
        private static final int INDEX = 2;
        private static final int SAVE = 3;
    }

    /**
     * Checking INVALID_POSITION is how this code drops the favourites grid's checked item; the
     * edit and delete buttons are then hidden.
     */
    private void clearFavouriteSelection() {
        if (favouritesGrid.getCheckedItemPosition() != GridView.INVALID_POSITION) {
            favouritesGrid.setItemChecked(GridView.INVALID_POSITION, true);
        }
        setEditButtonsVisible(false);
    }

    /**
     * Delete and edit are shown or hidden together, and deleteButton's current visibility decides
     * whether anything must change, so the two should not be set apart elsewhere without keeping
     * them matched.
     */
    private void setEditButtonsVisible(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        if (show) {
            if (deleteButton.getVisibility() != View.VISIBLE) {
                deleteButton.setVisibility(visibility);
                favouritesEditButton.setVisibility(visibility);
            }
        } else {
            if (deleteButton.getVisibility() != View.INVISIBLE) {
                deleteButton.setVisibility(visibility);
                favouritesEditButton.setVisibility(visibility);
            }
        }
    }

    /**
     * Tapping a favourite unchecks any index color, shows edit and delete, then reads that row's
     * three channels by its row id and loads them into the picker.
     */
    private final AdapterView.OnItemClickListener favouriteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (indexGrid.getCheckedItemPosition() != GridView.INVALID_POSITION) {
                indexGrid.setItemChecked(GridView.INVALID_POSITION, true);
            }

            setEditButtonsVisible(true);

            // The adapter's item id is the row's _id, so for id 42 this is CONTENT_URI followed by
            // "/42".
            Uri uri = Uri.parse(ColorContentProvider.CONTENT_URI + "/" + id);
            if( callback != null)
            {
                String[] projection = {"color_r", "color_g",
                        "color_b", "is_index"};
                Cursor cursor = fragment.getActivity().getContentResolver().query(uri, projection, null,
                        null, null);
                if (cursor != null) {
                    // Assumes the query returned the row for that id; the channel reads below
                    // depend on it.
                    cursor.moveToFirst();
                    float R = cursor.getFloat(cursor.getColumnIndexOrThrow("color_r"));
                    float G = cursor.getFloat(cursor.getColumnIndexOrThrow("color_g"));
                    float B = cursor.getFloat(cursor.getColumnIndexOrThrow("color_b"));
                    ColorModel color = new ColorModel(new float[] { R, G, B });

                    colorPicker.setColor(color, false);
                    cursor.close();
                }
            }
        }
    };

    /**
     * Same as favouriteClickListener, but it drops the favourite selection and hides edit and
     * delete, since index colors cannot be edited or deleted.
     */
    private final AdapterView.OnItemClickListener indexClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            clearFavouriteSelection();

            Uri uri = Uri.parse(ColorContentProvider.CONTENT_URI + "/" + id);
            if( callback != null)
            {
                String[] projection = {"color_r", "color_g",
                        "color_b", "is_index"};
                Cursor cursor = fragment.getActivity().getContentResolver().query(uri, projection, null,
                        null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    float R = cursor.getFloat(cursor.getColumnIndexOrThrow("color_r"));
                    float G = cursor.getFloat(cursor.getColumnIndexOrThrow("color_g"));
                    float B = cursor.getFloat(cursor.getColumnIndexOrThrow("color_b"));
                    ColorModel color = new ColorModel(new float[] { R, G, B });

                    colorPicker.setColor(color, false);
                    cursor.close();
                }
            }
        }
    };

    /**
     * Only user drags are applied; updateFields sets progress in code, which arrives with fromUser
     * false and so cannot loop back into applyFieldValue.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            applyFieldValue(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Done clears focus, which runs fieldFocusListener and commits the value, then hides the
     * keyboard; returning true consumes the action, other actions fall through.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        }
    };

    /**
     * Blank or unparseable text gives defaultValue; otherwise the value is clamped, so "300" with
     * 0 to 255 gives 255 and "-5" gives 0.
     */
    private int parseIntClamped(String str, int min, int max, int defaultValue) {
        if (str.isEmpty()) {
            return defaultValue;
        }
        int value;
        try {
            value = Integer.parseInt(str);
        } catch (Exception ex) {
            return defaultValue;
        }
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Same rules for floats: "" or "x" gives defaultValue, and "1.5" clamped to -1 to 1 gives 1.0.
     */
    private float parseFloatClamped(String str, float min, float max, float defaultValue) {
        if (str.isEmpty()) {
            return defaultValue;
        }
        float value;
        try {
            value = Float.parseFloat(str);
        } catch (Exception ex) {
            return defaultValue;
        }
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Commits a text field when it loses focus; gaining focus, and focus changes during
     * updateFields, are ignored.
     */
    private final View.OnFocusChangeListener fieldFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus || updatingFields) {
                return;
            }
            applyFieldValue(v);
        }
    };

    /**
     * Copies the picker's current color, changes only the part the given field or seek bar
     * controls, and passes the result to updateFields with that view excluded so the user's own
     * input is not rewritten.
     */
    private void applyFieldValue(View v) {
        ColorModel color = new ColorModel(colorPicker.getColor());
        int id = v.getId();
        if (id == R.id.edittext_asterargb_r ||
                id == R.id.edittext_asterargb_g ||
                id == R.id.edittext_asterargb_b) {
            // All three RGB fields are re-read whichever one changed; a blank field counts as 0.
            int r = parseIntClamped(redField.getText().toString(), 0, 255, 0);
            int g = parseIntClamped(greenField.getText().toString(), 0, 255, 0);
            int b = parseIntClamped(blueField.getText().toString(), 0, 255, 0);
            color.setArgb(Color.rgb(r, g, b));
        } else if (id == R.id.edittext_lightness) {
            // A blank lightness counts as 100; for example "45" becomes brightness 0.45.
            int lightness = parseIntClamped(lightnessField.getText().toString(), 0, 100, 100);
            float brightness = lightness / 100.0f;
            color.setBrightness(brightness);
        } else if (id == R.id.edittext_cct || id == R.id.edittext_greenmagenta) {
            // Temperature is clamped to 1700 to 25000 and duv to -1 to 1, and the current
            // brightness is kept; for example "1000" gives 1700, and a blank duv gives 0.
            int cct = parseIntClamped(cctField.getText().toString(), 1700, 25000, 4000);
            float duv = parseFloatClamped(greenMagentaField.getText().toString(), -1.0f, 1.0f, 0.0f);
            color.setFromTemperature(cct, duv, color.getBrightness());
        } else if (id == R.id.seekbar_asterargb_r ||
                id == R.id.seekbar_asterargb_g ||
                id == R.id.seekbar_asterargb_b) {
            // Progress is divided by 2550 for each channel; for example progress 1275 gives 0.5.
            color.setRgb(new float[] { redSeekBar.getProgress() / 2550.0f,
                    greenSeekBar.getProgress() / 2550.0f, blueSeekBar.getProgress() / 2550.0f });
        } else if (id == R.id.seekbar_cct) {
            // Progress is offset by 2500, so progress 4000 gives 6500, and duv is reset to 0 by
            // this bar.
            float cct = ((SeekBar) v).getProgress() + 2500.0f;
            color.setFromTemperature(cct, 0.0f, color.getBrightness());
        } else if (id == R.id.seekbar_greenmagenta) {
            // Both bars are read: progress 4500 on the green-magenta bar gives (4500 - 3000) *
            // 0.00033333333, about 0.5, and 3000 gives 0.
            float cct = (float) (cctSeekBar.getProgress() + 2500);
            float duv = (greenMagentaSeekBar.getProgress() - 3000.0f) * 0.00033333333f;
            color.setFromTemperature(cct, duv, color.getBrightness());
        } else if (id == R.id.seekbar_lightness) {
            // Progress is divided by 100, so 80 gives brightness 0.8.
            float mainIntensity = ((SeekBar) v).getProgress() / 100.0f;
            color.setBrightness(mainIntensity);
        }
        updateFields(color, v);
    }

    /**
     * Leaves the excluded bar alone and skips writes of an unchanged value; writes made here reach
     * seekBarListener with fromUser false.
     */
    private void setSeekBarValue(SeekBar seekBar, View exclude, int value) {
        if (exclude != null && seekBar.getId() == exclude.getId()) {
            return;
        }
        if (seekBar.getProgress() != value) {
            seekBar.setProgress(value);
        }
    }

    /**
     * Leaves the excluded field alone and writes only when the text differs, so a field being
     * edited keeps its cursor.
     */
    private void setEditTextValue(EditText field, View exclude, String value) {
        if (exclude != null && field.getId() == exclude.getId()) {
            return;
        }
        if (!value.equals(field.getText().toString())) {
            field.setText(value);
        }
    }

    /**
     * Puts the color on the picker, then derives temperature, duv, 8-bit RGB and linear RGB and
     * writes them to every field and bar except the excluded view; a null exclude rewrites all of
     * them.
     */
    private void updateFields(ColorModel color, View exclude) {
        colorPicker.setColor(color, false);

        int temperature = (int) color.getColorTemperature();
        float duv = color.getDuv();
        // duv is clamped to -1 to 1, the range of the duv field and of the green-magenta bar
        // mapping below.
        if (duv < -1.0f) {
            duv = -1.0f;
        }
        if (duv > 1.0f) {
            duv = 1.0f;
        }

        int argb = color.getArgb();
        int[] rgb = {Color.red(argb), Color.green(argb), Color.blue(argb)};
        float[] rgbf = color.getLinearRgb();
        // Raised only around the text writes; the seek bar writes after it rely on the fromUser
        // check instead.
        updatingFields = true;
        setEditTextValue(redField, exclude, String.valueOf(rgb[0]));
        setEditTextValue(greenField, exclude, String.valueOf(rgb[1]));
        setEditTextValue(blueField, exclude, String.valueOf(rgb[2]));
        // Brightness is shown as a rounded percentage, for example 0.456 becomes "46".
        setEditTextValue(lightnessField, exclude, String.format("%d", Math.round(color.getBrightness() * 100.0f)));
        setEditTextValue(cctField, exclude, String.valueOf(temperature));
        // Two decimals, for example -0.333 becomes "-0.33".
        setEditTextValue(greenMagentaField, exclude, new DecimalFormat("0.00").format(duv));
        updatingFields = false;
        // Inverse of the seek bar branch in applyFieldValue: linear 0.5 becomes progress 1275.
        setSeekBarValue(redSeekBar, exclude, Math.round(rgbf[0] * 2550.0f));
        setSeekBarValue(greenSeekBar, exclude, Math.round(rgbf[1] * 2550.0f));
        setSeekBarValue(blueSeekBar, exclude, Math.round(rgbf[2] * 2550.0f));
        // Inverse of the 2500 offset: 6500 becomes progress 4000.
        setSeekBarValue(cctSeekBar, exclude, temperature - 2500);
        // Maps duv -1, 0 and 1 to progress 0, 3000 and 6000, inverting the green-magenta branch of
        // applyFieldValue.
        setSeekBarValue(greenMagentaSeekBar, exclude, (int) (duv / 1.0f * 3000.0f + 3000.0f));
        setSeekBarValue(lightnessSeekBar, exclude, Math.round(color.getBrightness() * 100.0f));
    }

    /**
     * Each entry is clamped to 0 to 255, with blank or invalid input becoming 0; the color is
     * built fresh with setSrgbArgb, not setArgb as the RGB fields use, then applied with no
     * exclusion so every field and bar is rewritten.
     */
    protected void showSrgbDialog() {
        ViewGroup elem = (ViewGroup) View.inflate(fragment.getActivity(), R.layout.dialog_srgb, null);
        final EditText redInput = (EditText) elem.findViewById(R.id.edittext_rgb_r);
        final EditText greenInput = (EditText) elem.findViewById(R.id.edittext_rgb_g);
        final EditText blueInput = (EditText) elem.findViewById(R.id.edittext_rgb_b);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity()).setTitle(
                R.string.colorpicker_headline_SRGB).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int r = parseIntClamped(redInput.getText().toString(), 0, 255, 0);
                        int g = parseIntClamped(greenInput.getText().toString(), 0, 255, 0);
                        int b = parseIntClamped(blueInput.getText().toString(), 0, 255, 0);
                        ColorModel color = new ColorModel();
                        color.setSrgbArgb(Color.rgb(r, g, b));
                        updateFields(color, null);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setView(elem);
        alertDialog.show();
    }

    /**
     * x and y are clamped to 0 to 1, blank or invalid becoming 0, and the luminance passed to
     * setXyY is fixed at 1 before all fields are rewritten.
     */
    protected void showCieDialog() {
        ViewGroup elem = (ViewGroup) View.inflate(fragment.getActivity(), R.layout.dialog_cie, null);
        final EditText xInput = (EditText) elem.findViewById(R.id.edittext_cie_x);
        final EditText yInput = (EditText) elem.findViewById(R.id.edittext_cie_y);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity()).setTitle(
                R.string.colorpicker_headline_CIE).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        float x = parseFloatClamped(xInput.getText().toString(), 0, 1, 0);
                        float y = parseFloatClamped(yInput.getText().toString(), 0, 1, 0);
                        ColorModel color = new ColorModel();
                        color.setXyY(x, y, 1);
                        updateFields(color, null);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setView(elem);
        alertDialog.show();
    }

    private void setViewSelected(View view, boolean selected) {
        view.setSelected(selected);
    }

    // any changes of color picker are forwarded here
    // to notify of color changes
    private final ColorPickerView.ColorPickerListener pickerListener = new ColorPickerView.ColorPickerListener() {

        // Runs for each picker color change, user or programmatic, and writes the color into the
        // selected user color before reporting.
        @Override
        public void onColorChanged( ColorModel color, boolean fromUser) {
            // Applied before the callback so getColorAt returns the new color for the selected
            // slot.
            controller.applyColorToSelected(color);
            if( callback != null) {
                // A selected id of -1 means no user color is selected; then nothing is reported
                // and only a verbose log is written.
                if (controller.getSelectedId() != -1)
                    callback.onColorChanged(controller.getColorAt(0), controller.getColorAt(1), controller.getColorAt(2),
                            controller.getColorAt(3), controller.getSelectedId(), controller.isRandomActive());
                else Log.v("color picker", "color isnt selected");
            }
            // A user change ends any grid selection, and while the hint is not done it restarts
            // the 2000 ms hint timer; removing first leaves only the latest change's timer
            // pending.
            if (fromUser) {
                clearFavouriteSelection();
                if (indexGrid.getCheckedItemPosition() != GridView.INVALID_POSITION) {
                    indexGrid.setItemChecked(GridView.INVALID_POSITION, true);
                }
                if(!HintTracker.isDone("close_colorpicker")) {
                    fragment.getView().removeCallbacks(hideRunnable);
                    fragment.getView().postDelayed(hideRunnable, 2000);
                }
            }
        }

        @Override
        public void onPressStart() {
            // Press start and end go straight to the callback, when one is set.
            if( callback != null)callback.onPickStart();
        }

        @Override
        public void onPressEnd() {
            if( callback != null)callback.onPickEnd();
        }

        @Override
        public void onLayoutChanged() {
            // Reports onEditingChanged once per pendingScroll request, passing the current hidden
            // and userChanged values.
            if (pendingScroll) {
                pendingScroll = false;
                if (callback != null) {
                    callback.onEditingChanged(hidden, userChanged);
                }
            }
        }
    };

    // event listener for picker controller (all user colors panel)
    private final UserColorsPanel.ColorPanelListener controllerListener = new UserColorsPanel.ColorPanelListener() {

        // Selecting a user color leaves the save page for favourites, hides the keyboard, opens
        // the panel while selectedPosition is -1 and loads the color into the picker; selecting
        // position 1 also marks the editor and close_colorpicker hints done.
        @Override
        public void onColorSelected( int position, ColorModel color) {
            if (pager.getCurrentItem() == PagePos.SAVE) {
                showPage(PagePos.FAVOURITES);
            }
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = fragment.getActivity().getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (selectedPosition == -1) {
                setPanelHidden(false);
            }
            colorPicker.setColor(color, true);

            if (position == 1) {
                HintTracker.markDone("editor");
                HintTracker.markDone("close_colorpicker");
            }
        }

        // Clearing the user color selection hides the keyboard and closes the panel.
        @Override
        public void onCleared() {
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = fragment.getActivity().getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            setPanelHidden(true);
        }

        @Override
        public void onRandomToggled( boolean forceshow, boolean userChanged) {
            // Force-show disables the user color buttons; the callback gets the forceshow value
            // and true, not the userChanged argument.
            controller.setColorsEnabled(!forceshow);
            if( callback != null)
                callback.onVisibilityChanged(forceshow, true);
        }
    };

    /**
     * Highlights the tapped tab and shows its page; the page listener then calls selectTab again,
     * which returns early for the same tab.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick( View v) {
            selectTab(v);

            int id = v.getId();
            if (id == R.id.button_color_picker_wheel) {
                showPage(PagePos.WHEEL);
            } else if (id == R.id.button_color_picker_favourites) {
                showPage(PagePos.FAVOURITES);
            } else if (id == R.id.button_indexcolor_show) {
                showPage(PagePos.INDEX);
            }
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Any page switch first hides the soft keyboard of whatever view has focus.
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = fragment.getActivity().getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            switch (position) {
                case PagePos.WHEEL:
                    selectTab(wheelTabButton);
                    sortButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    favouritesAddButton.setVisibility(View.VISIBLE);
                    favouritesSaveButton.setVisibility(View.INVISIBLE);
                    favouritesEditButton.setVisibility(View.INVISIBLE);
                    break;
                // Edit and delete appear only if a favourite is still checked from earlier.
                case PagePos.FAVOURITES:
                    selectTab(favouritesTabButton);
                    sortButton.setVisibility(View.INVISIBLE);
                    favouritesAddButton.setVisibility(View.VISIBLE);
                    favouritesSaveButton.setVisibility(View.INVISIBLE);
                    setEditButtonsVisible(favouritesGrid.getCheckedItemPosition() != GridView.INVALID_POSITION);
                    break;
                // The sort button belongs to the index page only; the edit button is hidden here.
                case PagePos.INDEX:
                    selectTab(indexTabButton);
                    favouritesEditButton.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    favouritesAddButton.setVisibility(View.VISIBLE);
                    favouritesSaveButton.setVisibility(View.INVISIBLE);
                    break;
                // The save page highlights no tab and reads the checked favourite's is_index and
                // name; with no favourite checked, the save button keeps its previous visibility.
                case PagePos.SAVE:
                    selectTab(null);
                    sortButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                    favouritesAddButton.setVisibility(View.INVISIBLE);
                    favouritesEditButton.setVisibility(View.INVISIBLE);
                    long[] items = favouritesGrid.getCheckedItemIds();
                    if (items.length != 0) {
                        long itemId = items[0];
                        Uri uri = Uri.parse(ColorContentProvider.CONTENT_URI + "/" + itemId);
                        String[] projection = {"is_index",
                                "name"};
                        Cursor cursor = fragment.getActivity().getContentResolver().query(uri, projection, null,
                                null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int is_index = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    "is_index"));
                            if (is_index == 1) { // disable "save" for index colors
                                favouritesSaveButton.setVisibility(View.INVISIBLE);
                            } else {
                                favouritesSaveButton.setVisibility(View.VISIBLE);
                            }

                            String name = cursor.getString(cursor.getColumnIndexOrThrow(
                                    "name"));
                            // The name field is filled with the stored name so saving keeps it
                            // unless edited.
                            nameField.setText(name);
                            cursor.close();
                        } else {
                            favouritesSaveButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Rewrites every field and bar from the picker's color, since the save page
                    // shows them.
                    updateFields(colorPicker.getColor(), null);
                    break;
            }

            // Only the wheel page scrolls; other pages lock scrolling and request a picker layout
            // whose onLayoutChanged reports onEditingChanged(hidden, true).
            if (position == PagePos.WHEEL) {
                scrollView.setScrollingEnabled(true);
            } else {
                scrollView.setScrollingEnabled(false);
                pendingScroll = true;
                userChanged = true;
                colorPicker.requestLayout();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Handles sort, add, edit, delete and save by view id; delete and save act on the first
     * checked favourite id and do nothing when none is checked.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick( View v) {
            int id = v.getId();
            if (id == R.id.button_favourites_sort) {
                // Flipping sortByHue and restarting loader 2 makes onCreateLoader rebuild the
                // index query with or without "hue ASC".
                sortByHue = !sortByHue;
                loaderManager.restartLoader(2, null, (ProgramEditorFragment) fragment);
            } else if (id == R.id.button_favourites_add) {
                // Stores the picker color as linear RGB with an empty name, hue truncated from HSV
                // (212.7 becomes 212) and index_num 0, then shows favourites and arms the scroll
                // to the new item.
                ColorModel color = colorPicker.getColor();
                int hue = (int) colorPicker.getHSVColor()[0];
                float[] value = color.getLinearRgb();
                ContentValues cv = new ContentValues();
                cv.put("color_r", value[0]);
                cv.put("color_g", value[1]);
                cv.put("color_b", value[2]);
                cv.put("name", "");
                cv.put("hue", hue);
                cv.put("index_num", 0);
                fragment.getActivity().getContentResolver().insert(ColorContentProvider.CONTENT_URI, cv);
                scrollToNewFavourite = true;
                showPage(PagePos.FAVOURITES);
            } else if (id == R.id.button_favourites_edit) {
                showPage(PagePos.SAVE);
            } else if (id == R.id.button_favourites_delete) {
                // Deletes the checked favourite by _id and hides edit and delete.
                long[] items = favouritesGrid.getCheckedItemIds();
                if (items.length != 0) {
                    long itemId = items[0];
                    fragment.getActivity().getContentResolver().delete(ColorContentProvider.CONTENT_URI,
                            "_id IS ?",
                            new String[]{"" + itemId});
                    favouritesEditButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            } else if (id == R.id.button_favourites_save) {
                // Overwrites the checked row's color and name, sets is_index to 0, then returns to
                // the favourites tab.
                long[] items = favouritesGrid.getCheckedItemIds();
                if (items.length != 0) {
                    long itemId = items[0];
                    ColorModel color = colorPicker.getColor();
                    String name = nameField.getText().toString();
                    float[] value = color.getLinearRgb();
                    ContentValues cv = new ContentValues();
                    cv.put("color_r", value[0]);
                    cv.put("color_g", value[1]);
                    cv.put("color_b", value[2]);
                    cv.put("name", name);
                    cv.put("is_index", 0);

                    Uri uri = Uri.parse(ColorContentProvider.CONTENT_URI + "/" + itemId);
                    fragment.getActivity().getContentResolver().update(uri, cv, null, null);

                    selectTab(favouritesTabButton);
                    showPage(PagePos.FAVOURITES);
                }
            }
        }
    };

    /**
     * Read only by onCreateLoader for loader 2; false gives an empty sort order string.
     */
    private boolean sortByHue = false;
    /**
     * Paints the swatch from the row's three channels through the shared workingColor, and shows
     * the favourite icon only for rows whose is_index is 0.
     */
    private final SimpleCursorAdapter.ViewBinder favouriteBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.favourite_color_background) {
                float R = cursor.getFloat(cursor.getColumnIndexOrThrow("color_r"));
                float G = cursor.getFloat(cursor.getColumnIndexOrThrow("color_g"));
                float B = cursor.getFloat(cursor.getColumnIndexOrThrow("color_b"));
                workingColor.setRgb(new float[]{R,G,B});
                view.setBackgroundColor(workingColor.getSrgbInt());
                return true;
            } else if (view.getId() == R.id.favourite_color_name) {
                TextView textView = (TextView) view;
                // The name TextView is bound twice per row, once for name and once for is_index,
                // so the column index decides which value is being set.
                if (columnIndex == cursor.getColumnIndex("is_index")) {
                    int isIndex = cursor.getInt(columnIndex);
                    Drawable[] drawables = textView.getCompoundDrawables();
                    // The drawable is changed only when it differs, so rebinding a recycled view
                    // does not reset it needlessly.
                    if (isIndex == 0) {
                        if (drawables[0] == null) {
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favorite, 0, 0, 0);
                        }
                    } else {
                        if (drawables[0] != null) {
                            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }
                } else {
                    textView.setText(cursor.getString(columnIndex));
                }
                return true;
            }
            // Returning false leaves any other view to SimpleCursorAdapter's default binding.
            return false;
        }
    };

    /**
     * Loader 1 selects rows whose is_index is not 1, loader 2 rows whose is_index is 1, optionally
     * ordered by hue; any other id returns the last loader built, or null if none was built.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "name", "color_r",
                "color_g", "color_b", "is_index",
                "hue", "index_num"};

        if (id == 1) {
            favouritesLoader = new CursorLoader(
                    fragment.getActivity(), ColorContentProvider.CONTENT_URI, projection,
                    "is_index IS NOT ?", new String[]{"1"},
                    null);
        } else if (id == 2) {
            String order = sortByHue ? "hue ASC" : "";
            favouritesLoader = new CursorLoader(
                    fragment.getActivity(), ColorContentProvider.CONTENT_URI, projection,
                    "is_index IS ?", new String[]{"1"},
                    order);
        }

        return favouritesLoader;
    }

    /**
     * Swaps the new cursor into the adapter for the loader's id; the favourites grid gets
     * background color 0 when empty and gray otherwise.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (loader.getId() == 1) {
            if (favouritesAdapter != null && c != null) {
                favouritesAdapter.swapCursor(c);
                if (c.getCount() == 0) {
                    favouritesGrid.setBackgroundColor(0);
                } else {
                    favouritesGrid.setBackgroundColor(fragment.getResources().getColor(R.color.gray));
                }

                // Posted so the grid lays out the new cursor first; the last position is taken as
                // the newly added favourite, checked, and scrolled to from the top.
                if (scrollToNewFavourite) {
                    scrollToNewFavourite = false;
                    fragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            final int position = favouritesGrid.getCount() - 1;
                            favouritesGrid.setItemChecked(position, true);
                            setEditButtonsVisible(true);
                            favouritesGrid.setSelection(0);
                            favouritesGrid.smoothScrollToPositionFromTop(position, 0);
                        }
                    });
                }
            } else {
                Log.v(TAG, "OnLoadFinished: mAdapter is null");
            }
        } else if (loader.getId() == 2) {
            if (indexAdapter != null && c != null) {
                indexAdapter.swapCursor(c);
            } else {
                Log.v(TAG, "OnLoadFinished: mAdapter is null");
            }
        }
    }

    /**
     * Drops the adapters' cursors when a loader is reset so no closed cursor stays bound.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 1) {
            if (favouritesAdapter != null) {
                favouritesAdapter.swapCursor(null);
            } else {
                Log.v(TAG, "OnLoadFinished: mAdapter is null");
            }
        } else if (loader.getId() == 2) {
            if (indexAdapter != null) {
                indexAdapter.swapCursor(null);
            } else {
                Log.v(TAG, "OnLoadFinished: mAdapter is null");
            }
        }
    }

    /* Public methods in use for interface consumers */
    public interface ColorPickerCallback {
        /**
         * Called when a press on the picker begins.
         */
        void onPickStart();
        /**
         * Receives the four user colors in slot order 0 to 3, the selected color id and whether
         * random mode is active.
         */
        void onColorChanged(ColorModel main, ColorModel seqLeft, ColorModel seqMiddle,
                            ColorModel seqRight, int colorId, boolean isRandomMode);
        /**
         * closed carries the hidden flag and userModified carries userChanged at the time of the
         * layout pass.
         */
        void onEditingChanged(boolean closed, boolean userModified);
        void onPickEnd();
        /**
         * Sent from onRandomToggled with closed set to the force-show flag and userModified set to
         * true.
         */
        void onVisibilityChanged(boolean closed, boolean userModified);
    }

    /**
     * Left empty; page changes are handled by pageChangeListener instead.
     */
    @Override
    public void onPageSelected(int position) {}

    public UserColorsPanel getController() {
        return controller;
    }

    public ColorPickerView getColorPicker() {
        return colorPicker;
    }

    /**
     * Closes the panel through setPanelHidden, which also resets the scroll position and cancels a
     * pending hint.
     */
    public void hidePanel(boolean disablePanels) {
        setPanelHidden(true);
    }

    /**
     * Returns true when the panel is open and the press is consumed: from the save page it goes
     * back to favourites, otherwise it clears the user color selection and then returns to the
     * wheel tab.
     */
    public boolean handleBackPress() {
        boolean outcome = false;
        if (!hidden) {
            outcome = true;
            if (pager.getCurrentItem() == PagePos.SAVE) {
                selectTab(favouritesTabButton);
                showPage(PagePos.FAVOURITES);
            } else {
                controller.clearSelection();
                // Posted, so the tab switch runs on a later main-thread pass, after clearSelection
                // has returned.
                fragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(wheelTabButton);
                        showPage(PagePos.WHEEL);
                    }
                });
            }
        }
        return outcome;
    }

    /**
     * Unlike showPage, this sets the page directly, highlighting the wheel tab first.
     */
    public void showWheelTab() {
        selectTab(wheelTabButton);
        pager.setCurrentItem(PagePos.WHEEL, true);
    }
}
