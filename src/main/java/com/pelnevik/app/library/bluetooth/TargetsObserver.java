/*
 * Watches the target table through a CursorLoader and, on each load, recomputes checked, type-one,
 * all and auto-beat target lists, presence flags per command type, a majority-blackout flag,
 * brightness levels and the next free set number. startLoading registers this object as the
 * listener, and onLoadComplete does all the work. It builds fresh lists, then swaps them in and
 * notifies the listener with whether the checked selection changed. When no typed target is
 * checked, it also writes recomputed submaster values back through the content provider.
 */
package com.pelnevik.app.library.bluetooth;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.database.TargetContentProvider;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.LinkedList;

public class TargetsObserver implements Loader.OnLoadCompleteListener<Cursor>  {
    public static final boolean DEBUG = Config.DEBUG;

    public static final String TAG = "TargetsObserver";

    private static final int DEFAULT_INDEX = 0;

    Context context;

    OnTargetsChangedListener listener = null;

    private LinkedList<LightCommand> checkedTargets = new LinkedList<LightCommand>();

    private LinkedList<LightCommand> typeOneTargets = new LinkedList<LightCommand>();

    private LinkedList<LightCommand> allTargets = new LinkedList<LightCommand>();

    private LinkedList<LightCommand> autoBeatTargets = new LinkedList<LightCommand>();

    /**
     * The next set number to hand out, kept in 1..254.
     */
    private int freeIndex = 1;

    private boolean type3Present = false;

    private boolean type4Present = false;

    private boolean type2Present = false;

    private boolean masterPresent = false;

    /**
     * Master brightness while idle; otherwise the highest brightness among the counted targets,
     * capped at 1.0.
     */
    private BrightnessValue outputBrightness = new BrightnessValue(1.0d);

    private BrightnessValue masterBrightness = new BrightnessValue(1.0d);

    /**
     * Set to the highest rgbBrightness over every row, checked or not.
     */
    private BrightnessValue maxLevel = new BrightnessValue(1.0d);

    /**
     * True when at least half of the counted targets have blackout set.
     */
    private boolean majorityChecked = false;

    CursorLoader loader = null;

    Cursor cursor = null;

