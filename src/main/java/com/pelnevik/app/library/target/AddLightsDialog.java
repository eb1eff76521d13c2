/*
 * Shows a dialog that hosts a child LightsFragment for picking lights and reports the chosen ids
 * to a ResultListener. The caller sets the item id, flag and listener before the view is created.
 * onCreateView then reuses or adds the child fragment, hands it a SelectionQuery that excludes the
 * item id, and wires the two buttons. The flag is not interpreted here; it is only passed back in
 * both callbacks.
 */
package com.pelnevik.app.library.target;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightsFragment;
import com.pelnevik.app.library.connection.SelectionQuery;
import com.pelnevik.app.library.connection.SortTile;

import java.util.ArrayList;

public class AddLightsDialog extends DialogFragment {
    public static final String TAG = "AddLightsDialog";
    public static final boolean DEBUG = Config.DEBUG;

    private ResultListener dialogHost = null;
    /**
     * Both buttons notify this listener. A dialog rebuilt by the framework through the no-argument
     * constructor starts with this null, itemId at -1 and flag false, since none of them is stored
     * in the saved state.
     */
    ResultListener resultListener = null;

    AlertDialog alertDialog = null;
    LightsFragment selectionFragment = null;
    final String FRAGMENT_TAG = "lights_add_fragment";
    /**
     * onCreateView reads this as the set number to exclude, so setItemId must be called before the
     * view is built. If it was never set, -1 is passed on unchanged.
     */
    int itemId = -1;
    Button okButton = null;
    Button cancelButton = null;

    boolean flag;


    public interface ResultListener {
        public abstract void onLightsSelected(ArrayList<Long> selected, boolean flag);
        public abstract void onCancel(boolean flag);
    }

    public AddLightsDialog() {
        flag = false;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.add_lights_dialog, container, false);
        // An existing fragment is looked up in the child fragment manager it was added through,
        // so a restored fragment is reused rather than added again.
        selectionFragment = (LightsFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (selectionFragment == null) {
            if (DEBUG) Log.i(TAG, "Recreate addlightsfragment");
            selectionFragment = LightsFragment.newInstance(2);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, selectionFragment, FRAGMENT_TAG);
            ft.commit();
        }

        // The query is rebuilt and handed over on every view creation, including after a restore,
        // so the child always gets the current itemId.
        SelectionQuery query = new SelectionQuery();
        query.setSortMode(new SortTile.TileItem(260));
        query.setExcludedSetNumber(itemId);
        query.setIncludeSets(true);
        selectionFragment.setPendingState(query, false);

        selectionFragment.setUserVisibleHint(true);

        okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                ArrayList<Long> selectedIds = selectionFragment.getSelectedIds();

                // OK first notifies the listener with the child's current selection and then
                // dismisses. The listener call is skipped when no listener was set.
                if (resultListener != null) {
                    resultListener.onLightsSelected(selectedIds, flag);
                }
                dismiss();
            }
        });

        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // Cancel dismisses before notifying, the reverse of the order used by OK.
                dismiss();
                if (resultListener != null) {
                    resultListener.onCancel(flag);
                }
            }
        });

        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        getDialog().setTitle(R.string.edit_flow_set_add_lights_headline);
    }

    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is widened to the full screen width while its height follows the content.
            // This is done in onStart because the dialog window exists by then.
            int maxWidth  = ViewGroup.LayoutParams.MATCH_PARENT;
            int maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(maxWidth, maxHeight);
        }
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override public void onResume() {
        super.onResume();
    }


}
