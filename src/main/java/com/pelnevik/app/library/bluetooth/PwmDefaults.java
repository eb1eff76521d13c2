package com.pelnevik.app.library.bluetooth;

/**
 * The PWM values the anti-flicker dialog starts from when a light has not reported its own yet.
 */
public class PwmDefaults {
    /** A frame rate the dialog's fps picker lists, whose PWM table is the exact 1200 Hz one */
    private static final float DEFAULT_FPS = 24f;
    /**
     * Change this together with DEFAULT_FPS, whose exact table is the one for this frequency.
     */
    private static final float DEFAULT_FREQUENCY = 1200f;

    public static float getDefaultFps() {
        return DEFAULT_FPS;
    }

    public static float getDefaultFrequency() {
        return DEFAULT_FREQUENCY;
    }
}
