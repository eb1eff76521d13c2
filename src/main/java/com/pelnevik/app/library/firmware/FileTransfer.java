package com.pelnevik.app.library.firmware;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CommandMessage;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.config.Config;

import java.io.IOException;
import java.io.InputStream;

/**
 * Transfer a firmware file to a box
 * <p>
 * The transfer is started with the "sh4005" command carrying the remote file name; the box responds with the
 * file name as verification.
 * If the response is okay, the file size is sent to the box with the "s4006" command. The box responds again with
 * the file size as verification.
 * Then the hex-coded file data is transferred in chunks of up to 512 bytes. Firmware versions before 5.2.8 receive
 * the plain chunk with the "sh4007" command; later versions receive the "sh4009" command with a header of packet
 * index and chunk length (2 bytes each) followed by the chunk and its CRC-16 (2 bytes).
 * After each chunk, the box responds with the 16-bit CRC it computed. After the received CRC has been checked, the
 * next chunk is sent, until the whole file has been transmitted.
 */
public class FileTransfer {
    /**
     * Callback for transfer updates
     */
    public interface TransferListener {
        /**
         * Invoked at the state updates of file transmission
         *
         * @param percentage progress in percent; 100 once the transfer has ended
         * @param result     one of the status constants (STATUS_*)
         */
        void onProgress(int percentage, int result);
    }

    /**
     * Errors while trying to start the transfer
     */
    public static final int STATUS_PREPARING = 1;    // Not an error, transfer still in progress
    public static final int STATUS_WRITE_FAILED = 2;
    public static final int STATUS_WRITE_RETRY = 3;
    public static final int STATUS_WRITE_ABORTED = 4;

    /**
     * Errors while sending chunks
     */
    public static final int STATUS_CRC_ERROR = 5;
    public static final int STATUS_TIMEOUT = 6;

    /**
     * Success code
     */
    public static final int STATUS_SUCCESS = 7;

    private static final String TAG = "LumaBoxFileTransfer";


    private static final int STATE_REQUESTED = 1;       // sh4005 sent, waiting for filename
    private static final int STATE_ACCEPTED = 2;       // s4006 sent, waiting for file size
    private static final int STATE_SENDING = 3;         // packets sent, waiting for CRC

    private static final int CHUNK_SIZE = 512;

    public static final boolean DEBUG = Config.DEBUG;

    public static boolean busy = false;

    public void setContext(Context context) {
        this.context = context;
    }

    Context context;

    public void setService(CoreService service) {
        this.service = service;
    }

    CoreService service;

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    TransferListener listener = null;
    InputStream inputStream;

    private int state = 0; // Use constants STATE_*

    // Data related variables
    private long transferredBytes = 0;
    private int packetIndex = 0;
    private long fileSize = 0;
    private long chunkSize = 0;
    byte buffer[] = new byte[CHUNK_SIZE];
    long lastChunkOffset = -1;
    private long totalChunks = 0;
    private int crc = 0;
    private int retryCount = 0;
    private String fileName = "";

    private FirmwareVersion targetVersion = new FirmwareVersion(0, 0, 0, 0);

