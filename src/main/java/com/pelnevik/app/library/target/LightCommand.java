/*
 * Holds one light target (all lights, a set, a model, a group, a tap action, several sets by mask,
 * or a serial query) together with its brightness levels and device flags, and turns it into an
 * encoded command. Constructors record the type and store the value in the field that type uses.
 * matches compares two targets, getDisplayName and toString give text, and buildMessage puts one
 * type-specific parameter on a CommandMessage and returns its encoding. Fields are public and
 * mutable, but the brightness setters copy values into this object's own BrightnessValue instances
 * rather than keep the caller's.
 */
package com.pelnevik.app.library.target;

import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.config.Config;

import java.util.Locale;

public class LightCommand {
	public String label = "";
	public BrightnessValue brightness= new BrightnessValue(1.0);
	public BrightnessValue subMasterBrightness = new BrightnessValue(1.0);
	public BrightnessValue rgbBrightness= new BrightnessValue(0.99f);
	public int index;
	public int setNumber;
	public int setSize;
	public int modelId;
	public int groupId;
	public int slot=-1;
	public int autoBeatConfig=0;
	public int autoBeatFade=0;
	public long lastProgramId=-1;	
	public boolean talkback=false;
	public boolean noPwmControl=false;
	public boolean hasXlr=false;
	public int type;
	public long id;
	public boolean blackout;
	public boolean autoBeat=false;
	public boolean tapped;
	public boolean checked;
	public boolean extended=false;
	public int pixels=1;
	public int hwRev=0;
	public String tapInfo="";
	public int infoCode=0;
	
	/**
	 * Plain int codes read by the switches below; MULTI_SET and MULTI_SET_1..7 (100–107) each get
	 * their own message key, and NONE (-1) matches no case anywhere.
	 */
	public class CommandType {
		public static final int ALL_LIGHTS = 0;
		public static final int BY_SET = 1;
		public static final int BY_MODEL = 2;
		public static final int BY_GROUP = 3;
		public static final int BY_TAPPING = 4;
		public static final int SET_WIZARD = 5;
		public static final int FACTORY_RESET = 6;
		public static final int FACTORY_RESET_ONLY = 7;
		public static final int CRMX_UNPAIR = 8;
		public static final int MULTI_SET = 100;
		public static final int MULTI_SET_1 = 101;
		public static final int MULTI_SET_2 = 102;
		public static final int MULTI_SET_3 = 103;
		public static final int MULTI_SET_4 = 104;
		public static final int MULTI_SET_5 = 105;
		public static final int MULTI_SET_6 = 106;
		public static final int MULTI_SET_7 = 107;
		public static final int SERIAL_INFO = 200;
		public static final int TAPPING_WITH_INFO = 201;
		public static final int NONE = -1;
	}
	
	public LightCommand() {}

	/**
	 * Read only by the MULTI_SET types in buildMessage and toString; no constructor sets it, so
	 * callers assign it directly.
	 */
	public long mask=0;
	
	/**
	 * Stores value only for BY_SET, BY_MODEL and BY_GROUP; the wizard, reset, unpair and tapping
	 * types set tapped instead and ignore value, and all other types leave value unused.
	 */
	private void configure(int type, int value ) {
		this.type = type;
		switch( type ) {
		case CommandType.BY_SET:
			this.setNumber = value;
			break;
		case CommandType.BY_MODEL:
			this.modelId = value;
			break;
		case CommandType.BY_GROUP:
			this.groupId = value;
			break;
		case CommandType.SET_WIZARD:			
		case CommandType.BY_TAPPING:
		case CommandType.FACTORY_RESET:
		case CommandType.FACTORY_RESET_ONLY:	
		case CommandType.CRMX_UNPAIR:
		case CommandType.TAPPING_WITH_INFO:
			tapped=true;
			break;
		}
	}
	
	public LightCommand(int type, int value) {
		configure(type,value);
	}
	
	/**
	 * For TAPPING_WITH_INFO the value is kept as infoCode, e.g. (TAPPING_WITH_INFO, 3, "AB") gives
	 * infoCode 3, tapInfo "AB", tapped true; for any other type info is dropped.
	 */
	public LightCommand(int type, int value, String info ) {
		configure(type,value);
		if(type==CommandType.TAPPING_WITH_INFO) {
			tapInfo = info;
			infoCode = value;
		}
	}
	
	public long serial=0;
	
