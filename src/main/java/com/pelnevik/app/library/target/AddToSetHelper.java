/*
 * Turns a list of selected light ids into per-light write commands that put those lights into one
 * set at a given address. addLights stores its arguments, queries the content provider for the
 * matching rows and passes the cursor to processCursor. That method reads every row into lights,
 * clears slots that point at unknown sets or at the target address, and may ask the user to
 * confirm before buildWriteCommands runs. The finished command list, or null when nothing can be
 * written, reaches the caller only through WriteListener, on some paths after a dialog, so a
 * listener should be set before addLights.
 */
package com.pelnevik.app.library.target;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.SelectionQuery;
import com.pelnevik.app.library.connection.SlotAssignment;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.app.library.database.LightsDbHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AddToSetHelper {
    private static final String TAG = "AddToSetHelper";
    public static final boolean DEBUG = Config.DEBUG;


    public interface WriteListener {
        void onCommandsReady(LinkedList<CommandMessage> commands);
    }

    WriteListener listener = null;

    Cursor cursor = null;
    ArrayList<Long> selectedIds = new ArrayList<>();
    ArrayList<LightNode> lights = new ArrayList<>();
    SelectionQuery settings = new SelectionQuery();
    int address = -1;
    int position = -1;
    int size = -1;
    /**
     * When false, the helper warns about an empty result and about lights whose slots are full
     * before writing. When true, those warnings are skipped and each command is marked locked.
     */
    boolean overwrite = true;
    private Context context = null;

    public AddToSetHelper(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    public void setListener(WriteListener listener) {
        this.listener = listener;
    }

    public void addLights(ArrayList<Long> selectedIds, SelectionQuery settings, int address, int position, int size, boolean overwrite) {

        this.selectedIds = selectedIds;
        this.settings = settings;
        this.address = address;
        this.position = position;
        this.size = size;
        this.overwrite = overwrite;

        // An empty selection returns before any query, so the listener is not called at all. The
        // same holds below when the core service or the cursor is null.
        if (selectedIds.size() == 0) return;

        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService != null) {
            ContentResolver cr = coreService.getContentResolver();
            String selection = buildSelection();

            // The row order from settings.buildOrderBy() decides each light's list index, which
            // becomes its 1-based position when position is -1.
            Cursor cursor = cr.query(LightsContentProvider.CONTENT_URI, LightsDbHelper.PROJECTION, selection, null,this.settings.buildOrderBy());
            if (cursor != null) {
                processCursor(cursor);
            }
        }
    }

    /**
     * Scans the box's type-one targets in order for a matching set number. An empty list gives
     * false, so every nonzero slot is then cleared.
     */
    private boolean hasSlot(int addr, List<LightCommand> assignedSets) {
        boolean result = false;

        for(LightCommand l : assignedSets) {
            if (l.setNumber == addr) { result = true; break;}
        }

        return result;
    }

    private void processCursor(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            cursor.moveToFirst();
            lights.clear();
            // Reads every row in cursor order. lights is cleared first so a repeated call does not
            // keep rows from an earlier query.
            while(!cursor.isAfterLast()) {
                LightNode node = LightsDbHelper.readLight(cursor, null);
                lights.add(node);
                cursor.moveToNext();
            }

            // With overwrite off and no rows found, the user is told and the listener then gets
            // null. With overwrite on, an empty list flows on to buildWriteCommands and the
            // listener gets an empty list.
            if (lights.size() == 0 && !overwrite) {
                int msg = R.string.edit_flow_no_lights_selected;
                int title = R.string.edit_flow_warning_headline;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setMessage(msg);
                dialogBuilder.setTitle(title);
                dialogBuilder.setCancelable(false);

                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.onCommandsReady(null);
                            }
                            dialog.dismiss();
                        }
                    }
                );

                dialogBuilder.show();
                return;
            }

            CoreService coreService = MyApplication.instance.getCoreService();

            if (coreService == null) {
                if (listener != null) {
                    listener.onCommandsReady(null);
                }
                return;
            }

            TargetsObserver box = coreService.getBox();
            if (box == null) {
                if (listener != null) {
                    listener.onCommandsReady(null);
                }
                return;
            }

            LinkedList<LightCommand> assignedSets = box.getTypeOneTargets();

            int alreadyMapped = 0;
            int primaryAlreadyTaken = 0;

            // Clear slots that refer to unknown sets or to the target address.
            for(LightNode node : lights) {

                SlotAssignment ls = node.flags;

                // Each cleared slot is also locked, which later makes buildWriteCommands emit a
                // zeroing entry for it unless it is picked as the write slot.
                for (int i = 0; i < 4; i++) {

                    if (ls.getSlotSet(i) != 0) {
                        if (!hasSlot(ls.getSlotSet(i), assignedSets)) {
                            ls.setSlotSet(i, 0);
                            ls.lockSlot(i);
                            continue;
                        } else if (ls.getSlotSet(i) == address) {
                            ls.setSlotSet(i, 0);
                            ls.lockSlot(i);
                        }
                    }

                }

                // Counts the light when the slot at index getSlotCount() still holds a set after
                // the clearing above.
                if (ls.getSlotSet(ls.getSlotCount()) != 0) {
                    primaryAlreadyTaken++;
                }

                // A light whose four slots all still hold other, known sets has no free slot, so
                // writing will reuse one of them.
                if (ls.getSlotSet(0) != 0 &&
                    ls.getSlotSet(1) != 0 &&
                    ls.getSlotSet(2) != 0 &&
                    ls.getSlotSet(3) != 0) {
                    alreadyMapped++;
                }


            }

            // The warning lists only the nonzero counts. For example, 2 full lights and 0 primary
            // conflicts give the headline text, a line starting with 2, and then the proceed
            // question. Choosing No leaves the listener uncalled.
            if ((alreadyMapped > 0 || primaryAlreadyTaken > 0) && !overwrite) {
                String msg = getContext().getResources().getString(R.string.edit_flow_max_4_sets);
                msg += "\n\n";
                if (alreadyMapped > 0) {
                    msg += alreadyMapped;
                    msg += " ";
                    msg += getContext().getResources().getString(R.string.edit_flow_light_get_overwritten);
                    msg += "\n\n";
                }

                if (primaryAlreadyTaken > 0) {
                    msg += primaryAlreadyTaken;
                    msg += " ";
                    msg += getContext().getResources().getString(R.string.edit_flow_primary_set_already_assigned);
                    msg += "\n\n";
                }

                msg += "\n";
                msg += getContext().getResources().getString(R.string.edit_flow_proceed);
                int title = R.string.edit_flow_warning_headline;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setMessage(msg);
                dialogBuilder.setTitle(title);
                dialogBuilder.setCancelable(false);

                dialogBuilder.setNegativeButton(R.string.no,null);
                dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                buildWriteCommands();
                                dialog.dismiss();
                            }
                        }
                );

                dialogBuilder.show();
            } else {
                buildWriteCommands();
            }
        }
    }

    private void buildWriteCommands() {
        int index = 0;

        LinkedList<CommandMessage> result = new LinkedList<CommandMessage>();

        for(LightNode node : lights) {
            CommandMessage command = new CommandMessage();
            SlotAssignment ls = node.flags;

            // Prefer the slot that already holds this address.
            int freeSlot;
            for (freeSlot = 0; freeSlot < 4 && ls.getSlotSet(freeSlot) != address; freeSlot++) {}

            if (freeSlot >= 4) {
                // Otherwise the first empty slot.
                for (freeSlot = 0; freeSlot < 4 && ls.getSlotSet(freeSlot) != 0; freeSlot++) {}

                // The last fallback only ever steps past one index, so freeSlot ends as 0, or as 1
                // when getSlotCount() returns 0. After the three searches it is always within 0 to
                // 3.
                if (freeSlot >= 4) {
                    // Otherwise the first slot that is not the one returned by getSlotCount().
                    for (freeSlot = 0; freeSlot < 4 && ls.getSlotCount() == freeSlot; freeSlot++) {}
                }
            }

            // Unlocking the chosen slot keeps the zeroing loop below from clearing the slot that
            // is being written.
            ls.unlockSlot(freeSlot);
            if (overwrite) command.setLocked();

            command.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, node.nodeId));
            // The fields are slot, address, size and 1-based position as fixed-width hex. For
            // example, slot 1, address 5 and the first of three lights with position -1 give
            // 0105000000030000000101. With position set, every light gets the caller's size and
            // the same position + 1.
            command.putParam("s601", String.format("%02X%02X%08X%08X%02X", freeSlot, address, position == -1 ? lights.size() : size, position == -1 ? index + 1 : position + 1, 1));
            if (AddToSetHelper.DEBUG) Log.d("AddToSetHelper", String.format("Writing to %08X: slot %d addr %d pos %d size %d", node.nodeId, freeSlot, address, position == -1 ? index + 1 : position + 1, position == -1 ? lights.size() : size));
            // Each locked slot gets its own all-zero entry under a key suffixed with the slot
            // number plus one, for example s601_3 for slot 2.
            for (int i = 0; i < 4; i++) {
                if (ls.isSlotLocked(i)) {
                    command.addTarget(new LightCommand(LightCommand.CommandType.SERIAL_INFO, node.nodeId));
                    String param = String.format("%02X%02X%08X%08X%02X", i, 0, 0, 0, 0);
                    command.putParam("s601_" + (i + 1), param);
                    if (AddToSetHelper.DEBUG) Log.d("AddToSetHelper", String.format("Writing to %08X: slot %d addr %d pos %d size %d", node.nodeId, i, 0, 0, 0));
                }
            }

            command.putParam("s603", String.format("%02X", 13));

            result.add(command);
            index++;
        }

        // The listener receives the list even when it is empty.
        if (listener != null) {
            listener.onCommandsReady(result);
        }
    }

    /**
     * Joins the ids into an OR clause; for example, 3 and 7 give uuid = 3 OR uuid = 7. An empty
     * list gives null, though addLights returns before calling this when there are no ids.
     */
    private String buildSelection() {
        String where = "";
        boolean first = true;

        for(Long id : selectedIds) {
            long sel = id.longValue();
            if (!first) where += " OR ";
            where += "uuid = ";
            where += sel;
            first = false;
        }

        if (!where.isEmpty()) {
            return where;
        } else {
            return null;
        }
    }





}
