/*
 * Builds a fixed catalog of lighting effects from string resources and lets callers list them by
 * group or look one up by numeric id. The constructor runs nine init methods; each fills an
 * EffectGroup with Effect entries and registers it in groupsByName under a name constant.
 * initEffects then copies those groups into effectGroups in display order. findEffect walks that
 * array and asks each group's id map in turn, so every lookup depends on construction having
 * finished. Effect and EffectGroup are inner classes, so they can only be created through an
 * EffectsHelper instance.
 */
package com.pelnevik.app.library.color;

import android.content.res.Resources;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;

import java.util.HashMap;

public class EffectsHelper {

	private static final String TAG = "EffectsHelper";

	public static final boolean DEBUG = Config.DEBUG;
	
	/**
	 * The whole catalog is built here, once; labels are read from res at this point and stored as
	 * plain strings on each effect.
	 */
	public EffectsHelper(Resources res){
		initEffects(res);
	}
	
	/**
	 * Keyed by the EffectGroup name constants, not by the localized group names; it is filled by
	 * the init methods and read only by initEffects to order the groups.
	 */
	private HashMap<String, EffectGroup> groupsByName = 
			new HashMap<String, EffectGroup>();
	
	
	/**
	 * Display order of the groups; both getGroups and findEffect read this array.
	 */
	private EffectGroup[] effectGroups;
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Effects Builder
	//////////////////////////////////////////////////////////////////////////////////////

	private void initEffects(Resources res) {

		// Every init call must run before the array below is built, because the array pulls each
		// group out of groupsByName by key.
		initStatic(res);
		initFade(res);
		initSpiral(res);
		initRunner(res);
		initFire(res);
		initRainbow(res);
		initRandomFade(res);
		initRandomMover(res);
		initRandomMoverWithBackground(res);

		// This order is both the display order and the search order of findEffect; a key not put
		// by an init call above would leave a null slot that findEffect dereferences.
		effectGroups = new EffectGroup[] {
				groupsByName.get(EffectGroup.STATIC),
				groupsByName.get(EffectGroup.FADE),
				groupsByName.get(EffectGroup.SPIRAL),
				groupsByName.get(EffectGroup.RUNNER),
				groupsByName.get(EffectGroup.FIRE),
				groupsByName.get(EffectGroup.RAINBOW),
				groupsByName.get(EffectGroup.RANDOM_FADE),
				groupsByName.get(EffectGroup.RANDOM_MOVER),
				groupsByName.get(EffectGroup.RANDOM_MOVER_WITH_BACKGROUND),
		};

	}

	//////////////////////////////////////////////////////
	//
	//
	// Accessing
	//
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Searches through all effect groups to find a matching effect id
	 * @param effectId The effect to find
	 * @return the matching effect, or a new empty effect if none matches
	 */
	public Effect findEffect(int effectId){
		
		// Fallback when no group knows the id: a fresh Effect keeps its field defaults, such as
		// speeds of -1, level 4 and a null label, so callers always get an object back.
		Effect result = new Effect();
		for (EffectGroup g : effectGroups) {
			// Ids are matched as strings because each group keys its map by
			// String.valueOf(effectId); effectType plays no part, and several effects share one
			// type (type 7 appears in Fade and in both random mover groups).
			Effect e = g.findEffect(String.valueOf(effectId));
			
			if (e != null){
				result = e;
				// The first match in display order wins; each id built here is registered in only
				// one group, so at most one group can match.
				break;
			}
		}
		
		return result;
	}
	


	/**
	 * @return all effect groups in display order
	 */
	public EffectGroup[] getGroups(){
		// Returns the field itself, so changes callers make to this array affect later findEffect
		// calls.
		return effectGroups;
	}

	//////////////////////////////////////////////////////
	//
	//
	// Definitions
	//
	//
	//////////////////////////////////////////////////////

	/**
	 * Option values used by the effects
	 */
	public static class EffectConstants{
		
