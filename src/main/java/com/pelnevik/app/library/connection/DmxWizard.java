/*
 * Lets the user assign consecutive DMX addresses to two or more selected lights and send them as
 * one batch. show builds the dialog and, once it is on screen, captures the positive button that
 * refreshTable and the progress callbacks use, so show must run before the address editor can be
 * used. Pressing Done in the address field clamps the start address and has refreshTable rebuild
 * both the text table and the queued commands. The positive button then sends that queue through
 * CoreService.sendBatch. progressListener reports back, sets finished and turns the same button
 * into a close action.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.MultiUuidTransmitHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Dialog to assign DMX addresses to a group of lights.
 */
public class DmxWizard {
    /**
     * Used to inflate the layout, reach system services and start the share chooser; refreshTable
     * and sendCommands do nothing when it is null.
     */
    Activity activity = null;

    View addressBlock = null;
    EditText addressEdit = null;
    TextView headline = null;
    TextView table = null;
    ImageButton shareButton = null;
    ProgressBar progress = null;
    TextView errorText = null;

    /**
     * Start address of the first node; the editor handler keeps it within 1..512, and it starts at
     * 1.
     */
    int dmxAddress = 1;
    /**
     * Set by onComplete while the dialog is showing and cleared by show; when true the positive
     * button only dismisses the dialog.
     */
    boolean finished = false;
    ArrayList<LightNode> nodes = new ArrayList<>();
    AlertDialog dialog = null;
    Button positiveButton = null;
    /**
     * Rebuilt from scratch by every refreshTable, so the batch sent always matches the table last
     * shown.
     */
    LinkedList<CommandMessage> commands = new LinkedList<>();


