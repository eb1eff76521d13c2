/*
 * Base fragment that turns on its options menu and, when the menu is created, takes the action-bar
 * menu helper from a hosting BaseActivity. It holds a Callback through which item changes,
 * selections, actions and long clicks can be reported along with a request code. When detached, it
 * clears the Fragment child fragment manager field by reflection.
 */
package com.pelnevik.app.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.pelnevik.app.library.actionbar.ActionBarMenuHelper;

import java.lang.reflect.Field;

public class ActionBarFragment extends Fragment {

    /**
     * Every method takes a requestCode as its first argument, followed by the view involved.
     */
    public interface Callback {
        void onItemChanged(
                int requestCode, View view, int position, long id, int previous,
                float completeness);

        void onItemSelected(int requestCode, View view, int position, long id);

        void onAction(int requestCode, View view);

        void onItemLongClick(int requestCode, View view, int position, long id);
    }

    public ActionBarMenuHelper menuHelper = null;
    public Callback callback = null;

    public void reset() {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework doesn't call onCreateOptionsMenu, so menuHelper would
        // stay null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final FragmentActivity activity = getActivity();
        // With any other host activity, menuHelper keeps its previous value, which is null until a
        // BaseActivity supplies one.
        if (activity instanceof BaseActivity) {
            this.menuHelper = ((BaseActivity) activity).abHelper;
        }
    }

    public void setCallback(final Callback callback) {
        this.callback = callback;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    @Override
    public void onDetach() {
        super.onDetach();
        // The field is looked up on Fragment itself and not on getClass(), because a subclass
        // doesn't declare it; if it is absent or can't be set, the exception is ignored and
        // detaching carries on.
        final Class<Fragment> fragmentClass = Fragment.class;
        try {
            // Clears the Fragment field mChildFragmentManager by reflection.
            final Field childFragmentManager = fragmentClass.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }
}
