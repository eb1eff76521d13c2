package com.pelnevik.app.library.hints;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;

import java.util.HashMap;

/**
 * One-time hints keyed by name. A hint is shown once, as a small popup at a view of the screen,
 * and is then remembered as shown; the shown flags are kept in their own preferences file. The
 * menu's hints item clears them all, so every hint shows again.
 */
public class HintTracker {

    /**
     * A file of its own, so the clear() in show() wipes only the hint flags.
     */
    private static final String PREFS_NAME = "hints";

    /**
     * The text of each hint by its key
     */
    private static final HashMap<String, Integer> HINT_TEXTS = new HashMap<>();
    static {
        HINT_TEXTS.put("launcher", R.string.hint_launcher);
        HINT_TEXTS.put("connect_asterabox", R.string.hint_connect_asterabox);
        HINT_TEXTS.put("tapsync", R.string.hint_tapsync);
        HINT_TEXTS.put("use_editor", R.string.hint_use_editor);
        HINT_TEXTS.put("slide_launcher", R.string.hint_slide_launcher);
        HINT_TEXTS.put("editor", R.string.hint_editor);
        HINT_TEXTS.put("close_colorpicker", R.string.hint_close_colorpicker);
        HINT_TEXTS.put("targets", R.string.hint_targets);
        HINT_TEXTS.put("multi_target", R.string.hint_multi_target);
    }

    private final Activity activity;
    private PopupWindow currentHint = null;

    public HintTracker(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences getPrefs() {
        return MyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isShown(String key) {
        // A hint that was never recorded counts as not shown.
        return getPrefs().getBoolean(key, false);
    }

    // Done, shown and seen all mean the user has met the hint, so it is not shown again.
    public static boolean isDone(String key) {
        return isShown(key);
    }

    public static void setShown(String key, boolean shown) {
        // apply() writes in the background but updates the in-memory value at once, so isShown
        // sees it right away.
        getPrefs().edit().putBoolean(key, shown).apply();
    }

    public static void markShown(String key) {
        setShown(key, true);
    }

    public static void markDone(String key) {
        setShown(key, true);
    }

    public static void markSeen(String key) {
        setShown(key, true);
    }

    /**
     * Shows every hint again: the shown flags are cleared, so each hint appears the next time its
     * screen asks for it.
     */
    public void show() {
        // Clears every key in the hints file. A hint already on screen stays until it is closed.
        getPrefs().edit().clear().apply();
    }

    /**
     * Shows the hint once. With pointAtAnchor the hint drops down from the anchor (a button or a
     * bar); otherwise it sits in the middle of the anchor (a page). Nothing is shown while the
     * anchor is not on screen, and then the hint is not marked as shown.
     */
    public void show(String key, View anchor, boolean pointAtAnchor) {
        // A view without a window token is not attached, and a popup anchored to it cannot be
        // shown.
        if (isShown(key) || anchor == null || anchor.getWindowToken() == null
                || activity == null || activity.isFinishing()) {
            return;
        }
        Integer text = HINT_TEXTS.get(key);
        // Unknown keys show nothing and are not marked as shown.
        if (text == null) {
            return;
        }
        // Only one hint is on screen at a time; the earlier one is closed.
        release();

        TextView hintView = new TextView(activity);
        hintView.setText(text);
        // Padding in pixels, so it does not scale with density.
        hintView.setPadding(24, 16, 24, 16);
        hintView.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
            }
        });

        // Not focusable, so the screen stays usable; a touch outside or on the hint closes it.
        currentHint = new PopupWindow(hintView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        currentHint.setOutsideTouchable(true);
        if (pointAtAnchor) {
            currentHint.showAsDropDown(anchor, 0, 0);
        } else {
            currentHint.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
        // Marked only once the popup is shown, so returns above leave the hint pending.
        markShown(key);
    }

    public void showHint(String key, View anchor, boolean pointAtAnchor) {
        show(key, anchor, pointAtAnchor);
    }

    /**
     * Closes the hint on screen, if any; called when the host goes away.
     */
    public void release() {
        if (currentHint != null && currentHint.isShowing()) {
            currentHint.dismiss();
        }
        // Cleared even when already dismissed, so a second release does nothing.
        currentHint = null;
    }
}