    public TargetsObserver(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setListener(OnTargetsChangedListener listener) {
        this.listener = listener;
    }

    public boolean isType3Present() {
        return type3Present;
    }

    public boolean isMasterPresent() {
        return masterPresent;
    }

    public boolean isType4Present() { return type4Present; }

    public boolean isType2Present() {
        return type2Present;
    }

    /**
     * True when none of the four presence flags from the last load is set.
     */
    public boolean isIdle() { return !isType3Present() && !isType2Present() && !isType4Present() && !isMasterPresent(); }

    public BrightnessValue getOutputBrightness() {
        return outputBrightness;
    }

    public BrightnessValue getMaxLevel() {
        return maxLevel;
    }

    public BrightnessValue getMasterBrightness() {
        return masterBrightness;
    }

    public boolean isMajorityChecked() {
        return majorityChecked;
    }

    public LinkedList<LightCommand> getCheckedTargets() {
        return checkedTargets;
    }

    public LinkedList<LightCommand> getTypeOneTargets() {
        return typeOneTargets;
    }

    public LinkedList<LightCommand> getAllTargets() {
        return allTargets;
    }

    public LinkedList<LightCommand> getAutoBeatTargets() {
        return autoBeatTargets;
    }

    public int getFreeIndex() {
        return freeIndex;
    }

    /**
     * Rows are ordered by position, so list order follows that column, and the element-wise change
     * check in onLoadComplete relies on that order.
     */
    public void startLoading() {
        loader = new CursorLoader(getContext(),
                TargetContentProvider.CONTENT_URI, TargetDbHelper.COLUMNS,
                null, null, "position ASC");
        loader.registerListener(0, this);
        loader.startLoading();
    }

    /**
     * Does nothing if startLoading was never called.
     */
    public void stopLoading() {
        if(loader != null) {
            loader.unregisterListener(this);
            loader.cancelLoad();
            loader.stopLoading();
        }
    }

    /**
     * Synchronized so that overlapping deliveries do not interleave, although the getters are not
     * synchronized. Everything is computed into locals and new lists first, then assigned to the
     * fields near the end.
     */
    @Override
    public synchronized void onLoadComplete(
            Loader<Cursor> fLoader, Cursor c) {
        Log.d(TAG, "Re-Query");
        int index = 0;
        int max_number = 0;
        Boolean autoBeatMaster = false;
        type3Present = false;
        type4Present = false;
        masterPresent = false;
        type2Present = false;
        float masterBrightness = 0.0f;
        int majority = 0;
        float maxBrightness = -1.0f;
        LinkedList<LightCommand> newCheckedTargets = new LinkedList<LightCommand>();
        LinkedList<LightCommand> newTypeOneTargets = new LinkedList<LightCommand>();
        LinkedList<LightCommand> newAllTargets = new LinkedList<LightCommand>();
        LinkedList<LightCommand> newAutoBeatTargets = new LinkedList<LightCommand>();
        // Marks which set numbers BY_SET rows use, indexed by setNumber.
        int[] indexes = new int[256];
        for (int i = 0; i < 256; i++)
            indexes[i] = 0;
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Type-one rows are read a second time, so typeOneTargets holds separate objects
                // from allTargets.
                LightCommand command = TargetDbHelper.readTarget(c, null);
                if (c.getInt(c.getColumnIndex("type")) == 1) {
                    newTypeOneTargets.add(TargetDbHelper.readTarget(c, null));
                }
                newAllTargets.add(command);
                // A static field shared by every user of TargetDbHelper; the last ALL_LIGHTS row
                // read wins.
                if (command.type == LightCommand.CommandType.ALL_LIGHTS)
                    TargetDbHelper.autoBeatTargetId = command.id;
                if (c.getInt(c.getColumnIndex("auto_beat")) > 0) {
                    if(command.type == LightCommand.CommandType.ALL_LIGHTS)
                        autoBeatMaster = true;
                    newAutoBeatTargets.add(command);
                }
                // This local shadows the field of the same name and ends up as the maximum
                // rgbBrightness across all rows, starting from 0.
                if(command.rgbBrightness.getValue() > masterBrightness)
                    masterBrightness = (float) command.rgbBrightness.getValue();
                // Only checked rows set the presence flags and feed the blackout count and the
                // brightness maximum in this first pass.
                if (c.getInt(c.getColumnIndex("checked")) > 0) {
                    index++;
                    if (command.type == LightCommand.CommandType.BY_GROUP)
                        type3Present = true;
                    if (command.type == LightCommand.CommandType.ALL_LIGHTS)
                        masterPresent = true;
                    if (command.type == LightCommand.CommandType.BY_TAPPING || command.type == LightCommand.CommandType.TAPPING_WITH_INFO)
                        type4Present = true;
                    if (command.type == LightCommand.CommandType.BY_MODEL)
                        type2Present = true;
                    newCheckedTargets.add(command);
                    if (command.blackout)
                        majority++;
                    if (command.brightness.getValue() > maxBrightness)
                        maxBrightness = (float) command.brightness.getValue();
                }
                if (command.type == LightCommand.CommandType.BY_SET) {
                    indexes[command.setNumber] = 1;
                    if (command.setNumber > max_number)
                        max_number = command.setNumber;
                }
                c.moveToNext();
            }
            // When an ALL_LIGHTS row is checked, the counts are redone over every row, including
            // unchecked ones. ALL_LIGHTS rows are skipped only when more than one target is
            // checked.
            if(masterPresent) {
                index = 0;
                majority = 0;
                maxBrightness = -1.0f;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                   LightCommand command = TargetDbHelper.readTarget(c, null);
                    // Compares against the checked targets of the rows being read now.
                    if(command.type == LightCommand.CommandType.ALL_LIGHTS && newCheckedTargets.size() > 1) {
                        c.moveToNext();
                        continue;
                    }
                    index++;
                    if (command.blackout)
                        majority++;
                    if (command.brightness.getValue() > maxBrightness)
                        maxBrightness = (float) command.brightness.getValue();
                    c.moveToNext();
                }
            }
        } else {
            index = 0;
            majority = 0;
            maxBrightness = -1.0f;
            max_number = 0;
        }
        // Example: with sets 1, 2 and 3, max_number is 3 and freeIndex becomes 4. With max_number
        // 254, 255 wraps to 1, and the loop then advances past used numbers until it hits a gap or
        // returns to max_number.
        freeIndex = max_number + 1;
        if (freeIndex > 254)
            freeIndex = 1;
        // look for the next unused set number, wrapping around after 254
        while(indexes[freeIndex] == 1 && freeIndex != max_number) {
            freeIndex ++;
            if (freeIndex > 254)
                freeIndex = 1;
        }

        boolean allChecked = false;
        // Example: 4 counted targets with 2 blacked out gives 2*2 >= 4, so allChecked is true;
        // with no counted targets it stays false.
        if(index > 0 && majority*2 >= index)
            allChecked = true;
        if (maxBrightness > 1.0f)
            maxBrightness = 1.0f;
        // If reading the float fails, the catch falls back to full brightness.
        SharedPreferences prefs = MyApplication.instance
                    .getApplicationContext().getSharedPreferences(
                            "astera_shared_pref", Context.MODE_MULTI_PROCESS);
        try {
            this.masterBrightness.setValue(prefs.getFloat("sp_master_brightness", 1.0f));
        } catch (Exception e) {
            this.masterBrightness.setValue(1.0);
        }
        if(isIdle()) {
            this.outputBrightness.setValue(this.masterBrightness.getValue());
            // A master of zero skips the recomputation, which would otherwise divide by it.
            if (this.masterBrightness.getValue() != 0.0) {
                ArrayList<ContentProviderOperation> targets = new ArrayList<ContentProviderOperation>();
                BrightnessValue value = new BrightnessValue(1.0d);
                // Walks the type 1 targets read in this load.
                for (LightCommand command : newTypeOneTargets) {
                    // Example: brightness 0.4 under master 0.8 gives submaster 0.5, clamped to the
                    // BrightnessValue range.
                    value.setValue(command.brightness.getValue() / this.masterBrightness.getValue());
                    value.clamp();
                    // Only rows whose submaster moved by more than 0.001 are written, and all such
                    // updates go in one batch.
                    if (Math.abs(value.getValue() - command.subMasterBrightness.getValue()) > 0.001) {
                        command.subMasterBrightness.setValue(value.getValue());
                        targets.add(ContentProviderOperation.newUpdate(Uri.parse(TargetContentProvider.CONTENT_URI + "/" + command.getId()))
                                .withValue("brightness", command.brightness.getValue())
                                .withValue("submaster", command.subMasterBrightness.getValue())
                                .build());
                    }
                }
                if (targets.size() > 0)
                    TargetDbHelper.applyBatch(targets);
            }
        } else {
            // Reached only when some checked row set a flag, so maxBrightness holds a real
            // brightness here.
            this.outputBrightness.setValue(maxBrightness);
        }
        // A different checked count means changed. Otherwise the lists are compared pairwise by
        // type, then by setNumber for BY_SET and by matches() for other types.
        boolean isChanged = true;
        if(newCheckedTargets.size() == checkedTargets.size()) {
            isChanged = false;
            for (int i = 0; i < checkedTargets.size(); i++) {
                LightCommand current = checkedTargets.get(i);
                LightCommand next = newCheckedTargets.get(i);
                if (current.type != next.type)
                    isChanged = true;
                else {
                    if (current.type == LightCommand.CommandType.BY_SET) {
                        if (current.setNumber != next.setNumber)
                            isChanged = true;
                    } else {
                        if (!current.matches(next))
                            isChanged = true;
                    }
                }
                if(isChanged)
                    break;
            }
        }
        // When the ALL_LIGHTS row has auto-beat among other auto-beat rows, only ALL_LIGHTS rows
        // are kept. The index advances only when nothing is removed.
        if(autoBeatMaster && newAutoBeatTargets.size() > 1) {
            int i = 0;
            while (i < newAutoBeatTargets.size()) {
                LightCommand target = newAutoBeatTargets.get(i);
                if(target.type != LightCommand.CommandType.ALL_LIGHTS)
                    newAutoBeatTargets.remove(i);
                else
                    i++;
            }
        }
        // The fields receive new list objects, so lists returned earlier by the getters keep the
        // previous load's contents.
        checkedTargets = newCheckedTargets;
        typeOneTargets = newTypeOneTargets;
        allTargets = newAllTargets;
        autoBeatTargets = newAutoBeatTargets;
        maxLevel.setValue(masterBrightness);
        majorityChecked = allChecked;
        if (listener != null) {
            listener.onTargetsChanged(this, isChanged);
        }
    }

    public static interface OnTargetsChangedListener {
        public void onTargetsChanged(TargetsObserver observer,
                                     boolean isAffectiveChanged);
    }
}