    /**
     * Start sending a file to the box or remote
     *
     * @param assetFile     Local asset filename to send
     * @param remoteFile    Destination file name on the remote device
     * @param targetVersion Firmware version of the receiving device, selects the transfer command
     * @return True, if the first command has been sent
     */
    public boolean startTransfer(String assetFile, String remoteFile, FirmwareVersion targetVersion) {
        // Avoid parallelized transfers
        if (busy) {
            return false;
        } else {
            AssetManager am = this.context.getAssets();

            // Open a file in the application assets folder
            try {
                // The asset is read once just to count its size, then opened again so the transfer
                // starts at byte 0 without relying on reset support.
                inputStream = am.open(assetFile);
                byte[] buffer = new byte[1024];
                int count;
                fileSize = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    fileSize += count;
                }
                inputStream.close();
                inputStream = null;
                inputStream = am.open(assetFile);
            } catch (IOException e) {
                e.printStackTrace();
                // File could not be read from the assets
                return false;
            }

            // The size counted above is sent with the "s4006" command, so it must match the bytes
            // later read from the new stream.
            return sendStart(remoteFile, targetVersion);
        }
    }

    /**
     * Begin sending the file. Send first start command to the device.
     *
     * @param remoteFileName Destination file name on the remote device
     * @return True, if the first command has been sent
     */
    private boolean sendStart(String remoteFileName, FirmwareVersion targetVersion) {
        fileName = remoteFileName;
        this.targetVersion = targetVersion;
        busy = true;

        // Notify the monitor that a transfer is running
        service.bluetoothMonitor.onTransferStarted();
        CommandMessage message = new CommandMessage();
        message.setFadeEnabled();
        message.putParam("sh4005", remoteFileName);
        service.enqueue(message, true);

        // Wait for the box to respond with the file name
        state = STATE_REQUESTED;

        // Protect the transfer with Wake / Timeout watchdogs
        service.wakeTimer.restart(10000);
        // The box has 5 seconds to echo the file name; otherwise timeoutTask ends the transfer
        // with STATUS_TIMEOUT.
        handler.postDelayed(timeoutTask, 5000);

        return true;
    }

    /**
     * Stop the watchdog, close the opened stream and notify the listener with the final status.
     *
     * @param transferStatus transfer result (one of the STATUS_* constants)
     */
    private void finish(int transferStatus) {
        // Stop watchdogs
        handler.removeCallbacks(timeoutTask);

        // Notify the monitor that the transfer has ended
        service.bluetoothMonitor.onTransferFinished();

        try {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // All done, notify the listener
        busy = false;
        notifyProgress(100, transferStatus);
    }

    /**
     * Used to update the view only
     *
     * @param percentage     progress value of the current file transfer; 100 once the transfer has ended
     * @param transferStatus transfer status (one of the STATUS_* constants)
     */
    private void notifyProgress(int percentage, int transferStatus) {
        if (listener != null) {
            listener.onProgress(percentage, transferStatus);
        }
    }

    /**
     * Compute the 16-bit CRC checksum
     *
     * @param data   The data to check
     * @param length Number of bytes to use
     * @return The CRC-16 of the data
     */
    private int computeCrc(byte[] data, int length) {
        int i = 0;
        int j = 0;
        // This is CRC-16 with the reflected polynomial 0xA001, start value 0xFFFF and no final
        // XOR. The result always fits in 0..0xFFFF.
        int crc = 0xFFFF;

        for (i = 0; i < length; i++) {
            crc = crc ^ (data[i] & 0xFF);

            for (j = 0; j < 8; j++) {
                if ((crc & 0x0001) == 1) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Convert a byte array to a hex encoded string
     *
     * @param bytes  The bytes to convert
     * @param length Number of bytes to use
     * @return Two hex characters for each byte (upper case)
     */
    public static String toHex(byte[] bytes, int length) {
        // Each byte becomes two upper-case digits, e.g. {0x0A, 0xFF} gives "0AFF". Only the first
        // length bytes are used.
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void sendNextChunk() {
        if (inputStream == null) {
            // This shouldn't ever happen at this point, but check anyway
            return;
        }
        int count = -1;
        try {
            // If we are not retrying, then do not use the last chunk and take a new one from the file
            if (lastChunkOffset != transferredBytes) {
                // The read may return fewer than 512 bytes. Its count becomes chunkSize and later
                // advances transferredBytes.
                count = inputStream.read(buffer);
            } else {
                count = (int) chunkSize;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // End of stream or a read error sends nothing, so only the watchdog ends the transfer.
        if (count == -1) {
            if (DEBUG) {
                Log.i(TAG, "File read error");
            }
            // TODO :: cancel processing
            return;
        }
        // Marks the buffered chunk as belonging to this offset; this is what the retry check above
        // compares against.
        lastChunkOffset = transferredBytes;
        chunkSize = count;

        String chunkMsg = "";
        // Firmware 5.2.8 and later: packet index and chunk length as header
        if (targetVersion.isAtLeast(5, 2, 8)) {
            byte[] arr = new byte[4];
            // The header is big-endian with 16 bits each. Packet 3 with 512 bytes gives
            // "00030200".
            arr[0] = (byte) ((packetIndex >> 8) & 0xFF);
            arr[1] = (byte) (packetIndex & 0xFF);
            arr[2] = (byte) ((chunkSize >> 8) & 0xFF);
            arr[3] = (byte) (chunkSize & 0xFF);

            chunkMsg = toHex(arr, 4);

            // Encode the byte array as hex
            chunkMsg += toHex(buffer, (int) chunkSize);

            // Compute CRC
            crc = computeCrc(buffer, (int) chunkSize);
            // Append the CRC-16 as two bytes
            arr[0] = (byte) ((crc >> 8) & 0xFF);
            arr[1] = (byte) (crc & 0xFF);
            chunkMsg += toHex(arr, 2);

            if (DEBUG) {
                Log.i(TAG, "Sending packet number " + packetIndex + " :" + chunkSize + " bytes with CRC " + crc);
            }
            // Send the chunk
            CommandMessage message = new CommandMessage();
            message.setFadeEnabled();
            message.putParam("sh4009", chunkMsg);
            service.enqueue(message, true);
        } else {
          // Older firmware: send the plain chunk
          chunkMsg = toHex(buffer, (int) chunkSize);
          // Compute CRC
          crc = computeCrc(buffer, (int) chunkSize);
          if (DEBUG) {
            Log.i(TAG, "Sending " + chunkSize + " bytes with CRC " + crc);
          }
          // Send the chunk
          CommandMessage message = new CommandMessage();
          message.setFadeEnabled();
          message.putParam("sh4007", chunkMsg);
          service.enqueue(message, true);
        }
    }

/**
 * Handle responses to the commands sent during the transfer

 @param origCmd Original command which was sent
 @param value   Response / answer received from the box
 */
public void onResponse (String origCmd, String value){
        // Responses whose command does not fit the current state are ignored; the watchdog then
        // decides.
        switch (state) {
            case STATE_REQUESTED:
                // sh4005: first response is the requested filename
                if (origCmd.equals("sh4005")) {
                    // The echo must equal the remote file name exactly.
                    if (value.equals(fileName)) {
                        // Transfer request accepted, begin sending the file
                        notifyProgress(1,STATUS_PREPARING);
                        CommandMessage message = new CommandMessage();
                        message.setFadeEnabled();
                        // The size is sent as a decimal string, and the box must echo the same
                        // string.
                        message.putParam("s4006", fileSize + "");
                        service.enqueue(message, true);

                        state = STATE_ACCEPTED;
                        service.wakeTimer.restart(10000);
                        handler.removeCallbacks(timeoutTask);
                        handler.postDelayed(timeoutTask, 5000);
                    } else {
                        finish(STATUS_WRITE_FAILED);
                    }
                }
                break;
            case STATE_ACCEPTED:
                // s4006: second response is the file size, reply with the chunked data communication
                if (origCmd.equals("s4006")) {
                    if (value.equals(fileSize + "")) {
                        // File size accepted, begin sending file chunks
                        notifyProgress(5, STATUS_PREPARING);
                        // Initialize internal fields for the transfer loop
                        chunkSize = CHUNK_SIZE;
                        transferredBytes = 0;
                        lastChunkOffset = -1;
                        packetIndex = 0;
                        retryCount = 0;
                        totalChunks = fileSize / chunkSize;
                        if (totalChunks * crc < fileSize) {
                            totalChunks++;
                        }

                        // Start sending file
                        sendNextChunk();

                        state = STATE_SENDING;
                        service.wakeTimer.restart(10000);
                        handler.removeCallbacks(timeoutTask);
                        // The first chunk gets a longer 20-second watchdog; later chunks get 4
                        // seconds.
                        handler.postDelayed(timeoutTask, 20000);
                    } else {
                        finish(STATUS_WRITE_RETRY);
                    }
                }
                break;
            case STATE_SENDING:
                // s4007: response is CRC for the last packet, send the next chunk
                if (origCmd.equals("s4007")) {
                    // The box reports the CRC in decimal, so 0x1234 must arrive as "4660".
                    if (value.equals(crc + "")) {
                        transferredBytes += chunkSize;

                        if (DEBUG) {
                            Log.d(TAG, "Transfered " + transferredBytes + " / " + fileSize);
                        }
                        // Continue transfer
                        if (transferredBytes < fileSize) {
                            // Progress is mapped onto 5..99, e.g. 1024 of 2048 bytes gives 5 + 47
                            // = 52. The value 100 is reserved for finish().
                            notifyProgress((int) (5 + transferredBytes * 94 / fileSize), STATUS_PREPARING);
                            retryCount = 0;
                            // Older firmware gets the next chunk only after a 300 ms pause.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendNextChunk();
                                }
                            }, 300);

                            state = STATE_SENDING;
                            service.wakeTimer.restart(10000);
                            handler.removeCallbacks(timeoutTask);
                            handler.postDelayed(timeoutTask, 4000);
                        } else {
                            if (DEBUG) {
                              Log.d(TAG, "Transfer complete"); 
                            }
                            // Completed, close connection gracefully
                            finish(STATUS_SUCCESS);
                        }
                    } else {
                        // CRC check failed
                        if (DEBUG) {
                            Log.e(TAG, "Received wrong CRC: " + value);
                        }
                        finish(STATUS_CRC_ERROR);
                    }
                } else if (origCmd.equals("s4009")) {
                    // Firmware versions from 5.2.8 on use packet verification
                    if (value.equals(crc + "")) {
                        transferredBytes += chunkSize;
                        packetIndex += 1;

                        if (DEBUG) {
                            Log.d(TAG, "Transfered packet number " + (packetIndex-1) + ": " + transferredBytes + " / " + fileSize);
                        }
                        // Continue transfer
                        if (transferredBytes < fileSize) {
                            notifyProgress((int) (5 + transferredBytes * 94 / fileSize), STATUS_PREPARING);
                            retryCount = 0;
                            sendNextChunk();

                            state = STATE_SENDING;
                            service.wakeTimer.restart(10000);
                            handler.removeCallbacks(timeoutTask);
                            handler.postDelayed(timeoutTask, 4000);
                        } else {
                            // Completed, close connection gracefully
                            if (DEBUG) {
                                Log.d(TAG, "Transfer complete");
                            }
                            finish(STATUS_SUCCESS);
                        }
                    }
                } else if (origCmd.equals("sh4009") ) {
                    if (value.startsWith("ERROR: EXPECTED ")) {
                        // There was some error in the communication and we need to send the next packet
                        // In fact we can assume that the original command went through without any error but the response vanished
                        int expectedIndex = -1;
                        // "ERROR: EXPECTED " is 16 characters, so the rest is the index. "ERROR:
                        // EXPECTED 8" with packetIndex 7 means chunk 7 arrived.
                        String indexStr = value.substring(16);
                        try {
                            expectedIndex = Integer.parseInt(indexStr);
                        } catch (Exception e) {}
                        // Any other expected index is ignored and left to the watchdog.
                        if (expectedIndex != -1 && expectedIndex == packetIndex + 1) {
                            transferredBytes += chunkSize;
                            packetIndex += 1;

                            if (DEBUG) {
                                Log.w(TAG, "Answer vanished, transmit next packet " + (packetIndex-1) + ": " + transferredBytes + " / " + fileSize);
                            }
                            // Continue transfer
                            if (transferredBytes < fileSize) {
                                notifyProgress((int) (5 + transferredBytes * 94 / fileSize), STATUS_PREPARING);
                                retryCount = 0;
                                sendNextChunk();

                                state = STATE_SENDING;
                                service.wakeTimer.restart(10000);
                                handler.removeCallbacks(timeoutTask);
                                // After a lost acknowledgement the next chunk gets a shorter,
                                // 2-second watchdog.
                                handler.postDelayed(timeoutTask, 2000);
                            } else {
                                if (DEBUG) {
                                    Log.d(TAG, "Transfer complete");
                                }
                                finish(STATUS_SUCCESS);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Return a message which describes the error condition in detail (or an empty string for unknown errors)
     * @param result The error condition code of the file transfer
     * @return The associated message for the error code
     */
    public String getErrorMessage(int result) {
        String msg = "";
        // STATUS_PREPARING and unknown codes yield an empty string.
        switch (result) {
            case STATUS_CRC_ERROR:
                msg = context.getResources().getString(R.string.box_transfer_crcerror);
                break;
            case STATUS_TIMEOUT:
                msg = context.getResources().getString(R.string.box_transfer_timeouterror);
                break;
            case STATUS_WRITE_FAILED:
            case STATUS_WRITE_RETRY:
            case STATUS_WRITE_ABORTED:
                msg = context.getResources().getString(R.string.box_transfer_writeerror);
                break;
            case STATUS_SUCCESS:
                msg = context.getResources().getString(R.string.box_transfer_success);
                break;
        }
        return msg;
    }

    /**
     * Timeout handling: while sending chunks to firmware 5.2.8 or later, the current chunk is resent up to
     * 10 times; otherwise the transfer ends with a timeout.
     */
    private final Handler handler = new Handler();
    private Runnable timeoutTask = new Runnable() {
      @Override public void run() {
        // Only firmware 5.2.8 or later gets resends; older firmware times out on the first missed
        // response.
        if (state == STATE_SENDING && targetVersion.isAtLeast(5, 2, 8)) {
          if (retryCount < 10) {
            retryCount += 1;
            if (DEBUG) {
              Log.w(TAG, "Retry " + retryCount);
            }
            // Resend the current chunk
            sendNextChunk();
            // Re-attach the timeout task to restart the watchdog
            service.wakeTimer.restart(10000);
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 4000);
          } else {
            finish(STATUS_TIMEOUT);
          }
        } else {
          finish(STATUS_TIMEOUT);
        }
      }
    };
}