	/**
	 * Does not call configure, so tapped and the set, model and group fields stay unset whatever
	 * the type; an int literal argument picks the (int, int) constructor instead, so the serial
	 * must be passed as a long.
	 */
	public LightCommand(int type, long serial) {
		this.type = type;
		if(type==CommandType.SERIAL_INFO) {
			this.serial = serial;
		}
	}
	
	/**
	 * Copies brightness by value into this object's own BrightnessValue instances, so later
	 * changes to rhs levels do not show here; serial, mask, autoBeatConfig, autoBeatFade,
	 * lastProgramId, noPwmControl and autoBeat are not copied.
	 */
	public LightCommand(LightCommand rhs) {
		label =  rhs.label;
		id = rhs.id;
		type = rhs.type;
		index = rhs.index;
		setNumber = rhs.setNumber;
		setSize = rhs.setSize;
		modelId = rhs.modelId;
		groupId = rhs.groupId;
		rgbBrightness.setValue(rhs.rgbBrightness.getValue());
		subMasterBrightness.setValue(rhs.subMasterBrightness.getValue());
		brightness.setValue(rhs.brightness.getValue());
		blackout = rhs.blackout;
		tapped = rhs.tapped;
		slot = rhs.slot;		
		checked = rhs.checked;
		extended = rhs.extended;	
		talkback = rhs.talkback;
		hasXlr = rhs.hasXlr;
		pixels  = rhs.pixels;
		hwRev = rhs.hwRev;
		infoCode = rhs.infoCode;
		tapInfo = rhs.tapInfo;
	}
	
	/**
	 * Limits to 1..254 inclusive, e.g. 0 gives 1, 300 gives 254, 17 stays 17.
	 */
	public static int clampSetNumber( int number) {
		if(number > 254) {
			number=254;
		} else if( number< 1) {
			number=1;
		}
		return number;
	}
	
	/**
	 * Appends " " and the set number only for BY_SET with a positive number and set numbers not
	 * hidden by Config, e.g. label "Stage", set 3 gives "Stage 3"; otherwise the label alone.
	 */
	public String getDisplayName() {
		String ret = label;
		if( type == CommandType.BY_SET && setNumber > 0 ) {
			if( Config.HIDE_SET_NUMBERS ) {
				ret = label;
			} else {
				ret += " " + String.valueOf(setNumber);
			}
		}
		return ret;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setId( long id ) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}

	/**
	 * Copies the level, so later changes to b do not show here; a null b throws
	 * NullPointerException.
	 */
	public void setBrightness( BrightnessValue b ) {
		this.brightness.setValue(b.getValue());
	}
	
	/**
	 * Returns the live instance, so changes made through it alter this command.
	 */
	public BrightnessValue getBrightness() {
		return brightness;
	}
	
	public void setSubMasterBrightness( BrightnessValue b ) {
		this.subMasterBrightness.setValue(b.getValue());
	}
	
	public BrightnessValue getSubMasterBrightness() {
		return subMasterBrightness;
	}
	
	public void setBlackout( boolean blackout ) {
		this.blackout = blackout;
	}
	
