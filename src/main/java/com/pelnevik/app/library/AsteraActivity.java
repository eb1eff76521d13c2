package com.pelnevik.app.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.connection.ConnectionFragment;
import com.pelnevik.app.library.editor.ProgramEditorFragment;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.programs.ProgramLauncherFragment;
import com.pelnevik.app.library.target.TargetsFragment;
import com.pelnevik.widget.NonSwipeableViewPager;
import com.pelnevik.widget.SimpleTabButton;

/**
 * The main screen: a pager of tabs, the program launcher and the program editor, chosen with the
 * tab buttons above it. The fragments find their listeners in the public fields below; these are
 * joined to the core service, so a program started on the launcher is sent to the box and opens in
 * the editor, and the editor's changes are sent as they are made.
 */
public class AsteraActivity extends BaseActivity {

    /** The tabs in pager order, each with its button in activity_main */
    private static final Class<?>[] TAB_FRAGMENTS = { ProgramLauncherFragment.class, ProgramEditorFragment.class, TargetsFragment.class, ConnectionFragment.class };
    /**
     * Index i of TAB_BUTTONS must be the button of TAB_FRAGMENTS[i]. selectTab uses one index for
     * both the pager page and the checked button, and onBackPressed reads the page's class from
     * TAB_FRAGMENTS.
     */
    private static final int[] TAB_BUTTONS = { R.id.tab_programs, R.id.tab_editor, R.id.tab_targets, R.id.tab_lights };

    /** Hint anchor of the launcher's "use the editor" hint: the editor tab */
    public View topView = null;

    /** Hint anchor of the launcher's "connect the box" hint: the lights tab */
    public View bottomView = null;

    private NonSwipeableViewPager pager;
    /**
     * These are set in onAttachFragment, so each is null until its fragment has attached; every
     * use checks for null.
     */
    private ProgramEditorFragment editorFragment = null;
    private TargetsFragment targetsFragment = null;
    private ConnectionFragment connectionFragment = null;

    // The fragments read these fields as they attach, so they are set at construction.

    public final ProgramLauncherFragment.ProgramLauncherListener launcherListener = new ProgramLauncherFragment.ProgramLauncherListener() {
        @Override
        public void onProgramSelected(Program program) {
            openInEditor(program);
        }

        @Override
        public void onProgramSpeed(Program program, int value) {
            // -1 cancels a pending return, 0 returns to the program before the flash now, more
            // returns later
            CoreService service = getCoreService();
            // Here and in the other listeners, a request made while no service is bound is
            // dropped, not kept for later.
            if (service != null) {
                service.scheduleProgram(program, value);
            }
        }

        @Override
        public void onProgramAction(Program program, boolean fromTap) {
            // A tapped program becomes the lights' program; a flash held on its tile is only
            // sent, so the lights can return to the program they had.
            CoreService service = getCoreService();
            if (service != null) {
                service.sendProgram(program, false, !fromTap);
            }
            if (fromTap) {
                openInEditor(program);
            }
        }

        @Override
        public void onPageChanged(int page) {
        }

        @Override
        public void onCommand(CommandMessage message) {
            CoreService service = getCoreService();
            if (service != null) {
                service.enqueue(message, false);
            }
        }
    };

    public final ProgramEditorFragment.ProgramChangeListener programChangeListener = new ProgramEditorFragment.ProgramChangeListener() {
        @Override
        public void onProgramChanged(Program program, boolean applyNow) {
            CoreService service = getCoreService();
            if (service != null) {
                service.sendProgram(program, false, !applyNow);
            }
        }

        @Override
        public void requestSync(Program program, int position) {
        }

        @Override
        public void onProgramSaved(Program program, boolean notify) {
        }
    };

    public final TargetsFragment.OnPageChangedListener pageChangedListener = new TargetsFragment.OnPageChangedListener() {
        @Override
        public void onPageChanged(int page) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_main);

        pager = (NonSwipeableViewPager) findViewById(R.id.main_pager);
        // All tabs stay alive, so the launcher can hand programs to the editor at any time.
        pager.setOffscreenPageLimit(TAB_FRAGMENTS.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The adapter only calls this for a page the fragment manager does not hold yet.
                // After a recreation the restored fragments are reused and reach the fields above
                // through onAttachFragment, not through here.
                return Fragment.instantiate(AsteraActivity.this, TAB_FRAGMENTS[position].getName());
            }

            @Override
            public int getCount() {
                return TAB_FRAGMENTS.length;
            }
        });

        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        topView = findViewById(R.id.tab_editor);
        bottomView = findViewById(R.id.tab_lights);
        // Brings the button checks in line with the page shown; on a new pager that is page 0, the
        // launcher.
        selectTab(pager.getCurrentItem());
    }

    /**
     * This runs for every fragment attached to this activity, restored ones too. The launcher is
     * not kept because nothing here calls into it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ProgramEditorFragment) {
            editorFragment = (ProgramEditorFragment) fragment;
        }
        if (fragment instanceof TargetsFragment) {
            targetsFragment = (TargetsFragment) fragment;
        }
        if (fragment instanceof ConnectionFragment) {
            connectionFragment = (ConnectionFragment) fragment;
        }
    }

    // The targets tab follows the checked targets
    @Override
    protected void targetChanged(TargetsObserver target) {
        if (targetsFragment != null) {
            targetsFragment.onSelectionChanged(target);
        }
    }

    // The lights tab follows the link to the box
    @Override
    protected void coreConnected(ConnectionStatus d) {
        // A new connection is handled like any other status change.
        coreStatusChanged(d);
    }

    @Override
    protected void coreStatusChanged(ConnectionStatus d) {
        if (connectionFragment != null) {
            connectionFragment.onBluetoothUpdate(d);
        }
    }

    private void selectTab(int tab) {
        // With false the page switches at once, without scrolling through the tabs in between.
        pager.setCurrentItem(tab, false);
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            ((SimpleTabButton) findViewById(TAB_BUTTONS[i])).setChecked(i == tab);
        }
    }

    private void openInEditor(Program program) {
        // A program chosen while the editor is not added is not opened, and nothing keeps it for
        // later.
        if (editorFragment != null && editorFragment.isAdded()) {
            editorFragment.setProgram(program, false);
        }
    }

    /**
     * Back goes to the current tab's fragment first; the screen closes only when that fragment
     * does not use it.
     */
    @Override
    public void onBackPressed() {
        // The editor takes Back to close its colour picker first
        if (editorFragment != null && TAB_FRAGMENTS[pager.getCurrentItem()] == ProgramEditorFragment.class
                && editorFragment.handleBack()) {
            return;
        }
        // The lights tab takes Back to return from its pages to the list
        if (connectionFragment != null && TAB_FRAGMENTS[pager.getCurrentItem()] == ConnectionFragment.class
                && connectionFragment.isNodeListActive()) {
            return;
        }
        super.onBackPressed();
    }

    // The main screen is the root: its home button does not close it
    @Override
    protected void onHomeButton(boolean longClick) {
    }
}