    public DmxWizard(Activity activity) {
        this.activity = activity;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Creates the AlertDialog to display the wizard.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public AlertDialog createDialog() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog supplies the window, which is why
        // InflateParams is suppressed.
        View dialogView = layoutInflater.inflate(R.layout.dmx_wizard_dialog, null);
        addressBlock = dialogView.findViewById(R.id.dmx_address_block);
        addressBlock.setVisibility(View.VISIBLE);
        table = (TextView) dialogView.findViewById(R.id.table);
        addressEdit = (EditText) dialogView.findViewById(R.id.lights_edit_dmx_address);
        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action updates the address; other editor actions fall through
                // to return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!v.getText().toString().isEmpty()) {
                        try {
                            // A string that fails to parse, such as "12a", keeps the previous
                            // dmxAddress and leaves the field text as typed.
                            dmxAddress = Integer.parseInt(addressEdit.getText().toString());
                        } catch (Exception ex) {
                            // Keep the previous address
                        }
                    } else {
                        dmxAddress = 1;
                        addressEdit.setText(String.valueOf(dmxAddress));
                    }
                    // Clamping after parsing, for example 600 becomes 512 and 0 or -5 becomes 1,
                    // with the field rewritten to match.
                    if (dmxAddress > 512) {
                        dmxAddress = 512;
                        addressEdit.setText(String.valueOf(dmxAddress));
                    }
                    if (dmxAddress < 1) {
                        dmxAddress = 1;
                        addressEdit.setText(String.valueOf(dmxAddress));
                    }
                    v.clearFocus();
                    if (getActivity() != null) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Runs after every Done, even when the value did not change, so the table and
                    // command queue are always rebuilt.
                    refreshTable();
                }
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs after this code.
                return false;
            }
        });
        headline = (TextView) dialogView.findViewById(R.id.headline);
        shareButton = (ImageButton) dialogView.findViewById(R.id.share_button);
        headline.setVisibility(View.GONE);
        // The share button stays hidden until onComplete shows it after a finished batch.
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent txtIntent = new Intent();
                txtIntent.setAction(Intent.ACTION_SEND);
                txtIntent.putExtra(Intent.EXTRA_TEXT, table.getText());
                txtIntent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(txtIntent, getActivity().getResources().getText(R.string.send)));
            }
        });
        errorText = ((TextView) dialogView.findViewById(R.id.error_text));
        errorText.setVisibility(View.INVISIBLE);
        progress = (ProgressBar) dialogView.findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.lights_dmx_wizard_headline);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // A null listener here is replaced in show's onShow, so pressing the button starts the
        // send and does not dismiss the dialog.
        builder.setPositiveButton(R.string.send, null);
        return builder.create();
    }

    /**
     * Refreshes the page, with table content and types for each fixture.
     */
    private void refreshTable() {
        if (getActivity() == null)
            return;
        String text = "";
        // Addresses are packed one after another: a start of 10 with nodes of 6 and 4 channels
        // puts them at 10 and 16, and the next free address is 20.
        int address = dmxAddress;
        commands.clear();
        for (LightNode node : nodes) {
            text += "\n"+node.name+"\n";
            // The layout is built for the computed address; only its description and channelCount
            // are used here.
            DmxFixture.ChannelLayout ch = node.mixer.buildChannelLayout(node.startAddress, node.addressRange, true, getActivity(), address);
            text += ch.description;
            // A node whose address is past 512 still gets a table entry but no command, e.g. a
            // start of 510 with two 4-channel nodes sends only to the first one.
            if (address <= 512) {
                CommandMessage command = new CommandMessage();
                command.putParam("s603", String.format("%02X", 1));
                command.putParam("s1", address);
                // Each command is addressed to the node by its nodeId.
                command.addTarget(new LightCommand(200, node.nodeId));
                commands.add(command);
            }
            address += ch.channelCount;
        }
        table.setText(text);
        // The send button is enabled only once a table exists; positiveButton must already have
        // been captured by onShow.
        positiveButton.setEnabled(true);
        headline.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
    }

    private void sendCommands() {
        if (getActivity() == null)
            return;
        // With an empty queue or no CoreService nothing is sent, and progressListener gets no
        // call.
        if (commands.size() == 0)
            return;

        CoreService core = MyApplication.instance.getCoreService();
        // No connection
        if (core == null)
            return;
        core.sendBatch(commands, progressListener);
    }

    /**
     * Displays the wizard for a given list of selected nodes/fixtures.
     */
    public void show(ArrayList<LightNode> selectedNodes) {
        // A dialog already on screen is closed first, and finished is cleared, so each call starts
        // a fresh run.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        finished = false;
        // Fewer than two nodes, or null, opens no dialog.
        if (selectedNodes == null || selectedNodes.size() < 2)
            return;
        nodes = selectedNodes;
        dialog = createDialog();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, so it is captured and
                // rewired here.
                positiveButton = DmxWizard.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finished) {
                            DmxWizard.this.dialog.dismiss();
                        } else {
                            // Hides the address block and any old error, and shows the progress
                            // bar before the batch starts.
                            errorText.setVisibility(View.INVISIBLE);
                            progress.setVisibility(View.VISIBLE);
                            addressBlock.setVisibility(View.INVISIBLE);
                            sendCommands();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * BLE progress event listener.
     */
    private final MultiUuidTransmitHelper.TransmitCallback progressListener = new MultiUuidTransmitHelper.TransmitCallback() {

        @Override
        public void onProgress(int succeeded, int failed, int total, boolean done, ArrayList<Long> timedOutUuids) {
            if (dialog != null && dialog.isShowing()) {
                // The bar's maximum follows the reported total and its position follows the
                // succeeded count; failed sends are not shown.
                if (progress.getMax() != total) {
                    progress.setMax(total);
                }
                progress.setProgress(succeeded);
            }
        }

        @Override
        public void onComplete() {
            // finished is set only while the dialog is visible, but the view changes below run
            // either way.
            if (dialog != null && dialog.isShowing()) {
                finished = true;
            }
            addressBlock.setVisibility(View.GONE);
            headline.setText(R.string.lights_dmx_report);
            positiveButton.setText(R.string.ok);
            progress.setVisibility(View.GONE);
            errorText.setText(R.string.lights_dmx_wizard_success);
            errorText.setVisibility(View.VISIBLE);
            // The share button appears only when a CoreService still exists at completion.
            if (MyApplication.instance.getCoreService() == null) {
                // No connection: keep the share button hidden
                return;
            }
            shareButton.setVisibility(View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onAborted(int succeeded, int failed, int total, ArrayList<Long> failedIds) {
            if (dialog != null && dialog.isShowing()) {
                // The message starts with the number of failed ids, e.g. "3 " followed by the
                // failure text.
                errorText.setText(failedIds.size() + " " + errorText.getResources().getText(R.string.lights_updating_lights_failed));
                errorText.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Returns the same callback instance that sendCommands passes to sendBatch.
     */
    public MultiUuidTransmitHelper.TransmitCallback getProgressListener() {
        return progressListener;
    }
}
