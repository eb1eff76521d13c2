package com.pelnevik.app.library.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.IdSelectionSender;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.config.Config;
import com.splunk.mint.Mint;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Fragment that shows different views of the lights according to the current status of the
 * connection.
 */
public class LightsFragment extends Fragment {

    public static final String TAG = "LightsFragment";
    public static final int MODE_LIST = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_ASTERABOX = 2;
    public static final int MODE_FILTER = 3;
    public static final int MODE_HIDDEN = 255;

    public static final int STATE_LIST = 0;
    public static final int STATE_EDIT = 1;
    public static final int STATE_ASTERABOX = 2;

    public static final boolean DEBUG = Config.DEBUG;

    private CloseListener closeListener = null;
    private SelectionListener selectionListener = null;

    /**
     * A callback called when user accepts the form.
     */
    public interface CloseListener {

        public abstract void onClose();

    }

    /**
     * A callback called when user selects light.
     */
    public interface SelectionListener {

        public abstract void onSelected(long lightId);

    }

    /*
     * Menu items
     */
    private MenuItem acceptItem;
    private MenuItem editItem;
    private MenuItem refreshItem;
    private MenuItem filterItem;

    /*
     * Action Bar
     */
    RelativeLayout actionBar = null;
    ImageButton showAsListButton = null;
    ImageButton editButton = null;
    ImageButton refreshButton = null;
    ImageButton filterButton = null;
    TextView titleText = null;

    /*
     * State
     */
    boolean embedded = false;
    long selectedId = -1;
    int selectedIndex = -1;
    private int currentMode = MODE_HIDDEN;
    private Fragment currentFragment = null;
    private int launchMode = 0;
    private boolean singleEdit = false;
    private boolean noAsterabox = false;
    private boolean selectOnly = false;
    private SelectionQuery pendingState = null;

    /** Filter fragment. */
    LightsFilterFragment filterFragment = null;
    private final String filterTag = "lights_filter_fragment";

    /** Asterabox fragment. */
    LightsAsteraBoxFragment asteraboxFragment = null;
    private final String asteraboxTag = "asterabox_fragment";

    /** Node list fragment. */
    LightsListFragment listFragment = null;
    private final String listTag = "list_fragment";

    /** Node edit fragment. */
    LightsEditFragment editFragment = null;
    private final String editTag = "edit_fragment";

