/*
 * Hosts one child LightsFragment, found again by tag, inside the connection screen, and forwards
 * visibility, Bluetooth status and back handling to it. onActivityCreated pushes the current
 * device state if the core service exists, then finds or creates the child and copies the parent's
 * last known visibility onto it. After that, setUserVisibleHint keeps the two in step: on hide it
 * flushes pending ID selections and refreshes the list, and on show it checks the location
 * permission. The radio region is reloaded from shared preferences on each resume.
 */
package com.pelnevik.app.library.connection;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevik.app.library.ActionBarFragment;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.ConnectionStatus;
import com.pelnevik.app.library.bluetooth.IdSelectionSender;
import com.pelnevik.app.library.config.Config;

import java.lang.reflect.Field;

public class ConnectionFragment extends ActionBarFragment {

    public interface ConnectionCallback {
    }

    public final static String TAG = "ConnectionFragment";

    public final static boolean DEBUG = Config.DEBUG;

    View rootView;

    /**
     * Last value passed to setUserVisibleHint, kept so it can be replayed onto the child once the
     * child exists.
     */
    boolean fragmentVisible = false;

    /**
     * Read from the "sp_rf_region" preference in onResume, with 0xFF used when the preference is
     * unset.
     */
    int region = 0xFF;

    LightsFragment nodeListFragment = null;
    /**
     * Lets onActivityCreated reuse a child that the framework restored, instead of adding a second
     * copy on top of it.
     */
    private final String nodeListTag = "connection_node_list_fragment";

    private ConnectionCallback listener = null;

    private boolean notCollapsed = true;

    public ConnectionFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Clears the support library's child fragment manager field by reflection on detach. The field
     * name must match the bundled support library, and a missing field crashes with a
     * RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (Config.DEBUG) Log.i(TAG, "onDetach");
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_connection, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the child lookup below, so the status reaches the child here only if
        // nodeListFragment was already set by an earlier call.
        if (MyApplication.instance.getCoreService() != null) {
            onBluetoothUpdate(MyApplication.instance.getCoreService().getDeviceState());
        }
        if (savedInstanceState != null) {
            // Saved as !notCollapsed and negated again on read, so a true value is stored as false
            // and comes back as true.
            notCollapsed = !savedInstanceState.getBoolean("not_collapsed");
        }

        // After a configuration change this returns the restored child, and on first creation it
        // returns null.
        nodeListFragment = (LightsFragment) this.getChildFragmentManager().findFragmentByTag(nodeListTag);

        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();

        // First time init, create the UI first fragment
        if (nodeListFragment == null) {
            if(Config.DEBUG) Log.i(TAG, "Recreate nodeListFragment");
            nodeListFragment = LightsFragment.newInstance(0);
            ft.add(R.id.connection_fragment_container, nodeListFragment, nodeListTag);
        }

        // show runs on both branches so that a restored child that was hidden becomes visible;
        // commit is scheduled, not immediate, so the child may not be attached yet when the hints
        // below are set.
        ft.show(nodeListFragment);
        ft.commit();

        // The child's visibility hints are set from the parent's last known visibility, since
        // setUserVisibleHint() may already have been called before the child existed.
        nodeListFragment.setUserVisibleHint(fragmentVisible);
        nodeListFragment.setMenuVisibility(fragmentVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a region changed elsewhere while this screen was paused
        // takes effect on return.
        region = MyApplication.instance.getSharedPref().getInt("sp_rf_region", 0xFF);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored inverted; see the matching read in onActivityCreated().
        bundle.putBoolean("not_collapsed", !notCollapsed);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(15)
    private boolean hasLocationPermission() {
        // Runtime permissions exist only from API 23 (M); on older versions the install-time grant
        // applies, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return this.getActivity().checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Returns true on every path. When the permission is missing, it only shows an explanation
     * dialog, and the system request is made only after the user taps OK.
     */
    @TargetApi(15)
    private boolean requestLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!hasLocationPermission()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.location_permission_required)
                        .setMessage(R.string.location_permission_required_text)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @TargetApi(15)
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ask the system for the location permission
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                            // Requested through the activity, so the result goes
                                            // to the activity's onRequestPermissionsResult with
                                            // request code 1, not to this fragment.
                                            getActivity().requestPermissions(
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                    1);
                                        }
                                        dialog.dismiss();
                                    }
                                }
                        );

                // Cancelling with back or an outside tap closes the dialog without any system
                // request; the check runs again the next time the screen becomes visible.
                alertDialogBuilder.setCancelable(true);

                final AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Can be called by a pager before onActivityCreated, while the child is still null; the value
     * is then only stored in fragmentVisible and applied later.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (nodeListFragment != null) {
            nodeListFragment.setUserVisibleHint(visible);
            nodeListFragment.setMenuVisibility(visible);
        }
        fragmentVisible = visible;
        if (!visible) {
            // Leaving the screen flushes all pending selections through IdSelectionSender and then
            // refreshes the list.
            IdSelectionSender.flushAll();
            if (nodeListFragment != null) nodeListFragment.refreshList();
        }
        // Runs on every change to visible, so the dialog reappears each time for as long as the
        // permission is not granted.
        if (visible) requestLocationPermission();

    }

    public void onBluetoothUpdate(ConnectionStatus status) {
        // Status updates can arrive while the fragment is not attached; they are dropped then.
        if (!isAdded()) return;
        if (nodeListFragment != null) {
            nodeListFragment.onStatusChanged(status);
        }
    }

    public void setCallback(ConnectionCallback callback) {
        this.listener = callback;
    }

    /**
     * Returns the child's handleBack() result, which means that method runs on every call; returns
     * false while no child exists.
     */
    public boolean isNodeListActive() {
        return nodeListFragment != null && nodeListFragment.handleBack();
    }

}
