/*
 * Maps strobe seek progress to speed on a log scale (progress 0 gives 0, progress 99 gives 248)
 * and back.
 */
package com.pelnevik.app.library.editor;

public class SpeedScale {
	public static final int progressToSpeed(int progress) {
		// Speed is round(log10(progress + 1) * 124), e.g. progress 9 gives 124; the cap matters at
		// progress 100, which would give 249.
		final int speed = (int) Math.round((Math.log10(progress + 1) * 124));
		return speed > 248 ? 248 : speed;
	}

	public static final int speedToProgress(int speed) {
		// Inverse curve: 10^(speed / 124) - 1, rounded, e.g. speed 124 gives 9 and speed 248 gives
		// 99.
		return (int) (Math.round(Math.pow(10, (speed * 2f / 248f)) - 1));
	}
}