		// how many color choices
		public static final int COLORS_TWO = 2, COLORS_THREE = 3, COLORS_FOUR = 4;

		// Some effects have the extended on/off modes
		public static final int MODE_OFF = 0, MODE_ON = 1, MODE_TWO = 2;

		
		/**
		 * Motion direction
		 */
		public static final int DIRECTION_FORWARD = 0, DIRECTION_REVERSE = 1,
				DIRECTION_BOTH = 2, DIRECTION_STEP = 3;
		
		/**
		 * Speeds
		 */
		public static final int SPEED_OFF = 0, SPEED_LOW = 1, SPEED_MEDIUM = 2, SPEED_HIGH = 3,
				SPEED_MAX = 4, SPEED_EXTRA = 5, SPEED_ULTRA = 6;

		/**
		 * Dimmer levels
		 */
		public static final int LEVEL_ZERO = 0;
		
		/**
		 * Kinds
		 */
		public static final int KIND_ZERO = 0, KIND_ONE = 1, KIND_TWO = 2, KIND_THREE = 3;
		
		/**
		 * Effect speed labels
		 */
		public static final String[] BPM_RANGES = new String[]{ "OFF", "30-65 BPM", "55-95 BPM", "85-180 BPM", "38-100 BPM", "55-150 BPM" };
	
	}
	
	
	
	/**
	 * A single effect 
	 *
	 */
	public class Effect {
		/**
		 * Copied from the owning group by addEffect when the effect is added.
		 */
		public int groupIndex;
		public int effectId;
		/**
		 * Not unique across effects: type 0 is used by effect 0 and by effect 101, so effects are
		 * looked up by effectId.
		 */
		public int effectType;
		public String label;
		public String subtitle;
		public boolean hasColorPicker;
		public boolean usesSecondaryColor;
		public boolean reverse;
		/**
		 * The amount this effect can control color 
		 */
		public int colorCount;
		public int channelsPerPixel;
		/**
		 * For speed 
		 */
		public int speedMin = -1, speedStep = -1, speedMax = -1;
		public int motionDirection;
		public int pixelsPerGroup;
		public int loop;
		
		public boolean blinking = false;
		
		/**
		 * Stays 0 for effects that never set it, for example every Runner, Spiral and Fade entry.
		 */
		public int interval = 0;
		
		/**
		 * Every effect that assigns level uses 4, so this default matches the explicit values.
		 */
		public int level = 4;
		
	}

	/**
	 * A named group of effects, indexed by effect id
	 * 
	 */
	public class EffectGroup {
		/**
		 * addEffect copies this value into each effect at the moment it is added, so it has to be
		 * set before effects are added to have any effect on them.
		 */
		public int groupIndex;
		public int groupId;
		public String groupName;
		/**
		 * Keyed by String.valueOf(effectId); this map, not the effects array, is what findEffect
		 * and hasEffect search.
		 */
		public HashMap<String, Effect> effectsById = new HashMap<String, Effect>();
		/**
		 * Slots fill in insertion order, which is the order getEffects returns, not id order.
		 */
		public Effect[] effects;

		/**
		 * The capacity fixes the array length; each init method passes exactly the number of
		 * effects it then adds.
		 */
		public EffectGroup(int capacity) {
			effects = new Effect[capacity];
		}

		/**
		 * Add an effect to the group AND index
		 * @param e effect to add
		 */
		public void addEffect(Effect e) {
			
			
			// The map size doubles as the next free slot: after two adds, size 2 puts the third
			// effect at effects[2]. When the array is full the effect is logged and left out of
			// the array, yet it still goes into the map below, so findEffect can find it while
			// getEffects does not list it. A repeated id replaces its map entry without growing
			// the size, so the next effect lands in the same slot.
			if (effectsById.size() == effects.length)
				Log.e(TAG, groupName+" is full.");
			else
				effects[effectsById.size()] = e;

			// Runs whether or not the array had room for the effect.
			e.groupIndex = groupIndex;
			effectsById.put(String.valueOf(e.effectId), e);

		}

