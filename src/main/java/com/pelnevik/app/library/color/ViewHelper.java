package com.pelnevik.app.library.color;

import android.content.res.Resources;
import android.view.View;

import com.pelnevik.app.library.R;

import java.util.Locale;

/**
 * Provides a number of utility methods for working with views and
 * view content.
 */
public class ViewHelper {
    /**
     * Compute the absolute left side of a view evaluated relative to the root view.
     */
    public static int getAbsoluteLeft(View view)
    {
        // Recursion stops at the view whose parent is the root; a view that is itself the root
        // would climb past it.
        if(view.getParent() == view.getRootView())
            return view.getLeft();
        else
            return view.getLeft() + getAbsoluteLeft((View)(view.getParent()));
    }

    /**
     * Determine if a point is inside of a specified view.
     *
     * @param v The view in question.
     * @param x The x location to check, relative to the view.
     * @param y The y location to check, relative to the view.
     * @return True if the point is inside of the specified view.
     */
    public static boolean isPointInside(View v, float x, float y)
    {
        boolean isLeftOf;
        boolean isRightOf;
        boolean isAboveOf;
        boolean isBelowOf;

        isLeftOf = x < 0;
        isRightOf = x > v.getWidth();
        isAboveOf = y < 0;
        isBelowOf = y > v.getHeight();

        return !isLeftOf && !isRightOf && !isAboveOf && !isBelowOf;
    }

    /**
     * For a wheel transform and degrees located at (x,y) relative to the center of the wheel,
     * return the rotational angle relative to the top of the wheel, where the top of the wheel
     * is angle 0, and rotations are clockwise.
     *
     * @param x Coordinate relative to center of wheel.
     * @param y Coordinate relative to center of wheel.
     * @return The rotation angle in degrees, where the top of the wheel is angle 0.0.
     */
    public static float getAngle(float x, float y)
    {
        // y / x is infinite when x is 0; atan then gives plus or minus 90, so the quadrant fix
        // below still works. At (0, 0) it is NaN.
        float angle = (float)(180 * Math.atan(y / x) / Math.PI);

        // Turns atan's -90..90 result into a clockwise bearing from the top. Example: (1, 1) gives
        // 45, and (-1, -1) gives 225.
        if(x >= 0 && y >= 0)
            angle = 90 - angle;
        else if(x >= 0 && y < 0)
            angle = Math.abs(angle) + 90;
        else if(x < 0 && y < 0)
            angle = 90 - angle + 180;
        else if(x < 0 && y >= 0)
            angle = Math.abs(angle) + 270;

        return angle;
    }

    /**
     * Determine the magnitude of the vector (x, y).  That is sqrt(x*x + y*y)
     * @param x The x-axis coordinate of the vector.
     * @param y The y-axis coordinate of the vector.
     * @return The magnitude of the vector.
     */
    public static float magnitude(float x, float y)
    {
        return (float)Math.sqrt((x*x) + (y*y));
    }

    /**
     * Format a raw period value into a displayable time.
     *
     * @param value The period to format.
     * @return The resulting displayable string.
     */
    public static String formatPeriod(int value)
    {
        // Reverses the raw scale: raw 255 gives 1 and raw 256 gives 0, which is "Stop". Raw values
        // 0..255 map to 256..1.
        value = 255 - value + 1;

        if(value == 0)
            return "Stop";

        // Map the raw value onto a piecewise scale in hundredths of a second
        if (value <= 100) {
            value += 8;
        } else if (value <= 200) {
            value = 100 + (value - 100) * 10;
        } else {
            value = 1100 + (value - 200) * 1000;
        }

        int period_mins = value / 6000;
        int period_secs = (value % 6000) / 100;
        // The third field holds hundredths of a second despite the name.
        int period_milliSecs = (value % 6000) % 100;

        return String.format(Locale.ENGLISH, "%01dm %02d.%02ds", period_mins, period_secs,
                period_milliSecs);
    }

    /**
     * Format a brightness to a percentage.
     *
     * @param value The brightness to format.
     * @return The displayable string.
     */
    public static String formatPercent(int value)
    {
        // Truncates, so 254 gives 99% and only 255 gives 100%.
        int percent = (int)(((float)value / 255) * 100);

        return String.valueOf(percent) + "%";
    }

    /**
     * Format a raw frequency value to a displayable string
     *
     * @param value The raw frequency value.
     * @return The displayable string.
     * @see #formatPeriod(int)
     */
    public static String formatFrequency(int value)
    {
        // Raw 255 gives 100/4 = 25 Hz; raw 0 gives 100/259, about 0.38 Hz.
        float frequency = 100.0f / (255.0f - value + 4.0f);

        // The fraction is truncated, not rounded, to two digits.
        return String.format(Locale.ENGLISH, "%01d.%02d Hz", (int)frequency, (int)((frequency*100) - (int)frequency*100));
    }

    /**
     * Convert a period in milliseconds to BPM
     *
     * @param value The period to convert.
     * @return The BPM frequency.
     */
    public static int toBpm(int value)
    {
        // It is 60*1000 milliseconds in 1 minute, and the value given is the period so we
        // divide to get back the rate.
        return (60 * 1000) / value;
    }

    public static String zeroPad4(int number)
    {
        String versionString = String.valueOf(number);
        // Left-pads to 4 digits; numbers with more than 4 digits are returned unchanged, for
        // example 12345 stays "12345".
        return ("0000" + versionString).substring(versionString.length());
    }

    /**
     * Appends a query parameter to the url-encoded query string.  Will correctly add in '&' for subsequent
     * parameters.
     * @param key The parameter name.
     * @param value The parameter value.
     * @return The appended parameter.
     */
    public static String buildQueryParam(String key, String value) {
        // Always ends with '&', so a query built by repeated calls keeps a trailing '&'. A null
        // value emits the key alone.
        return key+(value != null? "="+value : "")+"&";
    }

    /**
     * Get the human-readable name of the regulatory region.
     */
    public static String getRegionName(int regionCode, Resources resources) {

        // Codes are not contiguous; any code not listed, including 4..10 and 12, shows the not-set
        // text.
        switch (regionCode) {

            case 0:
                return resources.getString(R.string.pref_rf_region_dialog_option_eu);

            case 1:
                return resources.getString(R.string.pref_rf_region_dialog_option_us);

            case 2:
                return resources.getString(R.string.pref_rf_region_dialog_option_is);

            case 3:
                return resources.getString(R.string.pref_rf_region_dialog_option_eu500mw);

            case 13:
                return resources.getString(R.string.pref_rf_region_dialog_option_ru);

            case 14:
                return resources.getString(R.string.pref_rf_region_dialog_option_ko);

            case 15:
                return resources.getString(R.string.pref_rf_region_dialog_option_jp);

            case 11:
                return resources.getString(R.string.pref_rf_region_dialog_option_si);

            default:
                return resources.getString(R.string.pref_rf_region_dialog_option_notset);
        }

    }

    /**
     * Get the human-readable title of the regulatory region.
     */
    public static String getRegionTitle(int regionCode, Resources resources) {
        return resources.getString(R.string.pref_rf_region_title) +
                " ("+getRegionName(regionCode, resources)+")";
    }
}