    /**
     * Default constructor.
     */
    public LightsFragment() {
        super();
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Constructs an instance.
     */
    public static LightsFragment newInstance(int launchMode) {
        LightsFragment fragment = new LightsFragment();

        Bundle args = new Bundle();
        args.putInt("mode", launchMode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears a private Fragment field by reflection, failures are ignored
        try {
            // Sets mChildFragmentManager on every instance to null after super.onDetach() runs.
            // Only a missing field or a denied access is swallowed, and then the field keeps its
            // value. Any other exception still propagates.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (final NoSuchFieldException | IllegalAccessException e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_node_list, container, false);
        // newInstance stores the launch mode under "mode". MODE_LIST (0) leaves all four flags
        // false and shows every page.
        launchMode = getArguments().getInt("mode");

        // Edit launch mode restricts the fragment to a single list used only for picking. Filter,
        // Asterabox and edit pages are never created.
        if (launchMode == MODE_EDIT) {
            embedded = true;
            singleEdit = true;
            noAsterabox = true;
            selectOnly = true;
        }

        if (launchMode == MODE_ASTERABOX) {
            embedded = true;
            noAsterabox = true;
            selectOnly = true;
        }

        // Only the non-embedded form calls setHasOptionsMenu(true). onCreateOptionsMenu and
        // onPrepareOptionsMenu also touch the menu only when not embedded, so embedded hosts keep
        // their own menu.
        if (! embedded) {
            setHasOptionsMenu(true);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        actionBar = (RelativeLayout) getView().findViewById(R.id.node_list_actionbar);

        // The embedded action bar is shown only for MODE_ASTERABOX. Edit launch mode hides it, and
        // the non-embedded form uses the options menu instead.
        if (embedded && launchMode != MODE_EDIT) {
            actionBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.setVisibility(View.GONE);
        }

        titleText = (TextView) getView().findViewById(R.id.node_text);

        showAsListButton = (ImageButton) getView().findViewById(R.id.node_show_as_list);
        showAsListButton.setOnClickListener(clickListener);

        editButton = (ImageButton) getView().findViewById(R.id.node_edit);
        editButton.setOnClickListener(clickListener);

        filterButton = (ImageButton) getView().findViewById(R.id.node_filter);
        filterButton.setOnClickListener(clickListener);

        refreshButton = (ImageButton) getView().findViewById(R.id.node_refresh);
        refreshButton.setOnClickListener(clickListener);

        // Create all fragments we may need
        getFragment(MODE_LIST);
        // Which children exist follows the launch flags. Code that reaches filterFragment,
        // asteraboxFragment or editFragment must allow them to be null.
        if (! singleEdit) {
            getFragment(MODE_FILTER);
        }
        if (! noAsterabox) {
            getFragment(MODE_ASTERABOX);
        }
        if (! selectOnly) {
            getFragment(MODE_EDIT);
        }

        // Must come after the getFragment calls, because detachFragments skips any child field
        // that is still null.
        detachFragments();

        // By default show the node list
        switchFragment(STATE_LIST, true, false);

        // The list is always switched to first. Unless TalkbackPlusHelper reports true or the
        // launch mode excludes it, the Asterabox page is then shown on top of it, so currentMode
        // ends as MODE_ASTERABOX.
        if (! TalkbackPlusHelper.isTalkbackPlus() && ! noAsterabox) {
            switchFragment(STATE_ASTERABOX, true, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (! embedded) {
            inflater.inflate(R.menu.m_node_list_fragment, menu);

            acceptItem = menu.findItem(R.id.menu_node_list_accept);
            filterItem = menu.findItem(R.id.menu_node_list_filter);
            editItem = menu.findItem(R.id.menu_node_list_edit);
            refreshItem = menu.findItem(R.id.menu_node_list_refresh);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (! embedded) {
            refreshMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update children from the current service state
        refreshFromService();

        // Reapply user visible hint to the current child fragment
        if (userVisible && currentFragment != null) {
            // Children may have been switched while this fragment was paused, so the stored hint
            // is pushed again.
            currentFragment.setUserVisibleHint(userVisible);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Sets the mode of the menu and updates the menu.
     */
    private void refreshMenu() {

        // filterButton is set in onActivityCreated(), and the list callbacks can call this method
        // before that.
        if (filterButton == null) {
            // Action bar not initialized yet
            return;
        }

        // Update menu items based on current view and number of lights in the list
        String lightsText = "";
        switch (currentMode) {
            case MODE_LIST:
                // The menu items are null in the embedded form. They are assigned together, so
                // checking acceptItem covers the others.
                if (acceptItem != null) {
                    acceptItem.setVisible(false);
                    filterItem.setVisible(true);
                    refreshItem.setVisible(true);
                }

                showAsListButton.setVisibility(View.GONE);
                if (singleEdit) {
                    filterButton.setVisibility(View.GONE);
                } else {
                    filterButton.setVisibility(View.VISIBLE);
                }
                refreshButton.setVisibility(View.VISIBLE);

                // The title shows, for example, "3 " followed by the lights_selected string when
                // three lights are checked. It is empty when nothing is checked or on other pages.
                if (listFragment.hasSelection()) {
                    lightsText = listFragment.getSelectedCount() + " " + getResources()
                            .getString(R.string.lights_selected);
                }

                // Editing from the list is offered only with a selection and outside select-only
                // modes.
                if (listFragment.hasSelection() && (! selectOnly)) {
                    editButton.setVisibility(View.VISIBLE);
                    if (editItem != null) {
                        editItem.setVisible(true);
                    }
                } else {
                    editButton.setVisibility(View.GONE);
                    if (editItem != null) {
                        editItem.setVisible(false);
                    }
                }
                break;
            case MODE_EDIT:
                if (acceptItem != null) {
                    acceptItem.setVisible(false);
                    filterItem.setVisible(false);
                    refreshItem.setVisible(false);
                    editItem.setVisible(false);
                }

                showAsListButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                break;
            case MODE_ASTERABOX:
                if (acceptItem != null) {
                    acceptItem.setVisible(false);
                    filterItem.setVisible(false);
                    refreshItem.setVisible(false);
                    editItem.setVisible(false);
                }

                showAsListButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                break;
            case MODE_FILTER:
                if (acceptItem != null) {
                    acceptItem.setVisible(false);
                    filterItem.setVisible(false);
                    refreshItem.setVisible(false);
                    editItem.setVisible(false);
                }

                showAsListButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                break;
        }

        titleText.setText(lightsText);
    }

    /**
     * Returns fragment for current position.
     */
    private Fragment getFragment(int mode) {

        if (DEBUG) {
            Log.w(TAG, "creating fragment " + mode);
        }

        switch (mode) {
            case MODE_LIST:
                if (listFragment == null) {
                    // A child kept by the fragment manager across recreation is reused by tag, so
                    // a second instance is not added.
                    listFragment = (LightsListFragment) getChildFragmentManager().findFragmentByTag(listTag);
                    if (listFragment == null) {
                        if (DEBUG) {
                            Log.i(TAG, "Recreate ListFragment");
                        }

                        listFragment = LightsListFragment.newInstance();
                    }
                }

                listFragment.setListener(listListener);
                listFragment.setMode(launchMode);

                // Apply pending state if any
                if (pendingState != null) {

                    listFragment.setFilter(pendingState, false);

                    pendingState = null;
                }

                return listFragment;
            case MODE_EDIT:
                if (editFragment == null) {
                    editFragment = (LightsEditFragment) getChildFragmentManager().findFragmentByTag(editTag);
                    if (editFragment == null) {
                        if (DEBUG && DEBUG) {
                            Log.i(TAG, "Recreate EditFragment");
                        }

                        editFragment = LightsEditFragment.newInstance();
                    }
                }

                editFragment.setListener(editListener);

                return editFragment;
            case MODE_ASTERABOX:
                if (asteraboxFragment == null) {
                    asteraboxFragment = (LightsAsteraBoxFragment) getChildFragmentManager().findFragmentByTag(asteraboxTag);
                    if (asteraboxFragment == null) {
                        if (DEBUG) {
                            Log.i(TAG, "Recreate AsteraboxFragment");
                        }

                        asteraboxFragment = LightsAsteraBoxFragment.newInstance();
                    }
                }

                asteraboxFragment.setResetListener(asteraboxListener);

                return asteraboxFragment;
            case MODE_FILTER:
                if (filterFragment == null) {
                    filterFragment = (LightsFilterFragment) getChildFragmentManager().findFragmentByTag(filterTag);
                    if (filterFragment == null) {
                        if (DEBUG) {
                            Log.i(TAG, "Recreate FilterFragment");
                        }

                        filterFragment = LightsFilterFragment.newInstance();

                        // Only a newly created filter page is seeded from the list's filter. A
                        // reused one keeps its own value until syncFragmentState sets the query.
                        if (listFragment != null) {
                            filterFragment.setFilter(listFragment.getFilter());
                        }
                    }
                }

                // The filter page shares the Asterabox reset listener, so its reset returns to the
                // list and marks the list as opened.
                filterFragment.setListener(asteraboxListener);

                return filterFragment;
            default:
                return null;
        }
    }

    /**
     * Whether the fragment is currently visible to the user.
     */
    boolean userVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        userVisible = isVisibleToUser;

        // Copy visibility status to children fragments.
        if (DEBUG) {
            Log.d(TAG, "Set user visible hint = " + isVisibleToUser);
        }
        if (currentFragment != null) {
            currentFragment.setUserVisibleHint(isVisibleToUser);
        }

        // Becoming visible reloads from the service. Becoming hidden flushes pending identify ids.
        if (isVisibleToUser) {
            refreshFromService();
        } else {
            IdSelectionSender.flushAll();
        }
    }

    /**
     * Detach all fragments.
     */
    private void detachFragments() {

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (asteraboxFragment != null) {
            transaction.remove(asteraboxFragment);
        }

        if (filterFragment != null) {
            transaction.remove(filterFragment);
        }

        if (editFragment != null) {
            transaction.remove(editFragment);
        }

        if (listFragment != null) {
            transaction.remove(listFragment);
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the child fragment for the given state and hides the previous one.
     */
    private void switchFragment(int state, boolean commit, boolean animated) {

        // Returns before any state change when isAdded() is false. currentMode, currentFragment and
        // the menu stay as they were.
        if (! isAdded()) {
            return;
        }

        // Hide soft keyboard from the screen
        final InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Check if no view has focus:
        final View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getChildFragmentManager().executePendingTransactions();

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment toShow = null;

        String tag = "";

        if (DEBUG) {
            Log.w(TAG, "changing fragment to " + state);
        }

        // Determine what type of transition we need to use to switch
        switch (state) {
            case STATE_LIST:
                if (animated) {
                    if (currentMode == MODE_FILTER) {
                        transaction
                                .setCustomAnimations(R.anim.stay, R.anim.slide_out_to_top);
                    } else {
                        transaction
                                .setCustomAnimations(R.anim.stay, R.anim.slide_out_to_right);
                    }
                }

                toShow = listFragment;
                tag = listTag;

                break;
            case STATE_EDIT:
                if (animated) {
                    transaction
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay);
                }

                // Set edit fragment
                toShow = editFragment;
                tag = editTag;
                break;
            case STATE_ASTERABOX:
                if (animated) {
                    transaction
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.stay);
                }

                toShow = asteraboxFragment;
                tag = asteraboxTag;
                break;
            // There is no STATE_FILTER, so MODE_FILTER (3) is used as the state here and by every
            // caller. This works only because STATE_LIST, STATE_EDIT and STATE_ASTERABOX have the
            // same values (0, 1, 2) as the matching MODE_ constants.
            case MODE_FILTER:
                if (animated) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.stay);
                }

                toShow = filterFragment;
                tag = filterTag;
                break;
        }

        if (toShow == null) {
            // Runs when the field for this state was never created, for example the edit fragment
            // when selectOnly is set. getFragment receives a state here, which again relies on
            // states and modes sharing values.
            toShow = getFragment(state);
        }

        if (toShow != null) {

            // A fragment that is already added is only shown. Otherwise it is added with its tag,
            // and getFragment later finds it again by that tag.
            if (toShow.isAdded()) {

                transaction.show(toShow);

                if (DEBUG) {
                    Log.w(TAG, "show fragment " + tag);
                }

            } else {

                // Add the fragment to the container
                transaction.add(R.id.fragment_container, toShow, tag);

                if (DEBUG) {
                    Log.w(TAG, "add fragment " + tag);
                }
            }

            toShow.setUserVisibleHint(getUserVisibleHint());

            toShow.setMenuVisibility(true);

            // Hides the previous child only when it differs from the new one. Switching to the
            // page already shown therefore hides nothing.
            if (currentFragment != null && currentFragment != toShow) {

                // Hide the previous fragment
                transaction.hide(currentFragment);

                currentFragment.setUserVisibleHint(false);

                if (DEBUG) {
                    Log.w(TAG, "hide fragment " + currentFragment);
                }
            }

        }

        if (commit) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }

        // Change application state
        if (toShow == null) {
            return;
        }

        // Copy filter state to list fragment
        if (currentMode == MODE_FILTER && listFragment != null && filterFragment != null) {
            listFragment.setFilter(filterFragment.getFilter());
        }

        currentFragment = toShow;
        // Storing a state as a mode depends on the STATE_ and MODE_ values being equal. If any of
        // them is renumbered, refreshMenu and syncFragmentState will pick the wrong branch.
        currentMode = state;

        refreshMenu();

        // Perform state-specific operations
        syncFragmentState();
    }

    /**
     * @return true if user already opened light list.
     */
    private boolean isListOpened() {
        return MyApplication.instance.getSharedPref().getBoolean("lights_list_opened", false);
    }

    /**
     * Saves information that user opened light list to shared preferences.
     */
    private void saveListOpened(boolean value) {
        // Writes only when the stored flag differs, which avoids an apply() on every switch.
        if (MyApplication.instance.getSharedPref().getBoolean("lights_list_opened", false)
                != value) {

            final SharedPreferences.Editor editor = MyApplication.instance.getSharedPref().edit();

            editor.putBoolean("lights_list_opened", value);

            editor.apply();
        }
    }

    /**
     * Syncs states of all children fragments.
     */
    private void syncFragmentState() {

        switch (currentMode) {
            case MODE_LIST:
                listFragment.refreshAsteraboxRow();
                break;
            case MODE_EDIT:
                // -1 comes from clearSelection (the edit button or the menu edit item) and means
                // multi edit over all checked ids. Any other value comes from a single clicked or
                // moved-to item.
                if (selectedId == -1) {
                    editFragment.setSelectedLightsWithSort(listFragment.getSelectedIds(),
                            listFragment.getFilter());
                } else {
                    editFragment.setSelectedLight(selectedId, listFragment.isSelected(selectedId));
                }
                break;
            case MODE_FILTER:
                filterFragment.setFilter(new SelectionQuery(listFragment
                        .getFilter()));
                break;
        }
    }

    /**
     * Moves selection in the list of selected lights. See
     * {@link LightsEditFragment.LightsEditListener} callback for details.
     *
     * @param lightId the id of the previous/next light
     * @param next if true, move to the next light, otherwise to the previous light
     */
    private void moveSelection(long lightId, boolean next) {

        // Cache selected light information
        selectedConnected = IdSelectionSender.containsId(lightId);
        selectedLight = lightId;

        // Move to the neighbouring position in the list
        int newIndex = selectedIndex + ((next) ? 1 : -1);

        // Stay on the first element of the list
        if (newIndex < 0) {
            newIndex = 0;
        }

        listFragment.requestSelectPosition(newIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_node_list_accept) {
            // Return to the node list
            switchFragment(STATE_LIST, false, true);

            return true;
        } else if (id == R.id.menu_node_list_edit) {
            // Show multi edit fragment
            clearSelection();
            switchFragment(STATE_EDIT, false, true);

            Mint.logEvent("MultiEdit");

            return true;
        } else if (id == R.id.menu_node_list_filter) {
            switchFragment(MODE_FILTER, false, true);

            Mint.logEvent("Filter");

            return true;
        } else if (id == R.id.menu_node_list_refresh) {
            refreshLights();

            Mint.logEvent("Refresh");

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Performs the operation of lights refresh.
     */
    private void refreshLights() {
        // The list and edit pages trigger the same refresh. Other pages ignore it.
        if (currentMode == MODE_LIST) {
            final CoreService svc = MyApplication.instance.getCoreService();
            if (svc != null) {
                svc.refreshNodes(0);
            }
        } else if (currentMode == MODE_EDIT) {
            final CoreService svc = MyApplication.instance.getCoreService();
            if (svc != null) {
                svc.refreshNodes(0);
            }
        }
    }

    /**
     * Callbacks from the list fragment.
     */
    private final LightsListFragment.LightsListListener listListener =
            new LightsListFragment.LightsListListener() {

        @Override
        public void onSelectionChanged() {
            refreshMenu();
        }

        @Override
        public void onLightClicked(long light, int index) {

            // In select-only mode just report the selected light
            if (selectOnly) {
                if (selectionListener != null) {
                    selectionListener.onSelected(light);
                }

                return;
            }

            // Show edit node fragments and ensure that it is selected in the list
            setSelected(light, index);
            switchFragment(STATE_EDIT, false, true);
        }

        @Override
        public void onAsteraboxClicked() {
            // Show Asterabox fragment but do not change currently selected node
            switchFragment(STATE_ASTERABOX, false, true);

            // Mark the light list as closed
            saveListOpened(false);
        }

        @Override
        public void onAddClicked() {

            if (closeListener != null) {
                closeListener.onClose();
            }

        }

        @Override
        public void onLightSelected(long lightId, int position) {

             // Replace the previously identified light with the selected one and open the
             // edit form.
             if (lightId != -1) {
                 // Moves the identify state from the light cached by moveSelection to the new one.
                 // An id of -1 instead switches identify off for the cached light.
                 if (selectedConnected) {
                     IdSelectionSender.replaceId(selectedLight, lightId);
                 }

                 // Open edit fragment
                 setSelected(lightId, position);
                 switchFragment(STATE_EDIT, false, true);
             } else {
                 if (selectedConnected) {
                     IdSelectionSender.toggleId(selectedLight, false);
                 }
             }
        }

    };

    boolean selectedConnected = false;
    long selectedLight = 0;

    /**
     * Called when the Asterabox or filter page asks to return to the list.
     */
    private final LightsAsteraBoxFragment.ResetListener asteraboxListener =
            new LightsAsteraBoxFragment.ResetListener() {

        @Override
        public void onReset() {
            saveListOpened(true);

            switchFragment(STATE_LIST, false, true);
        }

    };

    /**
     * Callbacks from the edit fragment.
     */
    private final LightsEditFragment.LightsEditListener editListener =
            new LightsEditFragment.LightsEditListener() {

        @Override
        public void onBack() {
            switchFragment(STATE_LIST, false, true);
        }

        @Override
        public void onLightChecked(long lightId, boolean checked) {

            // Update selection set
            listFragment.setSelected(lightId, checked);
        }

        @Override
        public void onNext(long currentId) {
            moveSelection(currentId, true);
        }

        @Override
        public void onPrevious(long currentId) {
            moveSelection(currentId, false);
        }

        @Override
        public void onIdentify(ArrayList<Long> lightId, boolean b) {
            // Send identification/deidentification messages
            IdSelectionSender.setIds(lightId, b);
        }

    };

    /**
     * Handles clicks on the action bar buttons.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final int id = view.getId();

            if (id == R.id.node_show_as_list) {
                switchFragment(STATE_LIST, false, true);
                saveListOpened(true);
            } else if (id == R.id.node_edit) {
                clearSelection();
                switchFragment(STATE_EDIT, false, true);
            } else if (id == R.id.node_filter) {
                switchFragment(MODE_FILTER, false, true);
            } else if (id == R.id.node_refresh) {
                refreshLights();
            }
        }

    };

    private void setSelected(long light, int index) {
        this.selectedId = light;
        this.selectedIndex = index;
    }

    /**
     * Clears the selected light.
     */
    private void clearSelection() {
        selectedId = -1;
        selectedIndex = -1;
    }

    public boolean handleBack() {

        CoreService svc = MyApplication.instance.getCoreService();
        if (svc == null) {
            return false;
        }

        final ConnectionStatus status = svc.getDeviceState();

        // On the Asterabox page, back returns to the list only with TalkbackPlusHelper true and a
        // connected device. Returning false lets the host handle back, which is also the result
        // when no service exists.
        if (currentMode == MODE_ASTERABOX && TalkbackPlusHelper.isTalkbackPlus()
                && status.isConnected()) {

            switchFragment(STATE_LIST, false, true);

            saveListOpened(true);

            return true;
        } else if (currentMode == MODE_EDIT) {
            switchFragment(STATE_LIST, false, true);

            return true;
        } else if (currentMode == MODE_FILTER) {
            switchFragment(STATE_LIST, false, true);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Called manually to update state of external fragment.
     */
    public void refreshFromService() {

        // Ignore if the fragment is not added
        if (! isAdded()) {
            return;
        }

        CoreService svc = MyApplication.instance.getCoreService();
        if (svc == null) {
            return;
        }

        onStatusChanged(svc.getDeviceState());
    }

    /**
     * Called when the connection status changes.
     */
    public void onStatusChanged(ConnectionStatus status) {

        // Ignore if the fragment is not added
        if (! isAdded()) {
            return;
        }

        // Always refresh children fragments to ensure that if they are used they have correct data
        if (asteraboxFragment != null) {
            asteraboxFragment.updateConnectionState(status);
        }

        if (listFragment != null) {
            listFragment.onConnectionChanged(status);
        }

        // If we are disconnected then switch to Asterabox mode
        if (! status.isConnected() && ! noAsterabox) {
            // When disconnected, the Asterabox page replaces whatever is shown, unless the launch
            // mode excludes it. This switch commits with the first flag set, unlike the
            // user-driven switches.
            switchFragment(STATE_ASTERABOX, true, getUserVisibleHint());
        } else if (isListOpened() && TalkbackPlusHelper.isTalkbackPlus()
                && (currentFragment == null || currentFragment == asteraboxFragment)) {

            // Switch to the list fragment
            switchFragment(STATE_LIST, true, getUserVisibleHint());

        }
    }

    /**
     * @return currently selected lights or {@code null} if the list fragment does not exist
     */
    public ArrayList<Long> getSelectedIds() {
        // Returns null before onActivityCreated() has created the list, for example when called
        // right after newInstance.
        if (listFragment != null) {
            return listFragment.getSelectedIds();
        } else {
            return null;
        }
    }

    /**
     * Applies the query to the list, or keeps it until the list fragment is created.
     *
     * @param value the new filter setting
     * @param onlySelected passed on to the list fragment
     */
    public void setPendingState(SelectionQuery value, boolean onlySelected) {
        // When deferred, only the query is kept. onlySelected is lost and later applied as false.
        if (listFragment != null) {
            listFragment.setFilter(value, onlySelected);
        } else {
            pendingState = value;
        }
    }

    /**
     * Reloads the lights list.
     */
    public void refreshList() {
        if (listFragment != null) {
            listFragment.reload();
        }
    }

}