	public boolean isBlackout() {
		return blackout;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked=checked;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Types must be equal first; ALL_LIGHTS and both tapping types then always match, BY_SET needs
	 * both set number and set size to agree, and any other type never matches.
	 */
	public boolean matches( LightCommand rhs ) {
		if( rhs.type != type ) {
			return false;
		}
		if( rhs.type == CommandType.ALL_LIGHTS) {
			return true;
		}
		if( rhs.type == CommandType.BY_TAPPING) {
			return true;
		}
		if( rhs.type == CommandType.TAPPING_WITH_INFO) {
			return true;
		}
		// BY_MODEL and BY_GROUP match when their ids agree.
		if( rhs.type == CommandType.BY_MODEL && rhs.modelId == modelId ) {
			return true;
		}
		if( rhs.type == CommandType.BY_GROUP && rhs.groupId == groupId ) {
			return true;
		}
		// Same set number but a different set size does not match; SET_WIZARD, the reset types,
		// MULTI_SET types and SERIAL_INFO fall through to false even when both types are equal.
		if( rhs.type == CommandType.BY_SET && rhs.setNumber == setNumber && rhs.setSize == setSize ) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		switch( type ) {
		case CommandType.ALL_LIGHTS:
			return "ALL LIGHTS BRIGHT:" + brightness.toString() + " SUBM:" + subMasterBrightness.toString() + " PRGB:" + rgbBrightness.toString() + " BLCKOUT:" + Boolean.toString(blackout);
		case CommandType.BY_SET:
			return "BY SET #" + setNumber + " BRIGHT:" + brightness.toString()  + " SUBM:" + subMasterBrightness.toString() + " PRGB:" + rgbBrightness.toString() + " BLCKOUT:" + Boolean.toString(blackout);
		case CommandType.BY_MODEL:
			return "BY MODEL " + modelId + " BRIGHT:" + brightness.toString()  + " SUBM:" + subMasterBrightness.toString() + " PRGB:" + rgbBrightness.toString() + " BLCKOUT:" + Boolean.toString(blackout);
		case CommandType.BY_GROUP:
			return "BY GROUP " + groupId;
		case CommandType.BY_TAPPING:
			return "BY TAPPING";
		case CommandType.SET_WIZARD:
			return "SET WIZARD " + setNumber + ": " + setSize;
		case CommandType.FACTORY_RESET:
			return "FACTORY RESET";
		case CommandType.FACTORY_RESET_ONLY:
			return "FACTORY RESET ONLY";
		case CommandType.CRMX_UNPAIR:
			return "CRMX UNPAIR";
		case CommandType.MULTI_SET:
			// Only MULTI_SET (100) reaches this case, giving 100 - 101 + 1 = 0; MULTI_SET_1..7 and
			// SERIAL_INFO have no case and return "NONE".
			return "BY MULTI SET #" + (type - CommandType.MULTI_SET_1 + 1) + " mask " + mask;
		case CommandType.TAPPING_WITH_INFO:
			return "BY TAPPING WITH INFO: " + tapInfo;
		}
		return "NONE";
	}
	
	/**
	 * Adds at most one parameter chosen by type; SET_WIZARD, NONE and unknown types add nothing
	 * and return the encoding of an empty message.
	 */
	public String buildMessage() {
		CommandMessage message = new CommandMessage();
		switch( type ) {
		case LightCommand.CommandType.ALL_LIGHTS:
			// ALL_LIGHTS sends the fixed value 19 under the same key BY_GROUP uses for its group
			// id.
			message.putParam("s99", 19);
			break;
		case LightCommand.CommandType.BY_SET:
			message.putParam("s88", setNumber);
			break;
		case LightCommand.CommandType.BY_MODEL:
			message.putParam("s84", modelId);	
			break;
		case LightCommand.CommandType.BY_GROUP:
			message.putParam("s99",groupId);
			break;
		case LightCommand.CommandType.BY_TAPPING:
			// The s2001 key carries a per-action code: 4 for tapping, 7 factory reset, 8 reset
			// only, 9 unpair.
			message.putParam("s2001",4);
			break;
		case LightCommand.CommandType.SET_WIZARD:
			break;
		case LightCommand.CommandType.FACTORY_RESET:
			message.putParam("s2001",7);	
			break;
		case LightCommand.CommandType.FACTORY_RESET_ONLY:
			message.putParam("s2001",8);	
			break;
		case LightCommand.CommandType.CRMX_UNPAIR:
			message.putParam("s2001",9);
			break;
		case LightCommand.CommandType.MULTI_SET:
			// Each multi-set type uses its own key, s620 through s627, with the whole mask as the
			// value.
			message.putParam("s620",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_1:
			message.putParam("s621",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_2:
			message.putParam("s622",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_3:
			message.putParam("s623",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_4:
			message.putParam("s624",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_5:
			message.putParam("s625",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_6:
			message.putParam("s626",mask);
			break;
		case LightCommand.CommandType.MULTI_SET_7:
			message.putParam("s627",mask);
			break;
		case LightCommand.CommandType.SERIAL_INFO:
		{
			// extended picks key s507 over s505; the serial becomes uppercase hex padded to 8
			// digits, e.g. 0x1A2B gives "00001A2B", while larger or negative values give more
			// digits, up to 16.
			if(extended) {
				message.putParam("s507",String.format(Locale.ENGLISH, "%08X",serial));
			} else {
				message.putParam("s505",String.format(Locale.ENGLISH, "%08X",serial));
			}
		}
		break;
		case LightCommand.CommandType.TAPPING_WITH_INFO:
		{
			// Two hex fields, infoCode then 00, followed by tapInfo, e.g. infoCode 3 and "AB" give
			// "0300AB"; an infoCode above 255 widens the first field, e.g. 300 gives "12C00".
			message.putParam("s612",String.format("%02X%02X",infoCode,0)+tapInfo);
		}
		}
		return message.getEncoded();
	}

	

	
}