		/**
		 * Find an effect by id from the group
		 * 
		 * @param key effect id as string
		 * @return the effect, or null
		 */
		public Effect findEffect(String key) {
			// Returns null for an unknown key; EffectsHelper.findEffect relies on that null to
			// move on to the next group.
			return effectsById.get(key);
		}
		
		/**
		 * Returns the backing array itself; trailing slots stay null if fewer effects than the
		 * capacity were added.
		 */
		public Effect[] getEffects(){
			return effects;
		}
		
		/**
		 * Find whether the group has a specific effect
		 * @param effectId effect to look for
		 * @return true if present
		 */
		public boolean hasEffect(int effectId){
			// Converts the id the same way addEffect does, so the int is compared against the
			// stored String keys.
			return effectsById.containsKey(String.valueOf(effectId));
		}

		/**
		 * These are keys into groupsByName only; the names shown to users come from string
		 * resources in the init methods. Static fields are allowed in this inner class because
		 * they are compile-time constants.
		 */
		public static final String STATIC = "Static", FADE =
				"Fade", SPIRAL = "Spiral", RUNNER =
				"Runner", FIRE =
				"Fire", RAINBOW = "Rainbow", RANDOM_FADE =
				"Random fade", RANDOM_MOVER = "Random mover", RANDOM_MOVER_WITH_BACKGROUND = "Random mover with background";

		public int getCapacity() {
			return effects.length;
		}
	}

	/**
	 * Same pattern as every init method: build a group sized for its entries, add each Effect,
	 * then register the group under its name constant.
	 */
	private void initRandomMoverWithBackground(Resources res) {

		// Capacity 2 matches the two entries added below.
		EffectGroup group = new EffectGroup(2);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_random_moving_with_bg);
		group.groupId = 141;

