/*
 * Holds one lighting program's editable state: name, index, position, mode, sync mode, four color
 * slots, a map of integer parameters limited to PARAM_KEYS, an optional list of light commands,
 * and a flag bitmask. setColor keeps each color slot in step with three parameter keys holding its
 * red, green and blue. The flag bits decide which fields a merged program takes from a child
 * rather than its parent: getFlagKeys lists the keys whose flags are unset, and the two-argument
 * constructor combines those with hasFlag checks. Programs are ordered by the item id they inherit
 * from StableIdHolder.
 */
package com.pelnevik.app.library.programs;

import android.graphics.Color;
import android.util.Log;

import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.tilepager.StableIdHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/* 
 * A program consists of a name, 4 colors, keyed parameters, a mode and optional targets.
 */
public class Program extends StableIdHolder implements Serializable, Comparable<Object> {
	
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException if another is not a Program; otherwise orders by item id
		// through compareOrder.
		return compareOrder((Program) another);
	}

	private static final long serialVersionUID = -8658622613528359311L;
	
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	
	public static final int FLAG_NONE 	= 0;
	/**
	 * Equals Integer.MAX_VALUE, so every bit except the sign bit is set and getFlagKeys returns an
	 * empty array.
	 */
	public static final int FLAG_ALL 	= 2147483647;
	public static final int FLAG_1 		= 1;
	public static final int FLAG_2 		= 2;
	public static final int FLAG_4 		= 4;
	public static final int FLAG_8 		= 8;
	public static final int FLAG_16 	= 16;
	public static final int FLAG_32 	= 32;
	public static final int FLAG_64	 	= 64;
	public static final int FLAG_128 	= 128;
	public static final int FLAG_256 	= 256;
	public static final int FLAG_512 	= 512;
	public static final int FLAG_1024 	= 1024;
	public static final int FLAG_2048 	= 2048;
	public static final int FLAG_4096 	= 4096;
	public static final int FLAG_8192 	= 8192;
	public static final int FLAG_16384 	= 16384;
	public static final int FLAG_32768 	= 32768;
	
	/**
	 * Whitelist for the parameter map: putParam, putParamEntry and putAllParams drop any other
	 * key, and both copy constructors iterate over it. Only "s55" has no flag in getFlagKeys.
	 */
	public static final String[] PARAM_KEYS = {
		"s6", 
		"s51", 
		"s4", 
		"s8", 
		"s32", 
		"PROGRAM_BRIGHTNESS", 
		"s43", 
		"s64", 
		"s36", 
		"s60", 
		"s12", 
		"s13", 
		"s14", 
		"s15", 
		"s16", 
		"s17", 
		"s18", 
		"s19", 
		"s20", 
		"s21", 
		"s22", 
		"s23", 
		"s7006", 
		"s55", 
		"CROSSFADE"};
	
    private String name = "";
    /**
     * Starts at -1 on a new program, while resetDefaults sets it to 0.
     */
    private int index = -1;
    /**
     * The tile position (getPosition), named as in the serialized editor state; 65535 is the
     * default. The copy constructors take it from the source or parent as it is.
     */
    private int delay = 65535;
    private int mode = 0;
    private int syncMode = 0;
    
    /**
     * Exactly four slots, indexed 0 to 3; setColor and getColor throw
     * ArrayIndexOutOfBoundsException for any other index.
     */
    public ColorModel colors[] = {
    		new ColorModel(Color.BLACK),
    		new ColorModel(Color.BLACK),
    		new ColorModel(Color.BLACK),
    		new ColorModel(Color.BLACK),
    		};
    
    /**
     * Values are stored as strings and parsed on every numeric read, so getIntParam decides what a
     * bad value means.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Stays null until addTarget or setTargets is given a non-null list; getTargetCount reports 0
     * in that case.
     */
    private LinkedList<LightCommand> targets = null;
    
    private int flags = FLAG_NONE;
    
    public Program() {
    	
    }
    
    /**
     * Deep-copies the colors, but copies parameters as parsed ints. A key missing or non-numeric
     * in the source is therefore stored as "0" here. The target list is not copied, so the new
     * program starts with none.
     */
    public Program(Program program) {
    	super(program);
    	this.setName(program.getName());
    	this.setIndex(program.getIndex());
    	
    	colors[0] = new ColorModel(program.colors[0]);
    	colors[1] = new ColorModel(program.colors[1]);
    	colors[2] = new ColorModel(program.colors[2]);
    	colors[3] = new ColorModel(program.colors[3]);
    	
    	for (String key : PARAM_KEYS) {
    		putParam(key, program.getIntParam(key));
    	}
    	
    	this.mode = program.getMode();
    	this.delay = program.getPosition();
    	this.syncMode = program.syncMode;
    	this.flags = program.flags;
    }
    
    public Program(Program child, Program parent) {
    	super(parent);
    	this.setName(parent.getName());
    	this.setIndex(child.getIndex());
    	
    	// FLAG_1 set on the parent keeps the child's index; otherwise the parent's index replaces
    	// it.
    	if (!parent.hasFlag(FLAG_1)) this.setIndex(parent.getIndex()); 
    	
    	// Each slot's flag (FLAG_2, 4, 8, 16 for slots 0 to 3) picks the child's color when set.
    	// For example, a parent with flags 2 takes slot 0 from the child and slots 1 to 3 from
    	// itself.
    	if (!parent.hasFlag(FLAG_2)) colors[0] = new ColorModel(parent.colors[0]);
    	else colors[0] = new ColorModel(child.colors[0]);
    	
    	if (!parent.hasFlag(FLAG_4)) colors[1] = new ColorModel(parent.colors[1]);
    	else colors[1] = new ColorModel(child.colors[1]);
    	
    	if (!parent.hasFlag(FLAG_8)) colors[2] = new ColorModel(parent.colors[2]);
    	else colors[2] = new ColorModel(child.colors[2]);
    	
    	if (!parent.hasFlag(FLAG_16)) colors[3] = new ColorModel(parent.colors[3]);
    	else colors[3] = new ColorModel(child.colors[3]);
    	
    	// Every parameter starts from the child. The next loop then overwrites the keys whose
    	// flags are unset on the parent, so flagged keys, and "s55", keep the child's values.
    	for (String key : PARAM_KEYS) {
    		putParam(key, child.getIntParam(key));
    	}
    	
    	for (String key : parent.getFlagKeys()) {
    		putParam(key, parent.getIntParam(key));
    	}
    	
    	// The flags themselves are not carried over, so the merged program keeps FLAG_NONE.
    	this.mode = parent.getMode();
    	this.delay = parent.getPosition();
    	if (!parent.hasFlag(FLAG_512)) this.syncMode = parent.syncMode;
    	else this.syncMode = child.syncMode;
    }
    
    // Returns the parameter keys whose flags are not set,
    // i.e. the keys that are not kept as a local program state.
    public String[] getFlagKeys() {
    	// With flags 0 this returns 24 keys, every PARAM_KEYS entry except "s55". FLAG_1 governs
    	// three keys here ("s6", "CROSSFADE", "s60") and also the index in the merge constructor.
    	ArrayList<String> result = new ArrayList<String>();
    	if ((flags & FLAG_1) == 0) { result.add("s6"); result.add("CROSSFADE"); }
    	if ((flags & FLAG_64) == 0) { result.add("s51"); result.add("s4"); }
    	if ((flags & FLAG_32) == 0) result.add("s8");
    	if ((flags & FLAG_128) == 0) result.add("s32");
    	if ((flags & FLAG_256) == 0) result.add("PROGRAM_BRIGHTNESS");
    	if ((flags & FLAG_16384) == 0) result.add("s43");
    	if ((flags & FLAG_2048) == 0) result.add("s64");
    	if ((flags & FLAG_1024) == 0) result.add("s36");
    	if ((flags & FLAG_1) == 0) result.add("s60");
    	if ((flags & FLAG_2) == 0) { result.add("s12"); result.add("s13"); result.add("s14"); }
    	if ((flags & FLAG_4) == 0) { result.add("s15"); result.add("s16"); result.add("s17"); }
    	if ((flags & FLAG_8) == 0) { result.add("s18"); result.add("s19"); result.add("s20"); }
    	if ((flags & FLAG_16) == 0) { result.add("s21"); result.add("s22"); result.add("s23"); }
    	if ((flags & FLAG_4096) == 0) result.add("s7006");
    	
    	String[] results = new String[result.size()];
    	results = result.toArray(results);
    	return results;
    }
    
    /**
     * getId, getDbId and their setters all read or write the same item id kept by StableIdHolder.
     */
    public long getId() {
    	return getItemId();
    }

    public void setId(long id) {
    	setItemId(id);
    }

    public long getDbId() {
    	return getItemId();
    }

    public void setDbId(long id) {
    	setItemId(id);
    }

    public void setLevel(int level) {
    	// The level lives in "s7006", so FLAG_4096 decides whether a merge keeps it from the
    	// child.
    	this.putParam("s7006", level);
    }
    
    public int getLevel() {
    	return this.getIntParam("s7006");
    }
    
    public void setFlags(int flags) {
    	this.flags = flags;
    }
    
    public int getFlags() {
    	return flags;
    }
    
    public boolean hasFlag(int flag) {
    	// True when the two masks share any bit, so a combined mask matches if any one flag is
    	// set. For example, hasFlag(FLAG_2 | FLAG_4) with flags 4 gives true.
    	return (flag & flags) > 0;
    }
    
    public void clearFlags(int mod) {
    	// Removes the bits of mod only. For example, flags 6 with mod 2 leaves 4.
    	flags = (~mod) & flags;
    }
    
    public void addFlags(int mod) {
    	flags = mod | flags;
    }
    
    public int getSyncMode() {
    	return syncMode;
    }
    
    public void setSyncMode(int syncMode) {
    	this.syncMode = syncMode;
    }
    
    // Target list methods
    public void setTargets(LinkedList<LightCommand> targets) {
    	// Copies each command, so later changes to the caller's list or its commands do not reach
    	// this program. addTarget, by contrast, stores the given object itself.
    	if (targets == null) this.targets = null;
    	else {
    		LinkedList<LightCommand> copy = new LinkedList<LightCommand>();
	    	for (LightCommand command : targets) {
	    		copy.add(new LightCommand(command));
	    	}
	    	this.targets = copy;
    	}
    }
    
    public void addTarget(LightCommand target) {
    	if (this.targets == null) this.targets = new LinkedList<LightCommand>();
    	this.targets.add(target);
    }
    
    public LightCommand getTarget(int index) {
    	// Indices past the end give null. A negative index reaches LinkedList.get, which throws
    	// IndexOutOfBoundsException.
    	if (this.targets != null && this.targets.size() > index) return this.targets.get(index);
    	return null;
    }
    
    public LinkedList<LightCommand> getTargets() {
    	// Returns the internal list, or null when there are no targets.
    	return targets;
    }
    
    public int getTargetCount() {
    	if (targets != null) return targets.size();
    	return 0;
    }
    
    // Program parameter map methods
    public String getParam(String key) {
    	return params.get(key);
    }
    
    public int getIntParam(String key) {
    	int p = 0;
    	try {
    		// A missing key passes null to parseInt, which throws. A missing, non-numeric or
    		// out-of-range value therefore all read as 0; use hasParam to tell them apart.
    		p = Integer.parseInt(params.get(key));
    	} catch (Exception e) {}
    	return p;
    }
    
    public boolean hasParam(String key) {
    	return params.containsKey(key);
    }
    
    public boolean isValidKey(String key) {
    	for (String validKey : PARAM_KEYS) {
    		// The comparison is case-sensitive and exact.
    		if (validKey.equals(key)) return true;
    	}
    	return false;
    }
    
    public void putParam(String key, int param) {
    	// Invalid keys are logged and dropped; putAllParams skips them without logging.
    	if (isValidKey(key)) params.put(key, String.valueOf(param));
    	else Log.e("Program", "Tried to save invalid parameter in a Program! " + key);
    }
    
    public void putParamEntry(Map.Entry<String, String> entry) {
    	if (isValidKey(entry.getKey())) params.put(entry.getKey(), entry.getValue());
    	else Log.e("Program", "Tried to save invalid parameter in a Program! (2)");
    }
    
    public void putAllParams(HashMap<String, String> source) {
    	for (Map.Entry<String, String> entry : source.entrySet()) {
    		if (isValidKey(entry.getKey())) {
    			params.put(entry.getKey(), entry.getValue());
    		}
    	}
    }
    
    // Color slot methods
    public boolean setColor(ColorModel color, int index) {
    	// Nothing is written when isSameAs reports the same color, and the method then returns
    	// false. Alpha is not stored. For example, Color.BLUE in slot 1 sets s15=0, s16=0 and
    	// s17=255.
    	if (!colors[index].isSameAs(color)) {
    		int argb = color.getArgb();
	    	switch (index) {
	    	case 0:
	    		putParam("s12", Color.red(argb));
	    		putParam("s13", Color.green(argb));
	    		putParam("s14", Color.blue(argb));
	    		break;
	    	case 1:
	    		putParam("s15", Color.red(argb));
	    		putParam("s16", Color.green(argb));
	    		putParam("s17", Color.blue(argb));
	    		break;
	    	case 2:
	    		putParam("s18", Color.red(argb));
	    		putParam("s19", Color.green(argb));
	    		putParam("s20", Color.blue(argb));
	    		break;
	    	case 3:
	    		putParam("s21", Color.red(argb));
	    		putParam("s22", Color.green(argb));
	    		putParam("s23", Color.blue(argb));
	    		break;
	    	}
	    	colors[index] = new ColorModel(color);
	    	return true;
    	}
    	return false;
    }
    
    public ColorModel getColor(int index) {
    	// Returns the stored ColorModel itself, so changing it alters this program without
    	// updating s12 to s23.
    	return colors[index];
    }
    
    // Getters and setters for frequently used program data (not params)
    public int getIndex() {
    	return index;
    }
    
    public void setIndex(int index) {
    	this.index = index;
    }
    
    public int getPosition() {
    	return delay;
    }
    
    public void setPosition(int position) {
    	this.delay = position;
    }
    
    public int getMode() {
    	return mode;
    }
    
    public void setMode(int mode) {
    	this.mode = mode;
    	// MODE_4 also forces syncMode to 1; any other mode leaves syncMode unchanged.
    	if (mode == Program.MODE_4) this.setSyncMode(1);
    }
    
    public boolean isTimed() {
    	// Only 65535 means untimed. A missing "s60" reads as 0 and so counts as timed.
    	return this.getIntParam("s60") != 65535;
    }
    
    public int getTimedFlag() {
    	if (this.getIntParam("s60") == 65535) return 0;
    	return 1;
    }

    
    public void setTimed(boolean timed) {
    	// Stores TapSyncHelper's encoded interval; isTimed treats any value other than 65535 as
    	// timed.
    	if (timed) putParam("s60", TapSyncHelper.getEncodedInterval());
    	else this.putParam("s60", 65535);
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    public String getName() {
    	if (name == null) return "";
    	return name;
    }
    
    // Default program data
    public void resetDefaults() {
    	// Mode, sync mode, position, targets and "s55" are left as they were. The colors go
    	// through setColor, so s12 to s23 are written only for slots whose color actually changes.
    	// Flags are cleared last.
    	name = "";
    	index = 0;
    	this.putParam("s6", 0);
    	this.putParam("s8", 100);
    	this.putParam("s4", 1000);
    	this.putParam("s32", 0);
    	this.putParam("s51", 0);
    	this.putParam("PROGRAM_BRIGHTNESS", 100);
    	this.putParam("s43", 0);
    	this.putParam("s36", 0);
    	this.putParam("s64", 80);
    	this.putParam("s60", 65535);
    	this.putParam("s7006", 4);
    	this.putParam("CROSSFADE", 0);
    	this.setColor(new ColorModel(Color.RED), 0);
    	this.setColor(new ColorModel(Color.BLUE), 1);
    	this.setColor(new ColorModel(Color.YELLOW), 2);
    	this.setColor(new ColorModel(Color.MAGENTA), 3);
    	this.setFlags(0);
    }
    
    // Common timing parameters.
	// For other parameters use getIntParam().
    
    public int getFadeIn() {
    	return this.getIntParam("s6");
    }
    
    public void setFadeIn(int fadeIn) {
    	this.putParam("s6", fadeIn);
    }
    
    public int getHoldTime() {
    	return this.getIntParam("s51");
    }
    
    public void setHoldTime(int holdTime) {
    	this.putParam("s51", holdTime);
    }
    
    /**
     * "s55" has no flag in getFlagKeys, so a merged program always takes the duration from the
     * child.
     */
    public int getDuration() {
    	return this.getIntParam("s55");
    }
    
    public void setDuration(int duration) {
    	this.putParam("s55", duration);
    }
    
    public int getFadeOut() {
    	return this.getIntParam("s4");
    }
    
    public void setFadeOut(int fadeOut) {
    	this.putParam("s4", fadeOut);
    }
    
    public int getMaxBrightness() {
    	return this.getIntParam("s8");
    }
    
    public void setMaxBrightness(int maxBrightness) {
    	this.putParam("s8", maxBrightness);
    }
    
    public int getColorMode() {
    	return this.getIntParam("s32");
    }
    
    public void setColorMode(int colorMode) {
    	this.putParam("s32", colorMode);
    }
    
    public int getBrightness() {
    	return this.getIntParam("PROGRAM_BRIGHTNESS");
    }
    
    public void setBrightness(int brightness) {
    	this.putParam("PROGRAM_BRIGHTNESS", brightness);
    }
    
    public int getSpeed() {
    	return this.getIntParam("s43");
    }
    
    public void setSpeed(int speed) {
    	this.putParam("s43", speed);
    }
    
    public int getContrast() {
    	return this.getIntParam("s64");
    }
    
    public void setContrast(int contrast) {
    	this.putParam("s64", contrast);
    }
    
    public int getDelayTime() {
    	return this.getIntParam("s36");
    }
    
    public void setDelayTime(int delayTime) {
    	this.putParam("s36", delayTime);
    }
    
    public int getCrossfade() {
    	return this.getIntParam("CROSSFADE");
    }
    
    public void setCrossfade(int crossfade) {
    	this.putParam("CROSSFADE", crossfade);
    }
    
    // other custom program field
    public void setReserved(int reserved) {
    	
    }
    
    public int getReserved() {
    	return 0;
    }
    
    // For program list
    public int compareOrder(Program program) {
    	// Ascending by item id; equal ids compare as 0.
    	if (getItemId() > program.getItemId()) return 1;
    	else if (getItemId() == program.getItemId()) return 0;
    	return -1;
    }
    
    // Brightness/raw brightness methods
    public static int toRawBrightness(int value) {
    	// Maps values onto a falling raw scale with integer division. For example, 0 gives 1, 50
    	// gives 214, 108 gives 156, 500 gives 116 (256-(50+90)), 1100 gives 56, and 5100 gives 52.
    	if (value == 0) return 1;
        if (value <= 108) return 256-(value-8);
        else if (value <= 1100) return 256-((value / 10)+90);
        return 256-((value-1100)/1000+200);
    }
    
    public static int fromRawBrightness(int value) {
    	// Inverts the bands of toRawBrightness. For example, raw 214 gives 50, raw 116 gives 500
    	// ((140-100)*10+100), and raw 52 gives 5100. The top band moves in steps of 1000, so 5150
    	// becomes raw 52 and comes back as 5100.
    	value = 256-value;
    	if (value == 256) return 0;
        if (value <= 100) return value+8;
        else if (value <= 200) return ((value-100) * 10)+100;
        return (((value-200) * 1000))+1100;
    }
    
    
    
}
