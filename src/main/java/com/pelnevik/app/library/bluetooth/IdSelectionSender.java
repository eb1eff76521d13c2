/*
 * Keeps a static list of selected ids and sends each change as an s602 command. Its payload is a
 * group byte followed by pairs of an eight-digit id and a two-digit flag. setIds and toggleId grow
 * the list only up to 100 entries. Each send goes through CoreService.enqueue and is dropped when
 * the application has no service, but the list is updated either way.
 */
package com.pelnevik.app.library.bluetooth;

import com.pelnevik.app.library.MyApplication;

import java.util.ArrayList;
import java.util.Locale;

public class IdSelectionSender {
    public static final int FLAG_FIRST = 1, FLAG_SECOND = 2, FLAG_THIRD = 4;

    static ArrayList<Long> selectedIds = new ArrayList<Long>();

    static int suffixCode = FLAG_SECOND;
    static int groupCode = 0;

    static int tickCount = 0;

    /**
     * Every fifth call (counter 5, 10, ...) resends the whole selection with the on flag.
     */
    public static void flushIfDue()
    {
        if((++tickCount) % 5 == 0)
            sendIds(selectedIds, true);
    }

    /**
     * Sends every selected id with flag 00, then empties the list.
     */
    public static void flushAll()
    {
        sendIds(selectedIds, false);
        selectedIds.clear();
    }

    /**
     * Changes only the local list; nothing is sent.
     */
    public static void removeId(long id)
    {
        if(selectedIds.contains(id))
            selectedIds.remove(selectedIds.indexOf(id));
    }

    private static void sendSingleId(long id, boolean on)
    {
        ArrayList<Long> single = new ArrayList<>();
        single.add(id);

        sendIds(single, on);
    }

    private static void sendIds(ArrayList<Long> ids, boolean on)
    {
        if(ids.size() == 0)
            return;

        // Example with groupCode 0, id 26 and on set: "00" + "0000001A" + "02" gives
        // "000000001A02".
        String out = String.format(Locale.ENGLISH, "%02X", groupCode);

        for(Long id: ids)
        {
            out += String.format(Locale.ENGLISH, "%08X", id);
            out += on ? String.format(Locale.ENGLISH, "%02X", suffixCode) : "00";
        }

        CommandMessage cmd = new CommandMessage();
        cmd.setFadeEnabled();
        cmd.putParam(BluetoothKeys.KEY_S602, out);

        CoreService service = MyApplication.instance.getCoreService();
        if(service != null)
            service.enqueue(cmd, true);
    }

    public static void setIds(ArrayList<Long> ids, boolean on) {
        if(ids.size() == 0)
            return;

        sendIds(ids, on);

        // Ids are sent even when the 100-entry limit keeps them out of the local list.
        for(Long id: ids) {
            if (selectedIds.contains(id) && !on)
                selectedIds.remove(selectedIds.indexOf(id));
            else if (on && !selectedIds.contains(id) && selectedIds.size() < 100)
                selectedIds.add(id);
        }
    }

    public static void toggleId(long id, boolean on)
    {
        if(id == -1)
            return;

        sendSingleId(id, on);

        if(selectedIds.contains(id) && !on)
            selectedIds.remove(selectedIds.indexOf(id));
        else if(on && !selectedIds.contains(id) && selectedIds.size() < 100)
            selectedIds.add(id);
    }

    public static void replaceId(long removeId, long addId)
    {
        if(removeId == -1)
            return;
        else if(addId == -1)
            return;

        if(selectedIds.contains(removeId))
            selectedIds.remove(selectedIds.indexOf(removeId));

        if(!selectedIds.contains(addId))
            selectedIds.add(addId);

        String out = String.format(Locale.ENGLISH, "%02X", groupCode) +
                String.format(Locale.ENGLISH, "%08X", removeId) + "00";
        out += String.format(Locale.ENGLISH, "%08X", addId) +
                String.format(Locale.ENGLISH, "%02X", suffixCode);

        CommandMessage cmd = new CommandMessage();
        cmd.setFadeEnabled();
        cmd.putParam(BluetoothKeys.KEY_S602, out);

        CoreService service = MyApplication.instance.getCoreService();
        if(service != null)
            service.enqueue(cmd, true);
    }

    public static final int STATE_OFF = 0, STATE_ONE = 1, STATE_TWO = 2, STATE_THREE = 3, STATE_FOUR = 4,
            STATE_FIVE = 5, STATE_SIX = 6, STATE_SEVEN = 7, STATE_EIGHT = 8;

    public static boolean containsId(long id) {
        if(selectedIds.contains(id))
            return true;
        return false;
    }
}