		{
			Effect entry = new Effect();
			entry.effectId = 141;
			entry.effectType = 7;
			entry.label = res.getString(R.string.effect_name_ramdom_with_background);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.pixelsPerGroup = 2;
			entry.motionDirection = 0;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.loop = 0;
			entry.speedMin = 80;
			entry.speedStep = 0;
			entry.speedMax = 100;
			entry.colorCount = 4;
			entry.reverse = true;
			entry.level = 4;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 143;
			entry.effectType = 7;
			entry.label = res.getString(R.string.effect_name_moving_strobe_with_background);
			entry.subtitle = "";
			entry.channelsPerPixel = 2;
			entry.pixelsPerGroup = 2;
			entry.motionDirection = 0;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.loop = 0;
			entry.speedMin = 1;
			entry.speedStep = 5;
			entry.speedMax = 100;
			entry.colorCount = 4;
			entry.reverse = true;
			// blinking is set only on the strobe variants, 143 here and 123 in the random mover
			// group; every other effect keeps the false default.
			entry.blinking = true;
			entry.level = 4;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.RANDOM_MOVER_WITH_BACKGROUND, group);
	}

	private void initRandomMover(Resources res) {

		EffectGroup group = new EffectGroup(2);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_random_moving);
		group.groupId = 121;

		{
			Effect entry = new Effect();
			entry.effectId = 121;
			entry.effectType = 7;
			entry.label = res.getString(R.string.effect_name_moving_random);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.pixelsPerGroup = 2;
			entry.motionDirection = 0;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.speedMin = 80;
			entry.speedStep = 0;
			entry.colorCount = 4;
			entry.speedMax = 100;
			entry.reverse = false;
			entry.interval = 0;
			entry.level = 4;
			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 123;
			entry.effectType = 7;
			entry.label = res.getString(R.string.effect_name_random_moving_strobe);
			entry.subtitle = "";
			entry.channelsPerPixel = 2;
			entry.pixelsPerGroup = 2;
			entry.motionDirection = 0;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.speedMin = 0;
			entry.speedStep = 5;
			entry.speedMax = 100;
			entry.colorCount = 4;
			entry.reverse = false;
			entry.blinking = true;
			entry.interval = 0;
			entry.level = 4;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.RANDOM_MOVER, group);
	}

	private void initRandomFade(Resources res) {

		// Capacity 3 for ids 101, 102 and 104.
		EffectGroup group = new EffectGroup(3);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_random_simple);
		group.groupId = 101;

		{
			Effect entry = new Effect();
			entry.effectId = 101;
			entry.effectType = 0;
			entry.label = res.getString(R.string.effect_name_onecolor_random);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.pixelsPerGroup = 2;
			entry.motionDirection = 0;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.speedMin = 0;
			entry.speedStep = 0;
			entry.speedMax = 100;
			entry.colorCount = 4;
			entry.reverse = false;
			entry.interval = 2;
			entry.level = 4;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 102;
			entry.effectType = 1;
			entry.label = res.getString(R.string.effect_name_twocolor_random);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.pixelsPerGroup = 2;
			entry.motionDirection = 0;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.speedMin = 0;
			entry.speedStep = 0;
			entry.speedMax = 100;
			entry.colorCount = 4;
			entry.reverse = false;
			entry.interval = 2;
			entry.level = 4;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 104;
			entry.effectType = 3;
			entry.label = res.getString(R.string.effect_name_fourcolor_random);
			entry.subtitle = "";
			// Four pixels per group here, against two for the other random fade entries.
			entry.pixelsPerGroup = 4;
			entry.motionDirection = 0;
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = true;
			entry.usesSecondaryColor = true;
			entry.speedMin = 0;
			entry.speedStep = 0;
			entry.speedMax = 100;
			entry.colorCount = 4;
			entry.reverse = false;
			entry.interval = 2;
			entry.level = 4;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.RANDOM_FADE, group);
	}

	private void initRainbow(Resources res) {

		EffectGroup group = new EffectGroup(1);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_rainbow);
		group.groupId = 15;

		{
			Effect entry = new Effect();
			entry.effectId = 15;
			entry.effectType = 15;
			// The label reuses the group name string, as the Fire entry does.
			entry.label = res.getString(R.string.effect_group_rainbow);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			// Only speedMin is set, so speedStep and speedMax stay at their -1 defaults.
			entry.speedMin = 100;
			entry.hasColorPicker = false;
			entry.colorCount = 0;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;
			entry.interval = 3;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.RAINBOW, group);
	}

	private void initFire(Resources res) {

		EffectGroup group = new EffectGroup(1);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_fire);
		group.groupId = 16;

		{
			Effect entry = new Effect();
			entry.effectId = 16;
			entry.effectType = 16;
			entry.label = res.getString(R.string.effect_group_fire);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;

			entry.hasColorPicker = false;
			entry.colorCount = 2;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;
			entry.interval = 3;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.FIRE, group);
	}

	private void initRunner(Resources res) {

		// Five slots for ids 8, 9, 11, 10 and 12, added in that order.
		EffectGroup group = new EffectGroup(5);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_runner);
		group.groupId = 8;

		{
			Effect entry = new Effect();
			entry.effectId = 8;
			entry.effectType = 8;
			entry.label = res.getString(R.string.effect_name_simple);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;

			entry.hasColorPicker = false;
			entry.colorCount = 2;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}
		{
			Effect entry = new Effect();
			entry.effectId = 9;
			entry.effectType = 9;
			entry.label = res.getString(R.string.effect_name_double);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 2;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		{

			Effect entry = new Effect();
			entry.effectId = 11;
			entry.effectType = 11;
			entry.label = res.getString(R.string.effect_name_flag);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 4;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		{
			// Added after id 11, so effect 10 sits fourth in getEffects even though its id is
			// lower.
			Effect entry = new Effect();
			entry.effectId = 10;
			entry.effectType = 10;
			entry.label = res.getString(R.string.effect_name_twocolors);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 3;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		{

			Effect entry = new Effect();
			entry.effectId = 12;
			entry.effectType = 12;
			entry.label = res.getString(R.string.effect_name_doubleflag);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 3;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.RUNNER, group);
	}

	private void initSpiral(Resources res) {

		EffectGroup group = new EffectGroup(2);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_spiral);
		group.groupId = 14;

		{
			Effect entry = new Effect();
			// usesSecondaryColor ends up false here, because the later assignment below overrides
			// this one.
			entry.usesSecondaryColor = true;
			entry.effectId = 14;
			entry.effectType = 14;
			entry.label = res.getString(R.string.effect_name_spiral2color);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.colorCount = 2;
			entry.reverse = false;

			group.addEffect(entry);
		}

		{
			// Id 13 is added after id 14, so the four-color spiral is listed second.
			Effect entry = new Effect();
			entry.effectId = 13;
			entry.effectType = 13;
			entry.label = res.getString(R.string.effect_name_spiral4color);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 4;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.SPIRAL, group);
	}

	private void initFade(Resources res) {

		// Capacity 4 for ids 4 to 7; the group id 7 is also the id of the last entry.
		EffectGroup group = new EffectGroup(4);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_fade);
		group.groupId = 7;

		{
			Effect entry = new Effect();
			entry.effectId = 4;
			entry.effectType = 4;
			entry.label = res.getString(R.string.effect_name_fade1color);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.colorCount = 4;
			entry.reverse = false;

			group.addEffect(entry);
		}
		{
			Effect entry = new Effect();
			entry.effectId = 5;
			entry.effectType = 5;
			entry.label = res.getString(R.string.effect_name_fade2colors);
			entry.subtitle = "";

			entry.usesSecondaryColor = true;
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 4;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 6;
			entry.effectType = 6;
			entry.label = res.getString(R.string.effect_name_fade3colors);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.usesSecondaryColor = true;
			entry.colorCount = 4;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 7;
			// Type 7 is shared with both random mover groups, which is why lookups go by effectId
			// rather than type.
			entry.effectType = 7;
			entry.label = res.getString(R.string.effect_name_fade4colors);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 4;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;

			group.addEffect(entry);
		}

		groupsByName.put(EffectGroup.FADE, group);
	}

	private void initStatic(Resources res) {

		// In this group ids 0 to 3 equal both their effectType and their position in the effects
		// array.
		EffectGroup group = new EffectGroup(4);

		// Initialize group
		group.groupName = res.getString(R.string.effect_group_static);
		group.groupId = 3;

		{
			Effect entry = new Effect();
			entry.effectId = 0;
			entry.effectType = 0;
			entry.label = res.getString(R.string.effect_name_static1color);
			entry.subtitle = "";
			entry.usesSecondaryColor = true;
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			// colorCount climbs from 1 to 4 across the four static entries.
			entry.colorCount = 1;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;
			entry.interval = 1;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 1;
			entry.effectType = 1;
			entry.label = res.getString(R.string.effect_name_static2colors);
			entry.subtitle = "";
			entry.usesSecondaryColor = true;
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 2;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;
			entry.interval = 1;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 2;
			entry.effectType = 2;
			entry.label = res.getString(R.string.effect_name_static3colors);
			entry.subtitle = "";
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 3;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			// This later assignment wins, so effect 2 ends with usesSecondaryColor true, unlike
			// the other static entries.
			entry.usesSecondaryColor = true;
			entry.reverse = false;
			entry.interval = 1;

			group.addEffect(entry);
		}

		{
			Effect entry = new Effect();
			entry.effectId = 3;
			entry.effectType = 3;
			entry.label = res.getString(R.string.effect_name_static4colors);
			entry.subtitle = "";
			entry.usesSecondaryColor = true;
			entry.channelsPerPixel = 3;
			entry.hasColorPicker = false;
			entry.colorCount = 4;
			entry.usesSecondaryColor = false;
			entry.loop = 1;
			entry.reverse = false;
			entry.interval = 1;

			group.addEffect(entry);
		}

		// Registered under STATIC so that initEffects can place this group first.
		groupsByName.put(EffectGroup.STATIC, group);
	}

}
