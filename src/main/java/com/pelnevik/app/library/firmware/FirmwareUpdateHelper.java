package com.pelnevik.app.library.firmware;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.config.Config;

/**
 * Helper class for updating the firmware of a box
 */
public class FirmwareUpdateHelper {
    private static final String TAG = "FirmwareUpdateHelper";
    public static final boolean DEBUG = Config.DEBUG;

    private FirmwareVersion latestVersion;

    /**
     * An interface for callbacks to update firmware status changes
     */
    public interface UpdateListener {
        /**
         * Notification methods for status updates during the firmware upgrade
         * @param percentage      percentage of transmitted data: [0...100];
         *                        the value 110 signals that the update process has ended;
         * @param message         message to be shown in the UI;
         * @param buttonEnabled   true, if the button to leave the screen should be enabled (after the update finished)
         * @param messageColorId  Color ID for the given message
         */
        void onUpdateStatus(int percentage, String message, boolean buttonEnabled, int messageColorId);
    }

    private Context context;

    /**
     * Timeout / retry watchdog task during a transfer or update
     */
    private final Handler handler = new Handler();
    private int retryCount = 0;
    private boolean rebooting = false;
    private boolean updating = false;

    private String updateMessage = "";

    private CoreService coreService;

    UpdateListener listener = null;

    public FirmwareUpdateHelper(Context context, CoreService coreService) {
        this.context = context;
        this.coreService = coreService;

        // Get the filename of the latest firmware update
        String assetName = AssetFileMatcher.findAssetFile(Config.FIRMWARE_NAME, context);
        // Extract the version string (while assuming the file is named like Config.FIRMWARE_NAME)
        parseLatestVersion(assetName);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Extract the firmware version from the box firmware filename and store it as the latest version
     * @param filePath Asset path to the firmware file
     */
    private void parseLatestVersion(String filePath) {
        // The third '_'-separated part must be the version; fewer parts throw. A version without a
        // region part parses as the invalid default 1.0.0.
        String[] parts = filePath.split("_");
        latestVersion = new FirmwareVersion(parts[2]);
        if (DEBUG) {
            Log.v(TAG, "latest LumaBox firmware version " + latestVersion.toString());
        }
    }

    /**
     * Begin the update transfer process. Send the firmware file to the box
     * @param currentVersion The current device's firmware version
     */
    public void startUpdate(FirmwareVersion currentVersion) {
        updating = true;

        // Generate the update message
        updateMessage = context.getResources().getString(R.string.box_update_from) + " " + currentVersion.toString();
        updateMessage += " " + context.getResources().getString(R.string.box_update_to) + " " + latestVersion.toString();
        if (listener != null) {
            listener.onUpdateStatus(0, updateMessage, false, 2);
        }

        // Start updating the file
        coreService.settingsSync.setListener(transferListener);
        // The current box version selects the chunk command format used by FileTransfer.
        if (!coreService.settingsSync.startTransfer(AssetFileMatcher.findAssetFile(Config.FIRMWARE_NAME, context), "UPDATE.FR2", currentVersion)) {
            if (listener != null) {
                listener.onUpdateStatus(100, context.getResources().getString(R.string.box_transfer_fileerror), true, 3);
            }
        }
    }

    private final FileTransfer.TransferListener transferListener = new FileTransfer.TransferListener() {
        @Override
        public void onProgress(int percentage, int result) {
            MyApplication myApp = MyApplication.instance;
            CoreService service = myApp.getCoreService();
            if (service != null) {
              // The stream monitor is reset on every progress callback during the update.
              service.getStreamMonitor().reset();
            }

            // FileTransfer reports 100 only from finish(), so anything lower is in-progress.
            if (percentage < 100) {
                if (listener != null) {
                    listener.onUpdateStatus(percentage, updateMessage, false, 2);
                }
            } else if (percentage == 100 && result == FileTransfer.STATUS_SUCCESS) {
                // Reboot the box
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setFadeEnabled();
                commandMessage.putParam("s1100", "REBOOT");
                coreService.enqueue(commandMessage, true);

                handler.removeCallbacks(retryTask);
                // Gives the box 10 seconds to report a boot; checkUpdate() cancels this task when
                // it does.
                handler.postDelayed(retryTask, 10000);
                rebooting = true;
                retryCount = 0;
                if (listener != null) {
                    listener.onUpdateStatus(100, context.getResources().getString(R.string.box_update_rebooting), false, 2);
                }
            } else {
                // An error occurred
                String msg = coreService.settingsSync.getErrorMessage(result);
                if (listener != null) {
                    listener.onUpdateStatus(percentage, msg, true, 3);
                }
                updating = false;
            }
        }
    };

    /**
     * Check for an update on reboot of a box
     * @param atBootVersion The box's version after booting
     * @return True, if an update has been started
     */
    public boolean checkUpdate(FirmwareVersion atBootVersion) {
        // 1.0.0 is also what a failed parse yields, so unparsable boot versions never trigger an
        // update.
        if (atBootVersion.compareTo(new FirmwareVersion("1.0.0")) == 0) {
            // This is an old firmware without version info in the boot status
            return false;
        }

        if (rebooting) {
            handler.removeCallbacks(retryTask);

            // Comparison uses only major.minor.patch; the region is ignored.
            if (atBootVersion.compareTo(latestVersion) == 0) {
                // Update completed
                if (listener != null) {
                    listener.onUpdateStatus(110, context.getResources().getString(R.string.box_update_success), true, 1);
                }
            } else {
                // Update did not complete
                if (listener != null) {
                    listener.onUpdateStatus(110, context.getResources().getString(R.string.box_update_failed), true, 3);
                }
            }
            rebooting = false;
            updating = false;
        } else if (!updating && atBootVersion.compareTo(latestVersion) < 0) {
            // Starting update process!
            startUpdate(atBootVersion);
            return true;
        }
        return false;
    }

    /**
     * Return, if an update is currently in progress
     * @return True, if the update has been started but not finished yet
     */
    public boolean isUpdating() {
        return updating;
    }

    /**
     * A simple retry task in case the box does not come back after the reboot command. Resends the reboot
     * command up to 3 times. If it fails again, it notifies the listener.
     */
    private Runnable retryTask = new Runnable() {
        @Override public void run() {
            // After three resends the user is told to power-cycle. rebooting stays true, so a
            // later boot report still completes the update.
            if (retryCount < 3) {
                retryCount += 1;
                if (DEBUG) {
                    Log.w(TAG, "Retry " + retryCount);
                }
                // Send command to reboot the device
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setFadeEnabled();
                commandMessage.putParam("s1100", "REBOOT");
                coreService.enqueue(commandMessage, true);

                handler.removeCallbacks(retryTask);
                handler.postDelayed(retryTask, 10000);
            } else {
                // A real error occurred, notify the view
                if (listener != null) {
                    // The listener receives 110 to mark the end of the update.
                    listener.onUpdateStatus(110, context.getResources().getString(R.string.box_update_powercycle), true, 1);
                }
            }
        }
    };
}
