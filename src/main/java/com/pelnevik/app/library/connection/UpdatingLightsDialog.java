/*
 * Shows a modal progress dialog while data is transmitted to several light uuids, driven by the
 * transmit callback that getBluetoothCallback hands out. Progress calls scale the bar to the total
 * and fill it with the succeeded count. Completion dismisses the dialog and notifies the listener,
 * while an abort replaces the bar with a failure count and relabels the cancel button. Dismissing
 * after a failure reports onFailureDismissed, so the listener can tell a failed run from a normal
 * cancel.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.MultiUuidTransmitHelper;

import java.util.ArrayList;

public class UpdatingLightsDialog {
    Activity activity = null;
    UpdateDialogListener listener = null;

    ProgressBar progressBar;
    TextView errorText;
    /**
     * Set by onAborted; makes the negative button report onFailureDismissed.
     */
    boolean updateFailed = false;
    AlertDialog dialog = null;
    /**
     * Captured in onShow, because AlertDialog creates its buttons only once shown; onAborted
     * relabels it.
     */
    Button okButton = null;

    public UpdatingLightsDialog(Activity activity) {
        this.activity = activity;
    }

    public void setListener(UpdateDialogListener listener) {
        this.listener = listener;
    }

    private Activity getActivity() {
        return activity;
    }

    @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
    public AlertDialog createDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.updating_lights_dialog, null);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        progressBar.setProgress(0);

        errorText = (TextView)view.findViewById(R.id.error_text);
        errorText.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.lights_updating_lights_headline);
        builder.setNegativeButton(
            R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null && updateFailed)
                        listener.onFailureDismissed();
                    dialog.dismiss();
                }
            });

        return builder.create();
    }

    public void show() {
        // A previous dialog is dismissed so only one is on screen; the new one has fresh views for
        // the callback to update.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = createDialog();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                okButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            }
        });
        dialog.show();
    }

    private final MultiUuidTransmitHelper.TransmitCallback bluetoothCallback = new MultiUuidTransmitHelper.TransmitCallback() {
        @Override
        public void onProgress(int succeeded, int failed, int total, boolean done, ArrayList<Long> timedOutUuids) {
            if (dialog != null && dialog.isShowing()) {
                // For example, total 10 and succeeded 3 shows the bar at three tenths; failed
                // transfers do not advance it.
                if (progressBar.getMax() != total)
                    progressBar.setMax(total);
                progressBar.setProgress(succeeded);
            }
        }

        @Override
        public void onComplete() {
            // close dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The listener is notified even when the dialog is no longer showing.
            if (listener != null)
                listener.onUpdateCompleted();
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onAborted(int succeeded, int failed, int total, ArrayList<Long> pendingUuids) {
            if (dialog != null && dialog.isShowing()) {
                // Prefixes the pending uuid count, e.g. 2 pending gives "2 " followed by the
                // failure text.
                errorText.setText(pendingUuids.size() + " " + errorText.getResources().getText(R.string.lights_updating_lights_failed));
                errorText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // Still the negative button, so pressing it goes through the same failure check in
                // its click handler.
                okButton.setText(R.string.ok);

                updateFailed = true;
            }
        }
    };

    public MultiUuidTransmitHelper.TransmitCallback getBluetoothCallback() {
        return bluetoothCallback;
    }

    public interface UpdateDialogListener {
        void onUpdateCompleted();
        void onFailureDismissed();
    }
}
