package com.pelnevik.app.library.dmx;

/**
 * Represents a DMX channel
 *
 */
public class DmxChannel {

	/**
	 * Channel address
	 */
	public int address = 1;
	
	/**
	 * How many channels address holds
	 */
	public int channelCount = 1;
	
	/**
	 * Description
	 */
	public String name, description;
	
	/**
	 * States
	 */
	public boolean inverted = false;
	public boolean hidden = false;
	public boolean locked = false;

}
