/*
 * Collects key/value parameters for one outgoing command, together with a mode, optional
 * LightCommand targets and five flags, and turns them into one query-style string. The putParam
 * family fills the map and marks the message dirty; getEncoded rebuilds the cached string only
 * while it is dirty. Before that, packCommand can fold a fixed set of program parameters into a
 * single hex value. splitOff moves part of the map into a second message of the same mode.
 */
package com.pelnevik.app.library.bluetooth;

import android.util.Log;

import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.color.ViewHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class CommandMessage {

    public static final boolean DEBUG = Config.DEBUG;
    private static final String TAG = "Command";
    public static final int MODE_ONE = 1, MODE_TWO = 2;

    /**
     * Cached result of the last encodeParams call; it is current only while dirty is false.
     */
    private String encoded = "";
    private boolean dirty = false;
    private int kind = MODE_ONE;

    /**
     * isKnownKey checks membership in this list with equals, so null returns false.
     */
    private static final String[] KNOWN_KEYS = {"s1100", "s2001", "s99", "s88", "s86", "s84", "s2031", "sh1000", "s63", "s2000", "s1002", "sh1002"};
    public static boolean isKnownKey(String key)
    {
        return Arrays.asList(KNOWN_KEYS).contains(key);
    }

    /**
     * The map and target list are copied into new containers, so later puts or addTarget calls on
     * one message leave the other alone; the LightCommand objects themselves are shared. dirty is
     * set so the copy builds its own string instead of returning the empty cache.
     */
    public CommandMessage(CommandMessage copy)
    {
        params = new HashMap<>(copy.params);
        dirty = true;
        kind = copy.kind;
        if(copy.targets != null)
            targets = new LinkedList<>(copy.targets);
        needsAck = copy.needsAck;
        fadeEnabled = copy.fadeEnabled;
        blackoutEnabled = copy.blackoutEnabled;
        snapshotted = copy.snapshotted;
        locked = copy.locked;
    }

    /**
     * A HashMap, so apart from the positions encodeParams fixes, the key order in the output
     * follows hash order.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Stays null until a target is added; getTarget and getTargetCount treat null as an empty
     * list.
     */
    private LinkedList<LightCommand> targets = null;
    public boolean needsAck = false, fadeEnabled = false, blackoutEnabled = false, snapshotted = false, locked = false;
    public void setNeedsAck()
    {
        needsAck = true;
    }
    public void setFadeEnabled()
    {
        fadeEnabled = true;
    }
    public void setBlackoutEnabled()
    {
        blackoutEnabled = true;
    }
    public void setLocked()
    {
        locked = true;
    }
    public void setSnapshotted()
    {
        snapshotted = true;
    }
    public void addTarget(LightCommand target)
    {
        if(targets == null)
            targets = new LinkedList<>();
        targets.add(target);
    }
    /**
     * An index past the end returns null instead of throwing; a negative index still reaches
     * LinkedList.get and throws.
     */
    public LightCommand getTarget(int index)
    {
        if(targets != null && targets.size() > index)
            return targets.get(index);
        return null;
    }
    public int getTargetCount()
    {
        if(targets != null)
            return targets.size();
        return 0;
    }
    /**
     * Passing null clears the existing targets rather than adding nothing. Otherwise the given
     * elements are appended after any already present.
     */
    public void addTargets(LinkedList<LightCommand> targets)
    {
        if(targets == null)
        {
            this.targets = null;
            return;
        }
        if(this.targets == null)
            this.targets = new LinkedList<>();
        for (LightCommand tg: targets)
            this.targets.add(tg);

    }
    /**
     * Returns the field itself, possibly null, so changes to the returned list show up in this
     * message.
     */
    public LinkedList<LightCommand> getTargets()
    {
        return targets;
    }

    public CommandMessage() {}
    public CommandMessage(int mode)
    {
        kind = mode;
    }

    public void putParams(HashMap<String, String> params) {
        for (HashMap.Entry<String, String> param : params.entrySet()) {
            this.params.put(param.getKey(), param.getValue());
        }

        dirty = true;
    }

    /**
     * Stores a null value, so containsKey reports the key while get returns null.
     */
    public void putEmptyParam(String key)
    {
        this.params.put(key, null);
        dirty = true;
    }

    /**
     * Only spaces and question marks are escaped, to %20 and %3F. Putting an already escaped value
     * again is harmless, because neither escape contains a space or a question mark.
     */
    public void putParam(String key, String value) {
        if(value != null) {
            value = value.replace(" ", "%20");
            value = value.replace("?", "%3F");
        }
        this.params.put(key, value);
        dirty = true;
    }

    public void putParam(String key, int value) {
        putParam(key, String.valueOf(value));
    }

    public void putParam(String key, long value) {
        putParam(key, String.valueOf(value));
    }

    /**
     * Output order is s2001, then s7006, then the other keys in map order, then sh3000, then
     * s2006. CROSSFADE is skipped entirely.
     */
    public void encodeParams() {
        if (dirty) {
            String out = "";
            if (params.size() > 0) {
                if (params.containsKey("s2001"))
                    out += ViewHelper.buildQueryParam("s2001", params.get("s2001"));
                if (params.containsKey("s7006"))
                    out += ViewHelper.buildQueryParam("s7006", params.get("s7006"));
                for(String key : params.keySet()) {
                    if(!key.equals("s2001") && !key.equals("s7006") && !key.equals("sh3000") && !key.equals("s2006") && !key.equals("CROSSFADE"))
                        out += ViewHelper.buildQueryParam(key, params.get(key));
                }
                if (params.containsKey("sh3000"))
                    out += ViewHelper.buildQueryParam("sh3000", params.get("sh3000"));
                if (params.containsKey("s2006"))
                    out += ViewHelper.buildQueryParam("s2006", params.get("s2006"));
            }
            // Drops the last character of the joined pairs; the empty check keeps substring from
            // getting an end index of -1.
            encoded = out.isEmpty() ? out : out.substring(0, out.length() - 1);
        }
        // Reset outside the if, so repeated calls on a clean message do no work.
        dirty = false;
    }

    // Moves roughly half of the parameters into a new message of the same kind
    public CommandMessage splitOff() {
        // The loop stops once counter exceeds half the starting size, rounded down. With 5 entries
        // it moves 3 and keeps 2; with 4 it moves 3 and keeps 1; with 1 it moves that one; with 0
        // nothing moves. Entries are removed through the iterator while iterating, and targets and
        // flags stay with this message.
        CommandMessage out = new CommandMessage(kind);
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        int counter = 0;
        int initialSize = params.size();
        while(it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            out.putParam(next.getKey(), next.getValue());
            it.remove();
            counter++;
            if(counter > initialSize / 2)
                break;
        }
        dirty = true;
        return out;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getParamCount() {
        return params.size();
    }

    /**
     * Encodes on demand, so the string read right after a put already includes it.
     */
    public String getEncoded() {
        encodeParams();
        return encoded;
    }

    public boolean isDirty() {
        return dirty;
    }

    // Packs the individual program parameters into one hex value stored under s801 or s802
    public void packCommand() {
        // All nineteen listed keys must be present, or the method returns with the map unchanged.
        // s60, s36, s64 and CROSSFADE are optional.
        if(!params.containsKey("s805") || !params.containsKey("s6") || !params.containsKey("s8")
                || !params.containsKey("s5") || !params.containsKey("s51") || !params.containsKey("s32")
                || !params.containsKey("s43") || !params.containsKey("s12") || !params.containsKey("s15")
                || !params.containsKey("s18") || !params.containsKey("s21") || !params.containsKey("s13")
                || !params.containsKey("s16") || !params.containsKey("s19") || !params.containsKey("s22")
                || !params.containsKey("s14") || !params.containsKey("s17") || !params.containsKey("s20")
                || !params.containsKey("s23"))
            return;

        // This local shadows the encoded field; the field is rebuilt only later, through dirty.
        String encoded = "";

        int id = 0;
        // An id that cannot be parsed is written as 0000.
        try { id = Integer.parseInt(params.get("s805")); } catch (Exception ex) {}
        encoded += String.format("%04X", id);

        String time = params.get("s60");
        // The extended layout is chosen when s60 exists and is not "65535". Otherwise the three
        // timing fields are left out.
        boolean useExtended = (time != null && !time.equals("65535"));

        if(useExtended) {
            int dt = 0, tr = 0, td = 0;
            // All three parses share one try block, so if s36 is missing or cannot be parsed, tr
            // and td stay 0 while dt keeps its parsed value.
            try {
                dt = Integer.parseInt(params.get("s60"));
                tr = Integer.parseInt(params.get("s36"));
                td = Integer.parseInt(params.get("s64"));
            } catch (Exception ex) {}

            encoded += String.format("%04X%02X%02X", dt, tr, td);
        }

        int[] colors = new int[12];

        int runspeed = 0, s6 = 0, s32 = 0, s8 = 0, effect = 0, mslave = 0, crossfade = 0;
        // A failure skips every assignment after it, so all fields after the failing one are
        // encoded as 0.
        try {
            s8 = Integer.parseInt(params.get("s8"));
            // The percentage is scaled to a byte and truncated: "50%" gives 127.5, stored as 127
            // (7F), and "100%" gives 255 (FF).
            runspeed = (int) (Integer.parseInt(params.get("s5").replace("%", "")) * 2.55f);
            effect = Integer.parseInt(params.get("s51"));
            s32 = Integer.parseInt(params.get("s32"));
            mslave = Integer.parseInt(params.get("s43"));
            crossfade = params.containsKey("CROSSFADE") ? Integer.parseInt(params.get("CROSSFADE")) : 0;
            s6 = Integer.parseInt(params.get("s6"));
            colors[0] = Integer.parseInt(params.get("s12"));
            colors[1] = Integer.parseInt(params.get("s13"));
            colors[2] = Integer.parseInt(params.get("s14"));
            colors[3] = Integer.parseInt(params.get("s15"));
            colors[4] = Integer.parseInt(params.get("s16"));
            colors[5] = Integer.parseInt(params.get("s17"));
            colors[6] = Integer.parseInt(params.get("s18"));
            colors[7] = Integer.parseInt(params.get("s19"));
            colors[8] = Integer.parseInt(params.get("s20"));
            colors[9] = Integer.parseInt(params.get("s21"));
            colors[10] = Integer.parseInt(params.get("s22"));
            colors[11] = Integer.parseInt(params.get("s23"));
        } catch (Exception ex) {}

        // Layout: a 4-digit id, an optional 8 digits of timing, six 2-digit fields, twelve 2-digit
        // colours s12..s23 and a 4-digit crossfade. That is 44 hex characters in the short form
        // and 52 in the extended one, when each value fits its field width.
        encoded += String.format("%02X%02X%02X%02X%02X%02X", s6, s8, runspeed, effect, s32, mslave);
        for(int i = 0; i < 12; i++)
            encoded += String.format("%02X", colors[i]);
        encoded += String.format("%04X", crossfade);

        String key = useExtended ? "s801" : "s802";

        if(DEBUG) Log.i(TAG, key + " = " + encoded);

        // s60, s36, s64 and CROSSFADE are removed even when they were unused or absent, so none of
        // them is encoded next to the packed value.
        params.remove("s805");
        params.remove("s6");
        params.remove("s8");
        params.remove("s5");
        params.remove("s51");
        params.remove("s32");
        params.remove("s43");
        params.remove("s12");
        params.remove("s15");
        params.remove("s18");
        params.remove("s21");
        params.remove("s13");
        params.remove("s16");
        params.remove("s19");
        params.remove("s22");
        params.remove("s14");
        params.remove("s17");
        params.remove("s20");
        params.remove("s23");
        params.remove("s60");
        params.remove("s36");
        params.remove("s64");
        params.remove("CROSSFADE");

        params.put(key, encoded);
        dirty = true;
    }
}
