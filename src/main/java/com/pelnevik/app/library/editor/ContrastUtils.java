package com.pelnevik.app.library.editor;

import android.graphics.Color;

/**
 * Static helpers for picking a readable text {@link Color}.
 */
public class ContrastUtils {

	/**
	 * Determine if text should be dark or light based on background color.
	 *
	 * @param color
	 *            - background color
	 * @return either {@link Color#WHITE} or {@link Color#BLACK}
	 */
	public static int contrastingTextColor(int color) {
		// Weighted luma with 299/587/114 per mille; e.g. pure red gives 76, below 128, so white
		// text.
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128 ? Color.BLACK : Color.WHITE;
	}
}
