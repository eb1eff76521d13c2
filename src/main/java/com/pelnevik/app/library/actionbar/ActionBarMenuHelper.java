/*
 * Looks up the settings, hints, about, manuals and target-groups items in an inflated menu and
 * shows or hides them on request. The target-groups item gets a custom action view whose image
 * button forwards clicks, together with that menu item, to a TargetGroupClickListener. Whether
 * that item may be shown is kept in a static flag shared by all instances. The flag is seeded from
 * the core service's box connection state when a helper is built and is applied through
 * updateTargetGroupsVisibility.
 */
package com.pelnevik.app.library.actionbar;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CoreService;

/**
 * This class can show or hide specific menu items.
 */
public class ActionBarMenuHelper {

    public interface TargetGroupClickListener {
        void onTargetGroupClick(View view, MenuItem menuItem);
    }

    /**
     * Static, so a value set through one helper is seen by helpers built later; it starts false
     * and is left unchanged when no core service exists.
     */
    private static boolean targetGroupsVisible;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MenuItem item = null;
            // Only the target-groups button is matched; a click from any other view finds no item
            // and reaches no listener.
            if (v.getId() == R.id.ab_action_target_groups_button) {
                item = targetGroupsItem;
            }

            if (listener != null && item != null) {
                listener.onTargetGroupClick(v, item);
            }
        }
    };
    private MenuItem settingsItem;
    private MenuItem hintsItem;
    private MenuItem aboutItem;
    private MenuItem manualsItem;
    private MenuItem targetGroupsItem;
    private ImageButton targetGroupsButton;
    private Menu menu;
    private TargetGroupClickListener listener;

    /**
     * The menu must already contain the target-groups item, because its action view is set without
     * a null check; the constructor itself changes no item's visibility.
     */
    public ActionBarMenuHelper(Context context, Menu menu, TargetGroupClickListener listener) {
        this.menu = menu;
        this.listener = listener;
        settingsItem = menu.findItem(R.id.menu_settings);
        hintsItem = menu.findItem(R.id.menu_hints);
        aboutItem = menu.findItem(R.id.menu_about);
        manualsItem = menu.findItem(R.id.menu_manuals);
        View targetGroupsView = View.inflate(context, R.layout.ab_target_groups_view, null);
        targetGroupsButton = (ImageButton) targetGroupsView.findViewById(R.id.ab_action_target_groups_button);
        targetGroupsButton.setOnClickListener(clickListener);
        targetGroupsItem = menu.findItem(R.id.menu_target_groups);
        targetGroupsItem.setActionView(targetGroupsView);


        // The static visibility flag is read from the state of the core service, if there is one.
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService != null) {
            targetGroupsVisible = coreService.isBoxConnected();
        }
    }

    public void setTargetGroupsVisible(boolean targetGroupsVisible) {
        this.targetGroupsVisible = targetGroupsVisible;
        targetGroupsItem.setVisible(targetGroupsVisible);
    }

    /**
     * When canOpen is false, the item is hidden without touching the stored flag, so a later call
     * with true brings back the last stored visibility.
     */
    public void updateTargetGroupsVisibility(boolean canOpen) {
        if (canOpen) {
            targetGroupsItem.setVisible(targetGroupsVisible);
        } else {
            targetGroupsItem.setVisible(false);
        }
    }

    public void setSettingsVisible(boolean settingsVisible) {
        settingsItem.setVisible(settingsVisible);
    }

    public void setHintsVisible(boolean hintsVisible) {
        hintsItem.setVisible(hintsVisible);
    }

    public void setAboutVisible(boolean aboutVisible) {
        aboutItem.setVisible(aboutVisible);
    }

    public void setManualsVisible(boolean manualsVisible) {
        manualsItem.setVisible(manualsVisible);
    }

    /**
     * Hides every item in the menu, including ones this helper holds no field for.
     */
    public void hideAllItems() {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }
}
