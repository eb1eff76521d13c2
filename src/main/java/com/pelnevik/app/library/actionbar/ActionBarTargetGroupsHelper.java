/*
 * Drives a panel of four checkboxes and four setup buttons that choose a target group. Each
 * contiguous run of checked boxes maps to a group number through groupMasks. A checkbox change
 * looks up that number, disables each box whose toggling would split the run, and reports the
 * group to a GroupSelectionListener. A setup button starts setup for group 1 to 4, dims and
 * silences the checkboxes and disables the other buttons until the same button is pressed again to
 * cancel. The constructor restores the boxes from the stored groups target before attaching
 * listeners.
 */
package com.pelnevik.app.library.actionbar;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the group selection layout and reports changes to the groups.
 */
public class ActionBarTargetGroupsHelper {

    public interface GroupSelectionListener {

        void onGroupSetup(int group);

        void onSetupCancelled();

        /**
         * Callback that should be invoked when a group is selected.
         *
         * @param group updated group number.
         */
        void onGroupSelected(int group);
    }

    public static final String TAG = "ActionBarTargetGroupsHelper";
    public static final boolean DEBUG = Config.DEBUG;

    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private Button setupButton1;
    private Button setupButton2;
    private Button setupButton3;
    private Button setupButton4;
    /**
     * Lets the click listener treat the pressed button differently from the other three.
     */
    private Button[] setupButtons;
    /**
     * Non-null while a setup is in progress, holding the button that started it.
     */
    private Button selectedButton = null;
    /**
     * Keys are group numbers as strings; values are four-element masks in box order 1 to 4, with 1
     * for a checked box.
     */
    private HashMap<String, int[]> groupMasks = new HashMap<>();
    private GroupSelectionListener listener;
    private BaseActivity activity;
    private View rootView;

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read before anything changes: null means this click starts a setup, non-null means
            // it ends one.
            boolean isDone = selectedButton != null;
            // During setup the checkboxes lose their listener and are dimmed to half alpha, so
            // toggling them then reports nothing; ending setup restores the listener and full
            // alpha.
            checkBox1.setOnCheckedChangeListener(isDone ? checkedChangeListener : null);
            checkBox2.setOnCheckedChangeListener(isDone ? checkedChangeListener : null);
            checkBox3.setOnCheckedChangeListener(isDone ? checkedChangeListener : null);
            checkBox4.setOnCheckedChangeListener(isDone ? checkedChangeListener : null);
            checkBox1.setAlpha(isDone ? 1f : 0.5f);
            checkBox2.setAlpha(isDone ? 1f : 0.5f);
            checkBox3.setAlpha(isDone ? 1f : 0.5f);
            checkBox4.setAlpha(isDone ? 1f : 0.5f);
            for (Button button : setupButtons) {
                // Only the pressed button changes its text and notifies the listener; the others
                // are disabled while setup runs and enabled again when it ends.
                if (button.getId() == v.getId()) {
                    if (isDone) {
                        if (listener != null) {
                            listener.onSetupCancelled();
                        }
                        selectedButton = null;
                        button.setText(activity.getResources().getString(R.string.setup_group));
                    } else {
                        // Maps button ids to groups 1 to 4; an unmatched id leaves the default of
                        // 1.
                        int groupId = 1;
                        if (v.getId() == R.id.target_group_setup_button1) {
                            groupId = 1;
                        } else if (v.getId() == R.id.target_group_setup_button2) {
                            groupId = 2;
                        } else if (v.getId() == R.id.target_group_setup_button3) {
                            groupId = 3;
                        } else if (v.getId() == R.id.target_group_setup_button4) {
                            groupId = 4;
                        }

                        if (listener != null) {
                            listener.onGroupSetup(groupId);
                        }
                        selectedButton = button;
                        button.setText(activity.getResources().getString(R.string.done));
                    }
                } else {
                    button.setEnabled(isDone);
                }

            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reads all four boxes, not just buttonView, so the mask describes the whole
            // combination after the change.
            int[] states = new int[] { checkBox1.isChecked() ? 1 : 0, checkBox2.isChecked() ? 1 : 0, checkBox3.isChecked() ? 1 : 0, checkBox4.isChecked() ? 1 : 0 };
            int groupNumber = -1;
            // Each of the ten masks is distinct, so HashMap iteration order can't change which key
            // matches.
            for (Map.Entry<String, int[]> entry : groupMasks.entrySet()) {
                if (Arrays.equals(states, entry.getValue())) {
                    // For example, boxes 1 and 2 checked give {1,1,0,0}, which matches key "14",
                    // so 14 is reported.
                    groupNumber = Integer.parseInt(entry.getKey());
                    break;
                }
            }

            // A combination with no mask, such as boxes 1 and 3 or no box at all, falls back to
            // 19, the same number as all four checked.
            if (groupNumber == -1) {
                groupNumber = 19;
            }

            // Enabled states are refreshed before the listener is told, so the panel is already
            // constrained for the new combination when onGroupSelected runs.
            updateCheckBoxStates();

            if (listener != null) {
                listener.onGroupSelected(groupNumber);
            }
        }
    };

    /**
     * Helper class that takes and holds the group selection layout around it.
     */
    public ActionBarTargetGroupsHelper(BaseActivity activity, View rootView, GroupSelectionListener listener) {
        this.activity = activity;
        this.rootView = rootView;
        this.listener = listener;
        // Fill HashMap with group masks
        putGroupMask(19, new int[] {1, 1, 1, 1});
        putGroupMask(17, new int[] {1, 1, 1, 0});
        putGroupMask(14, new int[] {1, 1, 0, 0});
        putGroupMask(10, new int[] {1, 0, 0, 0});
        putGroupMask(11, new int[] {0, 1, 0, 0});
        putGroupMask(12, new int[] {0, 0, 1, 0});
        putGroupMask(13, new int[] {0, 0, 0, 1});
        putGroupMask(18, new int[] {0, 1, 1, 1});
        putGroupMask(15, new int[] {0, 1, 1, 0});
        putGroupMask(16, new int[] {0, 0, 1, 1});

        checkBox1 = (CheckBox) rootView.findViewById(R.id.target_group_checkbox1);
        checkBox2 = (CheckBox) rootView.findViewById(R.id.target_group_checkbox2);
        checkBox3 = (CheckBox) rootView.findViewById(R.id.target_group_checkbox3);
        checkBox4 = (CheckBox) rootView.findViewById(R.id.target_group_checkbox4);

        LightCommand groupsTarget = TargetDbHelper.getGroupsTarget();
        // If there is no stored target or its groupId has no mask, the boxes keep their layout
        // state, and an error is logged in debug builds only.
        int[] states = groupsTarget == null ? null : groupMasks.get(String.valueOf(groupsTarget.groupId));
        if (states != null) {
            checkBox1.setChecked(states[0] == 1);
            checkBox2.setChecked(states[1] == 1);
            checkBox3.setChecked(states[2] == 1);
            checkBox4.setChecked(states[3] == 1);
        } else if (DEBUG) {
            Log.wtf(TAG, "group mask is null");
        }

        // Applies the enabling rules to the restored combination before any user input.
        updateCheckBoxStates();

        // Add listener to every time the checkbox changes
        checkBox1.setOnCheckedChangeListener(checkedChangeListener);
        checkBox2.setOnCheckedChangeListener(checkedChangeListener);
        checkBox3.setOnCheckedChangeListener(checkedChangeListener);
        checkBox4.setOnCheckedChangeListener(checkedChangeListener);

        setupButton1 = (Button) rootView.findViewById(R.id.target_group_setup_button1);
        setupButton2 = (Button) rootView.findViewById(R.id.target_group_setup_button2);
        setupButton3 = (Button) rootView.findViewById(R.id.target_group_setup_button3);
        setupButton4 = (Button) rootView.findViewById(R.id.target_group_setup_button4);
        // Must be filled before any click, since buttonClickListener iterates over it.
        setupButtons = new Button[] {setupButton1, setupButton2, setupButton3, setupButton4};
        setupButton1.setOnClickListener(buttonClickListener);
        setupButton2.setOnClickListener(buttonClickListener);
        setupButton3.setOnClickListener(buttonClickListener);
        setupButton4.setOnClickListener(buttonClickListener);
    }

    /**
     * Enables or disables the checkboxes depending on which combination of them is checked.
     */
    private void updateCheckBoxStates() {
        boolean checkBox1Checked = checkBox1.isChecked();
        boolean checkBox2Checked = checkBox2.isChecked();
        boolean checkBox3Checked = checkBox3.isChecked();
        boolean checkBox4Checked = checkBox4.isChecked();
        // Within a contiguous run, a box is disabled when toggling it would split the run. For
        // example, with boxes 1 to 3 checked, box 2 is disabled because unchecking it would leave
        // {1,3}, while unchecking an end or checking a neighbour stays allowed.
        if (checkBox1Checked && !checkBox2Checked && !checkBox3Checked && !checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(false);
            checkBox4.setEnabled(false);
        } else if (!checkBox1Checked && checkBox2Checked && !checkBox3Checked && !checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(false);
        } else if (!checkBox1Checked && !checkBox2Checked && checkBox3Checked && !checkBox4Checked) {
            checkBox1.setEnabled(false);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(true);
        } else if (!checkBox1Checked && !checkBox2Checked && !checkBox3Checked && checkBox4Checked) {
            checkBox1.setEnabled(false);
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(true);
        } else if (checkBox1Checked && checkBox2Checked && !checkBox3Checked && !checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(false);
        } else if (!checkBox1Checked && checkBox2Checked && checkBox3Checked && !checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(true);
        } else if (!checkBox1Checked && !checkBox2Checked && checkBox3Checked && checkBox4Checked) {
            checkBox1.setEnabled(false);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(true);
        } else if (checkBox1Checked && checkBox2Checked && checkBox3Checked && !checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(true);
        } else if (!checkBox1Checked && checkBox2Checked && checkBox3Checked && checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(false);
            checkBox4.setEnabled(true);
        } else if (checkBox1Checked && checkBox2Checked && checkBox3Checked && checkBox4Checked) {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(false);
            checkBox4.setEnabled(true);
        } else {
            checkBox1.setEnabled(true);
            checkBox2.setEnabled(true);
            checkBox3.setEnabled(true);
            checkBox4.setEnabled(true);
        }
    }

    /**
     * Stores the key as a string, matching the String.valueOf lookup in the constructor and the
     * Integer.parseInt in checkedChangeListener.
     */
    private void putGroupMask(int key, int[] value) {
        groupMasks.put(String.valueOf(key), value);
    }
}
