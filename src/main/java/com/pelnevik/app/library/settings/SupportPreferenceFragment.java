package com.pelnevik.app.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A screen of framework preferences (android.preference) in a support Fragment, which the support
 * library does not offer. The preferences are inflated from XML, listed in a ListView, and saved
 * to the default shared preferences when changed.
 */
public class SupportPreferenceFragment extends Fragment {

    /**
     * Request codes the preference manager may use for activities started by preferences
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before addPreferencesFromResource or findPreference-based setup runs.
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    /**
     * Adds the preferences of the XML resource to the screen; must follow onCreate.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed as the root, so repeated calls build on one screen.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceScreen == null) {
            return null;
        }
        return preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called both here and after inflation: whichever comes last finds both the screen and the
        // list present.
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // Dropped so a later addPreferencesFromResource does not bind to a destroyed list.
        listView = null;
        super.onDestroyView();
    }

    // The list shows the screen's preferences and passes item clicks to them.
    private void bindPreferences() {
        if (preferenceScreen != null && listView != null) {
            preferenceScreen.bind(listView);
        }
    }
}
