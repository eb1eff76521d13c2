/*
 * Base FragmentActivity that inflates the default menu and wraps it in ActionBarMenuHelper.
 * Target-group clicks from that helper pass through onActionBarItemSelected into
 * onOptionsItemSelected. It also gives subclasses shortcuts to the application, its core service
 * and its shared preferences.
 */
package com.pelnevik.app.library;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelnevik.app.library.actionbar.ActionBarMenuHelper;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.config.Config;

@SuppressLint("Registered")
public class CoreActivity extends FragmentActivity {

    public static final String TAG = "CoreActivity";
    public static final boolean D = Config.DEBUG;

    /**
     * Lets a screen or part of one be told to reload its content.
     */
    public static interface Refreshable {
        public void refresh();
    }

    /**
     * Null until onCreateOptionsMenu has run, which is why BaseActivity checks it before use.
     */
    public ActionBarMenuHelper abHelper = null;
    private final ActionBarMenuHelper.TargetGroupClickListener abHelperListener = new ActionBarMenuHelper.TargetGroupClickListener() {
        @Override
        public void onTargetGroupClick(View v, MenuItem item) {
            onActionBarItemSelected(item);
        }
    };

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m_default, menu);
        abHelper = new ActionBarMenuHelper(getApplicationContext(), menu, abHelperListener);
        return true;
    }

    /**
     * Subclasses can override this to treat helper clicks differently from ordinary menu
     * selections.
     */
    protected boolean onActionBarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public MyApplication getApp() {
        return (MyApplication) getApplication();
    }

    /**
     * Null until the application's service binding has completed.
     */
    public CoreService getCoreService() {
        return ((MyApplication)getApplication()).getCoreService();
    }

    public SharedPreferences getSharedPref() {
        return ((MyApplication)getApplication()).getSharedPref();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Default reports every item as unhandled; subclasses override it.
        return false;
    }
}
