/*
 * An Android bound service that owns the Bluetooth link to a lighting box and turns queued command
 * messages into '&'-joined command strings. Only one queue entry is written at a time, and the
 * next is sent after an XML reply ending in "</reply>" arrives or after 1.5 s pass without one.
 * Connection changes arrive through connectionListener into onDeviceStateChanged. On connect it
 * queues the init commands and starts a one-second info broadcast loop that polls the box. On
 * connectionState 100 it stops that loop and, unless in offline mode, schedules reconnect
 * broadcasts with a growing delay. Parsed replies are routed to the firmware, settings, battery,
 * power and tap-sync helpers, and every state change fans out to the single callback and the
 * status listener set.
 */
package com.pelnevik.app.library.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.database.LightsDbHelper;
import com.pelnevik.app.library.database.ModelsDbHelper;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.app.library.firmware.BatteryStatus;
import com.pelnevik.app.library.firmware.FileTransfer;
import com.pelnevik.app.library.firmware.FirmwareUpdateHelper;
import com.pelnevik.app.library.firmware.FirmwareUpdater;
import com.pelnevik.app.library.firmware.FirmwareVersion;
import com.pelnevik.app.library.firmware.LampUpdateHelper;
import com.pelnevik.app.library.programs.Program;
import com.pelnevik.app.library.programs.TapSyncHelper;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CoreService extends Service {
    public static final boolean DEBUG = Config.DEBUG;
    private static final String LOG_TAG = "Core Service";
    /**
     * Maximum age of a queue entry in peekValidEntry (entries that report service-ready get 500 ms
     * instead). Also the delay before the lights query restarts after a keepalive.
     */
    public static final int RESPONSE_TIMEOUT_MS = 10000;
    /**
     * Both actions are sent only to this package, and CoreServiceReceiver, registered in onCreate,
     * acts on them only when their "token" extra matches broadcastToken.
     */
    private static final String RECONNECT_ACTION = "com.astera.CoreService.ACTION_RECONNECT";
    private static final String INFO_ACTION = "com.astera.CoreService.ACTION_INFO";
    private static final int INFO_DELAY_MS = 1000;
    /**
     * Random per service instance. A reconnect or info broadcast scheduled by a different instance
     * carries another token and is dropped by the receiver.
     */
    private final String broadcastToken = UUID.randomUUID().toString();

    public BluetoothConnection bluetoothConnection;
    /**
     * Single client callback set through setCallback. Every use checks it for null, so running
     * without a bound client is allowed.
     */
    private ServiceCallback listener;
    private ListenerSet listeners = new ListenerSet();
    private final boolean initialized = true;
    /**
     * Read from the "offline_mode" preference, default true, and written back on every change.
     * While true, requestMode 1 connects are ignored and no reconnect is scheduled. A requestMode
     * 2 connect clears it, and disconnect(2) sets it.
     */
    private boolean offlineMode = true;
    private XmlReplyParser commandDispatcher;
    private ServiceBinder binder = new ServiceBinder();
    private FirmwareUpdateHelper deviceScanner;
    private FirmwareUpdater paramSender;
    private LampUpdateHelper streamMonitor;
    private CoreServiceReceiver receiver = null;
    public FileTransfer settingsSync;
    public AckReceiver bluetoothMonitor = null;
    /**
     * FIFO of entries waiting to be sent. The head stays in the list while it is in flight, and it
     * is removed when a reply arrives in onText or when peekValidEntry finds it too old.
     */
    private final LinkedList<PendingCommand> commandQueue = new LinkedList<PendingCommand>();
    private TargetsObserver box = null;
    private LastProgramObserver programController = null;
    ConnectionStatus deviceState = new ConnectionStatus();
    /**
     * Entry already written and waiting for a reply. While it is non-null and younger than 1500
     * ms, processQueue sends nothing. Replies, staleness, init commands, clearMessages and
     * applyProgram reset it.
     */
    private PendingCommand pendingEntry = null;
    private MultiUuidTransmitHelper batchSender = null;
    public LightsObserver wakeTimer = null;
    /**
     * Last program parameters sent. enqueue with forceSend false copies each message here, and
     * sendProgram uses it to send only changed parameters.
     */
    ProgramState sentHistory = new ProgramState();
    private ModelsDbHelper targetDatabase = null;
    BrightnessValue brightnessValue = new BrightnessValue(1.0);
    /**
     * Parsed from the version reply and invalidated on connectionState 100. While it is invalid,
     * each info query adds s1002.
     */
    FirmwareVersion masterBrightness = new FirmwareVersion(1, 0, 0, 0);
    BatteryStatus infoManager = null;
    int pendingIndex = -1;
    /**
     * Both executors only post broadcasts. The actual reconnect and info work runs later in
     * CoreServiceReceiver on the thread that delivers broadcasts, not on the executor thread.
     */
    ScheduledThreadPoolExecutor reconnectExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    ScheduledFuture<?> reconnectTask = null;
    Handler handler = new Handler();
    Program pendingProgram = null;
    ScheduledThreadPoolExecutor infoExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    ScheduledFuture<?> infoTask = null;
    /**
     * Counts consecutive info ticks while connected but Bluetooth is not required. It resets when
     * Bluetooth becomes required or the link is down, and the tenth tick disconnects.
     */
    private int infoTimerCount = 0;

    // Reconnect delay grows with the number of attempts.
    private static class Backoff {
        /**
         * Static, so the count is shared by every service instance and survives onDestroy.
         * onDeviceStateChanged also writes it directly.
         */
        private static int attempts = 0;

        public static void reset() {
            attempts = 0;
        }

        /**
         * Increments before choosing. Calls 1 to 4 after a reset return 2000 ms, 5 to 19 return
         * 5000, 20 to 49 return 10000, and later calls return 30000. For example, once attempts
         * has been forced to 5, the next call makes it 6 and returns 5000.
         */
        public static int nextDelay() {
            attempts++;
            if (attempts < 5) {
                return 2000;
            } else if (attempts < 20) {
                return 5000;
            } else if (attempts < 50) {
                return 10000;
            } else {
                return 30000;
            }
        }

        public static int getAttempts() {
            return attempts;
        }
    }

    /**
     * Implements StatusListener itself, so the service can call onStatus once and reach every
     * registered listener. The HashSet keeps each listener once and gives no delivery order.
     */
    private static class ListenerSet implements StatusListener {
        private Set<StatusListener> listeners = new HashSet<StatusListener>();

        public void addListener(StatusListener statusListener) {
            // A null listener is ignored, so removeListener(null) has nothing to remove.
            if (statusListener != null) {
                listeners.add(statusListener);
            }
        }

        public void removeListener(StatusListener statusListener) {
            listeners.remove(statusListener);
        }

        /**
         * The loop walks the set directly. A listener must not add or remove listeners from inside
         * onStatus, because changing a HashSet during iteration throws
         * ConcurrentModificationException.
         */
        @Override
        public void onStatus(ConnectionStatus deviceState, BatteryStatus infoManager, String status) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onStatus(deviceState, infoManager, status);
                }
            }
        }
    }

    public void addListener(StatusListener statusListener) {
        listeners.addListener(statusListener);
    }

    public void removeListener(StatusListener statusListener) {
        listeners.removeListener(statusListener);
    }

    /**
     * The order matters. wakeTimer and bluetoothMonitor are built before the first
     * onDeviceStateChanged call below, which may stop both. deviceScanner and streamMonitor are
     * still null at that call, which is why isBluetoothRequired checks them for null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        wakeTimer = new LightsObserver(this);
        wakeTimer.setListener(new LightsObserver.LightTimeoutListener() {
            @Override
            public void onLightTimedOut(long id) {
                // When the lights observer gives up on a light, its id is dropped from
                // IdSelectionSender.
                IdSelectionSender.removeId(id);
            }
        });

        bluetoothMonitor = new AckReceiver(this);

        // Registered through a static method, so the listener is not tied to this service
        // instance. Only onAckType acts, passing typed acks to wakeTimer. The other callbacks are
        // ignored here.
        AckReceiver.addListener(new AckReceiver.AckListener() {
            @Override
            public void onAck(long id, boolean success) {
            }

            @Override
            public void onAckType(long id, boolean success, int type) {
                wakeTimer.onAckReceived(id, success, type);
            }

            @Override
            public void onAckValue(long id, boolean success, int type) {
            }

            @Override
            public void onPowerData(long id, boolean success, int brightness, int voltage, int current, int maxCurrent, int temp) {

            }

            @Override
            public void onInfoReceived(long id, boolean success, LightNode node) {

            }

            @Override
            public void onNameReceived(long id, boolean success, String name, boolean stored) {

            }
        });

        // The idle callback given to deviceState does nothing.
        deviceState.setListener(stateListener);

        // A missing preference means offline, so a fresh install does not connect on its own.
        offlineMode = MyApplication.instance.getSharedPref().getBoolean("offline_mode", true);
        // Publishes an initial state through the same path as live changes, so listeners get a
        // state before any connection attempt. bluetoothConnection is not yet assigned at this
        // point.
        onDeviceStateChanged(new ConnectionStatus(201, 100, 1));
        bluetoothConnection = new BluetoothConnection(getApplicationContext(), connectionListener);
        commandDispatcher = new XmlReplyParser(commandListener);
        box = new TargetsObserver(this);
        box.setListener(targetsListener);
        programController = new LastProgramObserver(this);
        batchSender = new MultiUuidTransmitHelper(this);
        // The master brightness session points at the targets observer. It is set again whenever
        // the targets change.
        MasterBrightness.setSession(box);
        // One receiver handles screen-off, the reconnect broadcast and the info broadcast.
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(RECONNECT_ACTION);
        filter.addAction(INFO_ACTION);
        receiver = new CoreServiceReceiver();
        registerReceiver(receiver, filter);
        infoManager = new BatteryStatus(getApplicationContext());
        infoManager.setListener(infoListener);
        deviceScanner = new FirmwareUpdateHelper(getAppInstance(), this);
        deviceScanner.setListener(scannerListener);
        paramSender = new FirmwareUpdater(getAppInstance(), this);
        streamMonitor = new LampUpdateHelper(getAppInstance(), this);
        settingsSync = new FileTransfer();
        settingsSync.setContext(getAppInstance());
        settingsSync.setService(this);

        targetDatabase = new ModelsDbHelper(this);
    }

    /**
     * Stops the loaders and the receiver first. shutdownNow then drops any scheduled reconnect or
     * info task, and the Bluetooth connection is closed last.
     */
    @Override
    public void onDestroy() {
        box.stopLoading();
        programController.stopLoading();
        unregisterReceiver(receiver);
        reconnectExecutor.shutdownNow();
        infoExecutor.shutdownNow();
        bluetoothConnection.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service instance through ServiceBinder.getService.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Replaces any earlier callback. Only one client receives onState, onCode, onEvent, onText and
     * onBoxChanged at a time.
     */
    public void setCallback(ServiceCallback callback) {
        listener = callback;
    }

    /**
     * One-shot, 1000 ms after the call. Any earlier pending tick is cancelled first, so at most
     * one is scheduled. The receiver calls this again on each tick, which makes a polling loop
     * that lasts as long as it keeps rescheduling.
     */
    public void scheduleInfo() {
        cancelInfo();
        infoTask = infoExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(INFO_ACTION);
                intent.setPackage(getPackageName());
                intent.putExtra("token", broadcastToken);
                sendBroadcast(intent);
            }
        }, INFO_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public void cancelInfo() {
        if (infoTask != null) {
            // cancel(false) does not interrupt a task that is already running. The reference is
            // cleared only when cancellation succeeds, so a finished task stays stored until the
            // next schedule overwrites it.
            if (infoTask.cancel(false)) {
                infoTask = null;
            }
        }
    }

    /**
     * Each call consumes one backoff attempt for its delay. The cause is carried in the broadcast
     * and becomes the requestMode of the later requestConnect.
     */
    private void scheduleReconnect(final int cause) {
        cancelReconnect();
        reconnectTask = reconnectExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RECONNECT_ACTION);
                intent.putExtra("cause", cause);
                intent.setPackage(getPackageName());
                intent.putExtra("token", broadcastToken);
                sendBroadcast(intent);
            }
        }, Backoff.nextDelay(), TimeUnit.MILLISECONDS);
    }

    private void cancelReconnect() {
        if (reconnectTask != null) {
            if (reconnectTask.cancel(false)) {
                reconnectTask = null;
            }
        }
    }

    /**
     * Synchronized with the connect and disconnect calls. The new state is copied into the
     * existing deviceState object, so references handed out by getDeviceState see the change.
     * Listeners are notified before the connect or idle side effects run.
     */
    public synchronized void onDeviceStateChanged(ConnectionStatus state) {
        if (DEBUG) Log.d(LOG_TAG, deviceState.describe() + " -> " + state.describe());

        deviceState.copyFrom(state);
        // On connectionState 100 the tx/rx text is reset to STOPPED and the version marked invalid
        // before listeners see the state, so isMasterActive reports false to them.
        if (deviceState.connectionState == 100) {
            deviceState.setTxRxStateFromText("STOPPED");
            masterBrightness.invalidate();
        }
        if (listener != null) listener.onState(deviceState);
        listeners.onStatus(deviceState, infoManager, getStatusText());
        // On connect: restart the lights query in 10 s, reset the stream monitor, start ack
        // handling, put the init commands at the head of the queue, start the info loop, drop any
        // scheduled reconnect, and tell the client.
        if (deviceState.isConnected()) {
            wakeTimer.scheduleQuery(10000);
            streamMonitor.reset();
            bluetoothMonitor.startReceiving();
            sendInitCommands();
            scheduleInfo();
            cancelReconnect();
            if (listener != null) {
                listener.onCode(ServiceCallback.CODE_BLUETOOTH_OPENED);
            }
        }
        if (deviceState.connectionState == 100) {
            wakeTimer.stopQuery();
            bluetoothMonitor.stopReceiving();
            cancelInfo();
            // Tap-sync status is reset as if the box had reported "0 0 0".
            TapSyncHelper.parseStatus("0 0 0");
            if (offlineMode == true) {
                Log.d(LOG_TAG, "Offline mode, no automatic reconnect scheduled");
            } else {
                // When no device is found, attempts jumps to 5. The mode check below (more than 2)
                // then passes, and any later nextDelay starts at 5000 ms.
                if (BluetoothConnection.findDevice(getApplicationContext()) == null) {
                    Backoff.attempts = 5;
                }
                // A mode 2 connection that has failed more than two times falls back to mode 1 and
                // asks the client to rescan. For example, mode 2 with 3 attempts becomes mode 1,
                // and a following reconnect uses 2000 ms (attempt 4) with cause 1.
                if (deviceState.mode == 2 && Backoff.getAttempts() > 2) {
                    deviceState.mode = 1;
                    cancelReconnect();
                    if (listener != null) {
                        listener.onCode(ServiceCallback.CODE_BLUETOOTH_RESCAN);
                    }
                }
                // A reconnect is scheduled only while Bluetooth is still required and findDevice
                // returns a device. With cause 1, the reconnect is ignored if offline mode has
                // been switched on by the time it fires.
                if (isBluetoothRequired()) {
                    if (DEBUG) Log.v(LOG_TAG, "Schedule reconnect");

                    if (BluetoothConnection.findDevice(getApplicationContext()) != null) {
                        scheduleReconnect(deviceState.mode);
                    }
                }
            }
        }
    }

    /**
     * Publishes the given state without copying it into deviceState, so getDeviceState does not
     * change.
     */
    public void publishState(ConnectionStatus s) {
        if (listener != null) listener.onState(s);
        listeners.onStatus(s, infoManager, getStatusText());
    }

    /**
     * Clearing pendingEntry lets the init message go out at once, even if an entry from the
     * previous link was still waiting for a reply. Marking both standby settings as unloaded makes
     * the next info queries ask for them again.
     */
    public void sendInitCommands() {
        if (DEBUG) Log.w(LOG_TAG, "Send init commands");

        pendingEntry = null;

        SharedPreferences prefs = getAppInstance().getSharedPref();
        PowerSettings.getStandbyOn().loaded = false;
        PowerSettings.getStandbyOff().loaded = false;
        CommandMessage cmd1 = new CommandMessage();
        cmd1.setFadeEnabled();
        cmd1.putParam("s2015", "2147470331");
        cmd1.putEmptyParam("s1002");
        cmd1.putParam("sh1000", 0);
        cmd1.putParam("s2004", 1);
        // The RF region preference defaults to 255. While it stays 255, onVersion raises
        // CODE_RF_DETECTED when no firmware update is pending.
        cmd1.putParam("s2031", prefs.getInt("sp_rf_region", 255));
        cmd1.putParam("s2006", TalkbackPlusHelper.isTalkbackPlus() ? "1" : "0");
        cmd1.putParam("s63", prefs.getInt("sp_radiopin", 0));

        if (Config.HMS_VERSION) {
            cmd1.putParam("s2036", 54435);
        }

        // Fade-enabled, so processQueue sends it as is, without the header and footer. It goes to
        // the head of the queue, and forceSend keeps it out of sentHistory.
        enqueueFirst(cmd1, true);
    }

    /**
     * Only requestMode 2 switches to offline mode and saves it. Any mode closes the connection.
     */
    public synchronized void disconnect(int requestMode) {
        if (requestMode == 2 && offlineMode == false) {
            offlineMode = true;
            MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", offlineMode).apply();
        }
        bluetoothConnection.close();
    }

    /**
     * Does nothing when no device is found, so connect's backoff reset is also skipped.
     */
    public synchronized void connectIfAvailable() {
        if (BluetoothConnection.findDevice(getApplicationContext()) == null) {
            return;
        } else {
            connect();
        }
    }

    /**
     * Backoff is reset even when requestConnect ignores the request because of offline mode.
     */
    public synchronized void connect() {
        requestConnect(false, 201, 1);
        Backoff.reset();
    }

    /**
     * requestMode 1 is an automatic request and is dropped in offline mode. requestMode 2 leaves
     * offline mode, saves that, and empties the queue before connecting. When already connected or
     * connecting, the call returns unless reconnect is true, in which case the link is closed
     * first. Example: offline true and mode 2 leads to offline false, an empty queue, then
     * connect(2).
     */
    public synchronized void requestConnect(boolean reconnect, int connectionType, int requestMode) {
        if (offlineMode == true && requestMode == 1) {
            if (DEBUG) Log.d(LOG_TAG, "Connection request ignored because in offline mode");
            return;
        }
        if (requestMode == 2 && offlineMode == true) {
            offlineMode = false;
            MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", offlineMode).apply();
        }
        if (requestMode == 2) {
            commandQueue.clear();
        }
        if (deviceState.isConnected() || deviceState.isConnecting()) {
            if (!reconnect) {
                if (DEBUG) Log.w(LOG_TAG, "Trying to connect while busy, exiting.");

                return;
            }
            if (DEBUG) Log.w(LOG_TAG, "Trying to connect while busy, now disconnecting.");

            disconnect(1);
        }
        // A new link starts with a fresh no-reply count.
        noReplyCount = 0;
        bluetoothConnection.connect(requestMode);
    }

    /**
     * Pauses the connection, connects to the given device with mode 2 and leaves offline mode.
     * Unlike requestConnect with mode 2, it keeps the command queue.
     */
    public void connectDevice(BluetoothDevice device) {
        pauseBluetooth();
        bluetoothConnection.connect(device, 2);
        offlineMode = false;
        MyApplication.instance.getSharedPref().edit().putBoolean("offline_mode", offlineMode).apply();
    }

    public ConnectionStatus getDeviceState() {
        return deviceState;
    }

    public BatteryStatus getInfoManager() {
        return infoManager;
    }

    /**
     * While not connected, the offline resource string is shown instead of the connection's own
     * status.
     */
    public String getStatusText() {
        if (deviceState.isConnected()) {
            return bluetoothConnection.getStatus();
        }
        return getResources().getString(R.string.connection_offline);
    }

    public String getMasterText() {
        return masterBrightness.toString();
    }

    public boolean isMasterActive() {
        return masterBrightness.isValid();
    }

    /**
     * The touch value goes out one higher, so touch 0 is sent as s57=1. forceSend keeps it out of
     * sentHistory.
     */
    public void sendChannelCommand(int channel, int joystick, int touch) {
        CommandMessage message = new CommandMessage();
        message.addTarget(new LightCommand(LightCommand.CommandType.SET_WIZARD, 0));
        message.putParam("s58", channel);
        message.putParam("s59", joystick);
        message.putParam("s57", touch + 1);
        enqueue(message, true);
    }

    /**
     * A message without parameters is dropped before anything else, including the auto-connect.
     * The entry is sent now if no reply is pending, and otherwise from a later processQueue call.
     * A connect is requested while disconnected, but in offline mode it is ignored, and the entry
     * expires after RESPONSE_TIMEOUT_MS.
     */
    public void enqueue(CommandMessage message, boolean forceSend) {
        if (message.getParamCount() == 0) {
            return;
        }
        if (!forceSend) {
            sentHistory.copyFrom(message);
        }
        commandQueue.add(new PendingCommand(message, this));
        if (DEBUG) Log.v(LOG_TAG, "queued: " + message.getEncoded());
        processQueue();
        if (!deviceState.isConnected()) {
            connect();
        }
    }

    /**
     * Same as enqueue but puts the entry at the head and never requests a connection.
     */
    private void enqueueFirst(CommandMessage message, boolean forceSend) {
        if (message.getParamCount() == 0) {
            return;
        }
        if (!forceSend) {
            sentHistory.copyFrom(message);
        }
        commandQueue.add(0, new PendingCommand(message, this));
        processQueue();
    }

    /**
     * Bypasses commandQueue entirely. MultiUuidTransmitHelper sends the batch and reports through
     * the callback.
     */
    public void sendBatch(LinkedList<CommandMessage> batch, MultiUuidTransmitHelper.TransmitCallback callback) {
        if (batch.size() == 0) return;
        batchSender.startTransmit(batch, callback);
    }

    /**
     * The whole list becomes one queue entry. processQueue encodes all its messages into a single
     * write and consumes one reply for them.
     */
    public void enqueueBatch(LinkedList<CommandMessage> batch) {
        if (batch.size() == 0) return;
        PendingCommand queueEntry = new PendingCommand(batch, this);
        commandQueue.add(queueEntry);
        processQueue();
    }

    /**
     * Integer flag parameters are copied as they are. A fade-in of 3 or less adds CROSSFADE 0,
     * which convertEntry passes through but buildTargetCommand strips from each encoded target
     * message. When the program has no targets, none are added, and processQueue falls back to the
     * checked targets if getTargets() returns null.
     */
    private CommandMessage buildProgramCommand(Program program) {
        CommandMessage result = new CommandMessage();
        for (String key : program.getFlagKeys()) {
            result.putParam(key, program.getIntParam(key));
        }
        if (program.getFadeIn() <= 3) {
            result.putParam("CROSSFADE", 0);
        }
        if (program.getTargetCount() > 0) {
            result.addTargets(program.getTargets());
        }
        return result;
    }

    /**
     * Without sendAllSettings, only parameters that differ from sentHistory are sent. enqueue then
     * records the possibly filtered message in sentHistory, and the full program is stored with
     * setPrograms after it.
     */
    public void sendProgram(Program program, boolean sendAllSettings, boolean skipDbSave) {
        if (sendAllSettings) {
            enqueue(buildProgramCommand(program), false);
        } else {
            enqueue(sentHistory.filterProgram(buildProgramCommand(program)), false);
        }
        if (!skipDbSave) {
            programController.addProgram(program, box);
        }
        sentHistory.setPrograms(program);
    }

    /**
     * A delay of -1 only cancels a pending delayed program, 0 cancels and applies at once, and any
     * other value schedules it on the handler.
     */
    public void scheduleProgram(Program program, int delayMs) {
        if (delayMs == -1) {
            cancelDelayedProgram();
            return;
        }
        if (delayMs == 0) {
            cancelDelayedProgram();
            applyProgram(program);
        } else {
            scheduleDelayedProgram(program, delayMs);
        }
    }

    /**
     * The argument only supplies the targets, or the checked targets when it has none. What is
     * sent is the latest stored program for those targets, or a default program, forced to
     * crossfade 1. Clearing the queue and pendingEntry puts it first even if another entry is
     * waiting for a reply.
     */
    private void applyProgram(Program program) {
        Program latestProgram = null;
        if (program.getTargetCount() > 0) {
            latestProgram = programController.findLatestProgram(program.getTargets());
        } else {
            latestProgram = programController.findLatestProgram(box.getCheckedTargets());
        }
        if (latestProgram == null) {
            latestProgram = new Program();
            latestProgram.resetDefaults();
        }
        latestProgram.setCrossfade(1);
        commandQueue.clear();
        pendingEntry = null;
        enqueue(buildProgramCommand(latestProgram), false);
    }

    /**
     * A copy of the program is kept, so later changes by the caller do not affect it.
     * programStartTime is the due time used by isDelayedProgramDue. For example, a 3000 ms delay
     * at time t makes it due from t+2800.
     */
    private void scheduleDelayedProgram(Program program, int delayMs) {
        cancelDelayedProgram();
        pendingProgram = new Program(program);
        programStartTime = System.currentTimeMillis();
        programStartTime += delayMs;
        handler.postDelayed(delayedProgramRunnable, delayMs);
    }

    private void cancelDelayedProgram() {
        handler.removeCallbacks(delayedProgramRunnable);
        pendingProgram = null;
    }

    public Program getCurrentProgram() {
        return sentHistory.getPrograms();
    }

    /**
     * Translates one parameter of currentCmd's source into the target message currentCmd and may
     * append database operations to opsList. buildCmd controls writing to the message and saveDb
     * controls database operations, though some branches use saveDb as their only gate. The return
     * value is a pixel brightness string set only by TalkbackPlus BLACKOUT and MASTER_BRIGHTNESS,
     * and "" otherwise.
     */
    private String convertEntry(Map.Entry<String, String> param, CommandMessage currentCmd, LightCommand target, ArrayList<ContentProviderOperation> opsList, boolean buildCmd, boolean saveDb) {
        String brightness = "";
        if (param.getKey().equals("s4") && !TalkbackPlusHelper.isTalkbackPlus()) {
            if (buildCmd) {
                int br = 0;
                // A value that cannot be parsed falls back to 0 before the raw brightness
                // conversion.
                try {
                    br = Integer.parseInt(param.getValue());
                } catch (Exception e) {
                }
                currentCmd.putParam(param.getKey(), Program.toRawBrightness(br));
            }
        } else if (param.getKey().equals("s4") && TalkbackPlusHelper.isTalkbackPlus()) {
            // On TalkbackPlus, s4 is renamed to s805 and its value is passed through unchanged.
            if (buildCmd) {
                currentCmd.putParam("s805", param.getValue());
            }
        } else if (param.getKey().equals("BLACKOUT")) {
            // On TalkbackPlus, BLACKOUT writes nothing to the message. With saveDb it only returns
            // "0" for a blacked-out target or the target brightness as a pixel value, which the
            // caller puts in s7.
            if (TalkbackPlusHelper.isTalkbackPlus()) {
                if (saveDb == false) {
                } else if (target.blackout) {
                    brightness = "0";
                } else {
                    BrightnessValue tmpBrightness = new BrightnessValue(1.0);
                    tmpBrightness.setValue(target.brightness.getValue());
                    brightness = "" + tmpBrightness.getPixelValue();
                    if (DEBUG) {
                        Log.i(LOG_TAG, "blackout off for set " + target.setNumber + " submaster = " + target.subMasterBrightness.getPercent() + " brightness = " + target.brightness.getPercent() + " (== " + brightness + " )");
                    }
                }
            } else {
                // Without TalkbackPlus, BLACKOUT becomes s5: "0" while blacked out, otherwise the
                // target brightness scaled by its RGB brightness.
                if (buildCmd) {
                    if (target.blackout) {
                        currentCmd.putParam("s5", "0");
                    } else {
                        BrightnessValue tmpBrightness = new BrightnessValue(1.0);
                        tmpBrightness.setValue(target.brightness.getValue());
                        tmpBrightness.scale(target.rgbBrightness.getValue());
                        currentCmd.putParam("s5", tmpBrightness.toString());
                    }
                }
            }
        } else if (param.getKey().equals("MASTER_BRIGHTNESS")) {
            // Runs only with saveDb and writes s5 even when buildCmd is false. "-1" means use the
            // target's own brightness, and any other value is read as a percent string. Without
            // TalkbackPlus, ALL_LIGHTS targets are scaled by the box maximum level and other
            // targets by their RGB brightness.
            if (saveDb) {
                String brightParam = "s5";
                if (TalkbackPlusHelper.isTalkbackPlus()) {
                    brightParam = "s7";
                }
                if (target.blackout) {
                    if (TalkbackPlusHelper.isTalkbackPlus()) {
                        brightness = "0";
                    } else {
                        currentCmd.putParam(brightParam, "0");
                    }
                } else {
                    boolean isRgbw = false;
                    if (target.type == LightCommand.CommandType.ALL_LIGHTS) {
                        isRgbw = true;
                    }
                    BrightnessValue tmpBrightness = new BrightnessValue(1.0);
                    if (param.getValue().equals("-1")) {
                        tmpBrightness.setValue(target.brightness.getValue());
                    } else {
                        tmpBrightness.setFromPercentString(param.getValue());
                    }
                    if (!TalkbackPlusHelper.isTalkbackPlus()) {
                        if (isRgbw) {
                            tmpBrightness.scale(box.getMaxLevel().getValue());
                        } else {
                            tmpBrightness.scale(target.rgbBrightness.getValue());
                        }
                    }
                    if (TalkbackPlusHelper.isTalkbackPlus()) {
                        brightness = "" + tmpBrightness.getPixelValue();
                    } else {
                        currentCmd.putParam("s5", tmpBrightness.toString());
                    }
                }
            }
        } else if (param.getKey().equals("PROGRAM_BRIGHTNESS")) {
            // Without TalkbackPlus, a blacked-out target gets s5 "0" and its stored program
            // brightness stays unchanged.
            if (target.blackout && !TalkbackPlusHelper.isTalkbackPlus()) {
                if (buildCmd) {
                    currentCmd.putParam("s5", "0");
                }
            } else {
                // Uses the shared brightnessValue field, so the parsed value stays set for later
                // calls.
                brightnessValue.setFromPercentString(param.getValue());
                boolean isRgbw = false;
                if (target.type == LightCommand.CommandType.ALL_LIGHTS) {
                    isRgbw = true;
                }
                // The target's RGB brightness is updated when it differs, and for ALL_LIGHTS
                // always. For ALL_LIGHTS every target whose percent differs is updated, with a
                // database operation per changed target when saveDb is set.
                if (target.rgbBrightness.getPercent() != brightnessValue.getPercent() || isRgbw) {
                    target.rgbBrightness.setValue(brightnessValue.getValue());
                    if (DEBUG) Log.e(LOG_TAG, "save PROGRAM BRIGHTNESS to db " + brightnessValue.toString());
                    if (isRgbw == false) {
                        if (saveDb) {
                            TargetDbHelper.addProgramBrightnessOp(target, opsList);
                        }
                    } else {
                        LinkedList<LightCommand> allTargets = box.getAllTargets();
                        for (LightCommand col : allTargets) {
                            if (col.rgbBrightness.getPercent() != brightnessValue.getPercent()) {
                                col.rgbBrightness.setValue(brightnessValue.getValue());
                                if (saveDb) {
                                    TargetDbHelper.addProgramBrightnessOp(col, opsList);
                                }
                            }
                        }
                    }
                }
                // s5 starts from the master brightness, is scaled by the target's submaster only
                // while the box is idle, and is then scaled by the program brightness. On
                // TalkbackPlus it starts from 1.0 instead.
                BrightnessValue tmpBrightness = new BrightnessValue(MasterBrightness.getMasterBrightness().getValue());
                if (box.isIdle()) {
                    tmpBrightness.scale(target.subMasterBrightness.getValue());
                }
                if (TalkbackPlusHelper.isTalkbackPlus()) {
                    tmpBrightness.setValue(1.0);
                }
                tmpBrightness.scale(brightnessValue.getValue());
                if (buildCmd) {
                    currentCmd.putParam("s5", tmpBrightness.toString());
                }
            }
        } else if (param.getKey().equals("s51") && sentHistory.getPrograms().getIntParam("s6") == 15) {
            String motion = param.getValue();
            if (motion.equals("0")) {
                motion = "1";
            } else if (motion.equals("1")) {
                motion = "0";
            } else if (motion.equals("2")) {
                motion = "3";
            } else if (motion.equals("3")) {
                motion = "2";
            }
            if (buildCmd) {
                currentCmd.putParam("s51", motion);
            }
        } else if (param.getKey().equals("s7006")) {
            // "0" is not sent at all (buildTargetCommand turns it into TapSync auto mode). A
            // positive number goes out one lower, so "4" is sent as 3. Negative or non-numeric
            // values are dropped.
            if (!param.getValue().equals("0")) {
                try {
                    int value = Integer.parseInt(param.getValue());
                    if (value > 0) {
                        value--;
                        if (buildCmd) {
                            currentCmd.putParam("s7006", value);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else if (param.getKey().equals("s60")) {
            // "65535" means auto-beat off and any other value means on. While tap sync is active,
            // the database records off, and the message carries the tap-sync interval instead of
            // 0.
            boolean autoBeat = true;
            if (param.getValue().equals("65535")) {
                autoBeat = false;
            }
            if (saveDb) {
                if (TapSyncHelper.isActive() == true) {
                    TargetDbHelper.addAutoBeatOps(target, false, opsList);
                } else {
                    TargetDbHelper.addAutoBeatOps(target, autoBeat, opsList);
                }
            }
            if (buildCmd) {
                if (autoBeat) {
                    if (TapSyncHelper.isActive() == true) {
                        currentCmd.putParam("s60", TapSyncHelper.getEncodedInterval());
                    } else {
                        currentCmd.putParam("s60", 0);
                    }
                } else {
                    currentCmd.putParam("s60", 65535);
                }
            }
        } else {
            // Any other parameter is copied into the target message unchanged.
            if (buildCmd) {
                currentCmd.putParam(param.getKey(), param.getValue());
            }
        }
        return brightness;
    }

    /**
     * pendingProgram is cleared before applying, so isDelayActive already reports false while the
     * program is being sent.
     */
    Runnable delayedProgramRunnable = new Runnable() {
        @Override
        public void run() {
            Program program = pendingProgram;
            pendingProgram = null;
            applyProgram(program);
        }
    };

    private long programStartTime = 0;

    /**
     * Drops head entries older than their timeout and returns the first young one without removing
     * it. Service-ready entries expire after 500 ms and others after RESPONSE_TIMEOUT_MS. For
     * example, an entry created 600 ms ago is dropped if service-ready and kept otherwise.
     */
    private PendingCommand peekValidEntry(LinkedList<PendingCommand> queue) {
        while (true) {
            PendingCommand entry = queue.peekFirst();
            if (entry == null) {
                return null;
            }
            int timeout = RESPONSE_TIMEOUT_MS;
            if (entry.isServiceReady()) {
                timeout = 500;
            }
            if (System.currentTimeMillis() - entry.getCreatedAt() < timeout) {
                return entry;
            } else {
                if (DEBUG) {
                    Log.e(LOG_TAG, "queue entry too old");
                }
                queue.pollFirst();
            }
        }
    }

    /**
     * Called once per complete reply. It removes whichever entry is at the head, on the basis that
     * replies arrive in the order entries were sent.
     */
    private void removeFirstEntry(LinkedList<PendingCommand> queue) {
        queue.pollFirst();
    }

    /**
     * Writes nothing unless connected over a Bluetooth link. processQueue still marks the entry
     * pending, so it is only retried after the 1500 ms no-reply window, if it has not expired by
     * then.
     */
    private void sendRaw(String text) {
        if (deviceState.isConnected() == false) return;
        else if (deviceState.isBluetoothLink() == false) return;

        bluetoothConnection.write(text);
    }

    /**
     * First copies s36 and s64 into the target when they parse as integers; a missing key makes
     * parseInt throw, and the old value is kept. Each parameter then goes through convertEntry
     * into a fresh message. With bulkOps and not buildCommand, only the last non-empty brightness
     * string is returned, which processQueue uses to group targets. Otherwise the result is "&"
     * plus the encoded message, so a message with nothing in it comes back as just "&".
     */
    private String buildTargetCommand(LightCommand target, CommandMessage currentCommand, ArrayList<ContentProviderOperation> ops, boolean buildCommand, boolean bulkOps) {
        CommandMessage message = new CommandMessage();
        try {
            target.autoBeatConfig = Integer.parseInt(currentCommand.getParams().get("s36"));
        } catch (Exception e) {
        }
        try {
            target.autoBeatFade = Integer.parseInt(currentCommand.getParams().get("s64"));
        } catch (Exception e) {
        }
        if (currentCommand.getParams().containsKey("s7006")) {
            if (currentCommand.getParams().get("s7006").equals("0")) {
                TapSyncHelper.setAutoEnabled(true);
            } else {
                TapSyncHelper.setAutoEnabled(false);
            }
        }
        String brightness = "";
        for (Map.Entry<String, String> param : currentCommand.getParams().entrySet()) {
            String entryBrightness = convertEntry(param, message, target, ops, buildCommand, bulkOps);
            if (entryBrightness.length() > 0) {
                brightness = entryBrightness;
            }
            // s7 is rewritten after each parameter with the latest brightness found so far, so it
            // ends up holding the last non-empty value.
            if (bulkOps == true && buildCommand == true) {
                if (brightness.length() > 0) {
                    message.putParam("s7", brightness);
                }
            }
        }
        if (TalkbackPlusHelper.isTalkbackPlus()) {
            message.packCommand();
        }
        message.getParams().remove("CROSSFADE");
        if (bulkOps == true && buildCommand == false) {
            return brightness;
        }
        return "&" + message.getEncoded();
    }

    // Lights of a 32-channel group are merged into one group target when more than two of them are addressed.
    private LinkedList<LightCommand> groupChannels(LinkedList<LightCommand> commands) {
        // Set numbers 1 to 256 map to slots 0 to 255, and a repeated set number collapses into one
        // slot. Targets that are not BY_SET keep their order, and rebuilt entries are inserted at
        // the front.
        LinkedList<LightCommand> result = new LinkedList<LightCommand>();
        boolean[] list = new boolean[256];
        for (LightCommand cmd : commands) {
            if (cmd.type == LightCommand.CommandType.BY_SET) {
                list[cmd.setNumber - 1] = true;
            } else {
                result.add(cmd);
            }
        }
        for (int rab = 0; rab < 8; rab++) {
            LightCommand cmd;
            int start = rab * 32;
            int end = start + 32;
            long mask = 0;
            int count = 0;
            for (int currentChannel = start; currentChannel < end; currentChannel++) {
                if (list[currentChannel] == true) {
                    count++;
                    mask |= 1L << (currentChannel - start);
                }
            }
            // Group rab covers sets rab*32+1 to rab*32+32 and becomes type rab+100. For example,
            // sets 1, 2 and 5 give count 3 and mask 0x13 (bits 0, 1 and 4), so on TalkbackPlus one
            // type 100 target replaces them.
            if (count > 2 && TalkbackPlusHelper.isTalkbackPlus()) {
                cmd = new LightCommand();
                cmd.type = rab + 100;
                cmd.mask = mask;
                result.add(0, cmd);
            } else {
                // Otherwise each set becomes a new LightCommand carrying only its type and set
                // number, inserted at the front.
                for (int currentChannel = start; currentChannel < end; currentChannel++) {
                    if (list[currentChannel] == true) {
                        cmd = new LightCommand();
                        cmd.type = LightCommand.CommandType.BY_SET;
                        cmd.setNumber = currentChannel + 1;
                        result.add(0, cmd);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts consecutive entries abandoned after 1500 ms without a reply. The sixth in a row
     * closes the link with disconnect(1).
     */
    int noReplyCount = 0;

    private void processQueue() {
        // Only one entry is in flight. A pending entry younger than 1500 ms blocks sending. An
        // older one is abandoned but stays at the head of the queue, so peekValidEntry picks it
        // again unless it has expired. A call that finds nothing pending resets the count.
        if (pendingEntry != null) {
            if (System.currentTimeMillis() - pendingEntry.getCreatedAt() > 1500) {
                pendingEntry = null;
                noReplyCount++;
                if (DEBUG) Log.w(LOG_TAG, "No reply from AsteraBox for the " + noReplyCount + ". time");
                if (noReplyCount > 5) {
                    noReplyCount = 0;
                    if (DEBUG) Log.e(LOG_TAG, "No reply from AsteraBox, reconnecting...");
                    disconnect(1);
                }
            }
        } else {
            noReplyCount = 0;
        }
        if (pendingEntry == null) {
            // The head is peeked, not removed. The reply in onText removes it.
            PendingCommand waiting = peekValidEntry(commandQueue);
            if (waiting != null) {
                pendingEntry = waiting;
                CommandMessage currentCommand = pendingEntry.getCommand();
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // A batch entry has no single command, so its messages are read one by one from
                // the batch.
                Iterator<CommandMessage> batchIterator = null;
                if (currentCommand == null) {
                    batchIterator = pendingEntry.getCommands().iterator();
                    currentCommand = batchIterator.hasNext() ? batchIterator.next() : null;
                }
                // Every message of the entry is encoded into this one string and written with a
                // single sendRaw call.
                String commands = "";
                boolean headerSent = false;
                // The header goes out once before the first message that is not fade-enabled. Its
                // presence decides whether the closing s2012=1 footer is added.
                CommandMessage header = new CommandMessage();
                header.putParam("sh7007", "0");
                header.putParam("s2012", "0");
                while (currentCommand != null) {
                    // Fade-enabled messages are encoded as they are, with no header, target
                    // addressing or colour timing.
                    if (currentCommand.fadeEnabled) {
                        commands += "&" + currentCommand.getEncoded();
                    } else {
                        // Ack messages carry s804 with four hex digits per target: the set number,
                        // then the pixel brightness XOR 255. For example, set 10 at pixel 200
                        // gives "0A37". A blacked-out target keeps the zero-initialised
                        // brightness.
                        if (currentCommand.needsAck) {
                            LinkedList<LightCommand> addr = currentCommand.getTargets();
                            if (headerSent == false) {
                                commands += "&" + header.getEncoded();
                                headerSent = true;
                            }
                            CommandMessage header2 = new CommandMessage();
                            header2.putParam("s2011", 1);
                            commands += "&" + header2.getEncoded();
                            commands += "&s804=";
                            for (LightCommand target : addr) {
                                int addres = target.setNumber;
                                BrightnessValue brightness = new BrightnessValue(0.0);
                                if (target.blackout == false) {
                                    brightness.setValue(target.brightness.getValue());
                                    brightness.scale(target.rgbBrightness.getValue());
                                }
                                commands += String.format("%02X%02X", addres, brightness.getPixelValue() ^ 255);
                            }
                        } else {
                            // A message not marked snapshotted restarts the lights query 4 s
                            // later.
                            if (currentCommand.snapshotted == false) {
                                wakeTimer.scheduleQuery(4000);
                            }
                            LinkedList<LightCommand> targets = currentCommand.getTargets();
                            if (targets == null) {
                                targets = box.getCheckedTargets();
                            }
                            if (headerSent == false) {
                                commands += "&" + header.getEncoded();
                                headerSent = true;
                            }
                            String targetCommands;
                            // On TalkbackPlus, targets are grouped by pixel brightness. Calling
                            // buildTargetCommand in bulk mode without building also queues
                            // database operations. Each time the brightness changes from the
                            // previous non-empty value, the previous run's addressing is flushed,
                            // followed by s7 with its value. For example, A and B at "200" and
                            // then C at "80" give the A+B addresses and s7=200, then the C address
                            // and s7=80.
                            if (TalkbackPlusHelper.isTalkbackPlus()) {
                                LinkedList<LightCommand> special = groupChannels(targets);
                                CommandMessage tmpCmd = new CommandMessage();
                                if (currentCommand.locked == true) {
                                    tmpCmd.putParam("s2011", 2);
                                } else {
                                    tmpCmd.putParam("s2011", 1);
                                }
                                targetCommands = "" + tmpCmd.getEncoded();
                                LinkedList<LightCommand> multiCommands = new LinkedList<LightCommand>();
                                String lastPixels = "";
                                String currentPixels = "";
                                for (LightCommand target : targets) {
                                    lastPixels = currentPixels;
                                    currentPixels = buildTargetCommand(target, currentCommand, ops, false, true);
                                    if (currentPixels.equals(lastPixels) == false && currentPixels.isEmpty() == false && lastPixels.isEmpty() == false) {
                                        multiCommands = groupChannels(multiCommands);
                                        for (LightCommand multiCommand : multiCommands) {
                                            targetCommands += "&" + multiCommand.buildMessage();
                                        }
                                        multiCommands.clear();
                                        tmpCmd = new CommandMessage();
                                        tmpCmd.putParam("s7", lastPixels);
                                        targetCommands += "&" + tmpCmd.getEncoded();
                                    }
                                    if (currentPixels.isEmpty() == false) {
                                        multiCommands.add(target);
                                    }
                                }
                                if (multiCommands.size() > 0) {
                                    multiCommands = groupChannels(multiCommands);
                                    for (LightCommand multiCommand : multiCommands) {
                                        targetCommands += "&" + multiCommand.buildMessage();
                                    }
                                    multiCommands.clear();
                                    tmpCmd = new CommandMessage();
                                    tmpCmd.putParam("s7", currentPixels);
                                    targetCommands += "&" + tmpCmd.getEncoded();
                                }
                                // The shared command is built once from an empty target. It is
                                // sent, after addressing for every target, only when it encodes
                                // more than the bare "&".
                                if (targets.size() > 0) {
                                    String rab = buildTargetCommand(new LightCommand(), currentCommand, ops, true, false);
                                    if (rab.length() > 1) {
                                        for (LightCommand target : special) {
                                            targetCommands += "&" + target.buildMessage();
                                        }
                                        targetCommands += rab;
                                    }
                                }
                            } else {
                                // Without TalkbackPlus, one s2011 line (2 when locked, 1
                                // otherwise) precedes the addressing and fully built message of
                                // each target.
                                targetCommands = "";
                                boolean sendType = true;
                                for (LightCommand target : targets) {
                                    if (sendType == true) {
                                        CommandMessage tmpCmd = new CommandMessage();
                                        if (currentCommand.locked == true) {
                                            tmpCmd.putParam("s2011", 2);
                                        } else {
                                            tmpCmd.putParam("s2011", 1);
                                        }
                                        targetCommands += "&" + tmpCmd.getEncoded();
                                        sendType = false;
                                    }
                                    targetCommands += "&" + target.buildMessage();
                                    targetCommands += buildTargetCommand(target, currentCommand, ops, true, true);
                                }
                            }
                            CommandMessage colorTrigger = new CommandMessage();
                            if (TalkbackPlusHelper.isTalkbackPlus() == false) {
                                // s2003 is 0 only for a single target in a non-batch entry without
                                // blackout enabled, and 1 otherwise. On TalkbackPlus the message
                                // stays empty.
                                boolean colorTiming = true;
                                if (targets.size() > 1 || pendingEntry.getCommands() != null || currentCommand.blackoutEnabled) {
                                    colorTiming = false;
                                }
                                if (colorTiming) {
                                    colorTrigger.putParam("s2003", 0);
                                } else {
                                    colorTrigger.putParam("s2003", 1);
                                }
                            }
                            commands += "&" + colorTrigger.getEncoded() + "&" + targetCommands;
                        }
                        headerSent = true;
                    }
                    // A single-command entry ends after one pass. A batch entry continues with its
                    // next message.
                    if (pendingEntry.getCommand() == null) {
                        currentCommand = batchIterator.hasNext() ? batchIterator.next() : null;
                    } else {
                        currentCommand = null;
                    }
                }
                CommandMessage footer = new CommandMessage();
                if (headerSent) {
                    footer.putParam("s2012", 1);
                    commands += "&" + footer.getEncoded();
                }
                sendRaw(commands);
                // Database operations gathered while encoding are applied together, after the
                // write.
                if (ops.size() > 0) {
                    TargetDbHelper.applyBatch(ops);
                }
            }
        }
    }

    /**
     * The codes are sent through onCode: OPENED when a connection comes up, RESCAN when mode 2
     * falls back to mode 1, and RF_DETECTED when the region is still unset.
     */
    public interface ServiceCallback {
        void onText(String text);

        void onEvent(int code, String message, boolean status, int progress);

        void onState(ConnectionStatus state);

        void onBoxChanged(TargetsObserver box);

        void onStateChanged(ConnectionStatus state);

        void onCode(int code);

        public static final int CODE_BLUETOOTH_OPENED = 17413;
        public static final int CODE_BLUETOOTH_RESCAN = 17411;
        public static final int CODE_RF_DETECTED = 17412;
    }

    private MyApplication getAppInstance() {
        return (MyApplication) getApplication();
    }

    /**
     * Stops tapping and queues a fade-enabled startup message. forceSend false records it in
     * sentHistory.
     */
    public void sendStartup() {
        CommandMessage cmd = new CommandMessage();
        cmd.putEmptyParam("s2000");
        cmd.setFadeEnabled();
        TappingHelper.stop();
        enqueue(cmd, false);
    }

    /**
     * Fade-enabled, so it is sent without header or footer. forceSend false records it in
     * sentHistory.
     */
    public void sendBootloaderCommand() {
        CommandMessage cmd = new CommandMessage();
        cmd.putParam("s1100", "BOOTLOADER");
        cmd.setFadeEnabled();
        enqueue(cmd, false);
    }

    public void startBluetooth() {
        bluetoothConnection.start();
    }

    public void pauseBluetooth() {
        bluetoothConnection.pause();
    }

    public void resumeBluetooth() {
        bluetoothConnection.resume();
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void goOffline() {
        disconnect(2);
    }

    public boolean isBoxConnected() {
        return box.isType3Present();
    }

    /**
     * Bluetooth counts as required while the app is resumed, a firmware update runs, or the stream
     * monitor is busy. Screen-off, reconnect scheduling and the idle disconnect in the info loop
     * all depend on this.
     */
    public boolean isBluetoothRequired() {
        if (MyApplication.resumed || (deviceScanner != null && deviceScanner.isUpdating() == true) || (streamMonitor != null && streamMonitor.isBusy() == true)) {
            return true;
        }
        return false;
    }

    public int getBoxStatus() {
        return box.getFreeIndex();
    }

    public TargetsObserver getBox() {
        return box;
    }

    public void refreshBox() {
        box.startLoading();
        programController.startLoading();
    }

    public FirmwareUpdater getFirmwareUpdater() {
        return paramSender;
    }

    public BluetoothConnection getConnection() {
        return bluetoothConnection;
    }

    /**
     * Drops every queued entry and the pending one. A reply that arrives later for a dropped entry
     * still makes onText remove whatever entry is then at the head.
     */
    public void clearMessages() {
        commandQueue.clear();
        pendingEntry = null;
    }

    // Restarts the lights query rotation after the given delay
    public void refreshNodes(int delay) {
        LightsDbHelper.setUpdateNow();
        wakeTimer.scheduleQuery(delay);
    }

    // True while a program waits to be sent later
    public boolean isDelayActive() {
        return pendingProgram != null;
    }

    public LampUpdateHelper getStreamMonitor() {
        return streamMonitor;
    }

    public void resetBackoff() {
        Backoff.reset();
    }

    // True when no delayed program is pending or its start is less than 200 ms away.
    public boolean isDelayedProgramDue() {
        if (pendingProgram != null) {
            return System.currentTimeMillis() - programStartTime > -200L;
        }
        return true;
    }

    /**
     * Runs only on TalkbackPlus. The lights query is pushed back to RESPONSE_TIMEOUT_MS before the
     * s500 message is queued.
     */
    private void sendKeepalive() {
        if (TalkbackPlusHelper.isTalkbackPlus() == false) {
            return;
        }
        CommandMessage cmd = new CommandMessage();
        cmd.putParam("s500", 1);
        wakeTimer.stopQuery();
        wakeTimer.scheduleQuery(RESPONSE_TIMEOUT_MS);
        enqueue(cmd, true);
    }

    private final Runnable infoRunnable = new Runnable() {
        @Override
        public void run() {
            sendKeepalive();
        }
    };

    /**
     * Any earlier delayed keepalive is removed first, so at most one is pending. A delay of 0
     * sends at once on the calling thread.
     */
    public void scheduleKeepalive(int delay) {
        handler.removeCallbacks(infoRunnable);
        if (delay == 0) {
            sendKeepalive();
        } else {
            handler.postDelayed(infoRunnable, delay);
        }
    }

    public void clearBluetoothCache() {
        AckReceiver.noOp();
        LightsDbHelper.deleteAll();
    }

    public void resetBluetoothMonitor() {
        if (bluetoothMonitor != null) {
            bluetoothMonitor.startFastMode();
        }
    }

    /**
     * Returns null while the models database helper is not set, and otherwise the model for the
     * key and type.
     */
    public LightCommand getTarget(int keyId, int type) {
        if (targetDatabase == null) {
            return null;
        }
        return targetDatabase.findModel(keyId, type);
    }

    /**
     * Bridges BluetoothConnection events into the service: state changes, idle (which cancels a
     * scheduled reconnect), received text and codes.
     */
    private final BluetoothConnection.ConnectionListener connectionListener = new BluetoothConnection.ConnectionListener() {

        @Override
        public void onStateChanged(ConnectionStatus state) {
            onDeviceStateChanged(state);
        }

        @Override
        public void onIdle() {
            cancelReconnect();
        }

        // Kept between calls, so a reply split over several chunks is joined before parsing.
        ReplyBuffer replyBuffer = new ReplyBuffer();

        // At most one complete reply is taken per chunk. A second reply in the same chunk stays
        // buffered until more text arrives. processQueue runs after every chunk, even a partial
        // one, which also lets it notice a pending entry that has waited too long.
        @Override
        public void onText(String data) {
            if (DEBUG) Log.i(LOG_TAG, "Read ->>" + data + "<<");
            replyBuffer.append(data);
            String reply = replyBuffer.extractReply();
            if (reply != null) {
                pendingEntry = null;
                removeFirstEntry(commandQueue);
                commandDispatcher.parse(reply);
                AckReceiver.flushPending();
            }
            processQueue();
        }

        @Override
        public void onCode(int code) {
            if (listener != null) {
                listener.onCode(code);
            }
        }
    };

    // Collects incoming text and hands out complete "</reply>"-terminated replies.
    class ReplyBuffer {
        /**
         * Replies are cut after this exact terminator, so text after it stays for the next reply.
         */
        private final String terminator = "</reply>";
        private String buffer = "";

        public void append(String text) {
            buffer += text;
        }

        /**
         * For example, buffer "\n<reply>a</reply><re" returns "<reply>a</reply>" and keeps "<re".
         * Without a terminator it returns null and keeps everything.
         */
        public String extractReply() {
            int index = buffer.indexOf(terminator);
            if (index == -1) {
                return null;
            }
            String reply = buffer.substring(0, index + terminator.length());
            buffer = buffer.substring(index + terminator.length());
            return reply.startsWith("\n") && reply.length() > 1 ? reply.substring(1) : reply;
        }
    }

    /**
     * Firmware update progress is passed straight to the client as an event.
     */
    private final FirmwareUpdateHelper.UpdateListener scannerListener = new FirmwareUpdateHelper.UpdateListener() {
        @Override
        public void onUpdateStatus(int state, String message, boolean restart, int connectionMode) {
            if (listener != null) {
                listener.onEvent(state, message, restart, connectionMode);
            }
        }
    };

    /**
     * A primary change queues the startup message and then clears the program history, so the next
     * program sent after it is compared against an empty history. Stored programs for targets that
     * no longer exist are trimmed.
     */
    private final TargetsObserver.OnTargetsChangedListener targetsListener = new TargetsObserver.OnTargetsChangedListener() {
        @Override
        public void onTargetsChanged(TargetsObserver box, boolean primary) {
            if (listener != null) {
                listener.onBoxChanged(box);
            }
            MasterBrightness.setSession(box);
            if (primary) {
                sendStartup();
                sentHistory.clearPrograms();
            }
            programController.trimOldPrograms(box.getAllTargets());
        }
    };

    private final XmlReplyParser.ReplyListener commandListener = new XmlReplyParser.ReplyListener() {

        // The version parsed here makes isMasterActive true. CODE_RF_DETECTED is raised only when
        // checkUpdate returns false and the region preference is still 255.
        @Override
        public void onVersion(String version) {
            masterBrightness.parse(version);
            if (!deviceScanner.checkUpdate(masterBrightness)) {
                if (getAppInstance().getSharedPref().getInt("sp_rf_region", 255) == 255) {
                    if (listener != null) {
                        listener.onCode(ServiceCallback.CODE_RF_DETECTED);
                    }
                }
            }
            if (listener != null) {
                listener.onState(deviceState);
                listener.onText(version);
            }
            listeners.onStatus(deviceState, infoManager, getStatusText());
        }

        // The reported name is read as a tx/rx state. Only a change is acted on: entering idle or
        // no-link re-sends the tap-sync enable for auto-beat targets, and the client is told.
        @Override
        public void onDeviceName(String name) {
            boolean statusEqual = deviceState.hasSameTxRxState(new ConnectionStatus(name));
            deviceState.setTxRxStateFromText(name);
            if (statusEqual == false) {
                if (deviceState.isIdleOrNoLink() == true) {
                    TapSyncHelper.sendEnableCommand(box.getAutoBeatTargets());
                }
                if (listener != null) {
                    listener.onStateChanged(deviceState);
                }
            }
        }

        // A signal reply sets the tx/rx state to STOPPED and notifies the client only if that
        // changes the state.
        @Override
        public void onSignal() {
            boolean statusEqual = deviceState.hasSameTxRxState(new ConnectionStatus("STOPPED"));
            deviceState.setTxRxStateFromText("STOPPED");
            if (statusEqual == false) {
                if (listener != null) {
                    listener.onStateChanged(deviceState);
                }
            }
        }

        // Configuration replies update the battery status, whose listener republishes the state.
        @Override
        public void onConfigured(String value) {
            infoManager.update(value);
        }

        @Override
        public void onValue(String key, String value) {
            settingsSync.onResponse(key, value);
        }

        // Setting replies go to both the firmware updater and the lamp update helper.
        @Override
        public void onSettingValue(String key, String value) {
            paramSender.onDeviceReply(key, value);
            streamMonitor.handleResponse(key, value);
        }

        @Override
        public void onStatusValue(String key, String value) {
            PowerSettings.parseSchedule(value);
        }

        @Override
        public void onExtraValue(String key, String value) {
            TapSyncHelper.parseStatus(value);
        }

        @Override
        public void onResult(String data) {
            bluetoothMonitor.onAckReceived(data);
        }
    };

    /**
     * Each battery change republishes the current state to the client and the status listeners.
     */
    private final BatteryStatus.BatteryListener infoListener = new BatteryStatus.BatteryListener() {
        @Override
        public void onBatteryChanged() {
            if (listener != null) {
                listener.onState(deviceState);
            }
            listeners.onStatus(deviceState, infoManager, getStatusText());
        }
    };

    public interface StatusListener {
        void onStatus(ConnectionStatus status, BatteryStatus battery, String signal);
    }

    /**
     * Returned from onBind, so bound clients call getService for direct method access.
     */
    public class ServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    public class CoreServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off closes the link with mode 1, so offline mode is not changed, unless
            // Bluetooth is still required.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (DEBUG) Log.i(LOG_TAG, "Normal ScreenOFF");
                if (isBluetoothRequired() == false) {
                    disconnect(1);
                }
            } else if (intent.getAction().equals(RECONNECT_ACTION)) {
                if (intent == null) return;
                // Broadcasts without this instance's token are ignored.
                if (!broadcastToken.equals(intent.getStringExtra("token"))) return;
                // getExtras() is non-null here because the token check above passed, and
                // scheduleReconnect always adds the cause.
                int cause = intent.getExtras().getInt("cause");
                if (DEBUG) Log.i(LOG_TAG, "Reconnect action receiving");
                // A reconnect that fires while already connected or connecting is dropped.
                // Otherwise the cause becomes the requestMode, so cause 1 is ignored in offline
                // mode.
                if (deviceState.isConnected() || deviceState.isConnecting()) {
                    if (DEBUG) Log.w(LOG_TAG, "Reconnect canceled because already busy");
                } else {
                    if (DEBUG) Log.w(LOG_TAG, "Reonnect now");
                    requestConnect(false, 201, cause);
                }
            } else if (intent.getAction().equals(INFO_ACTION)) {
                if (!broadcastToken.equals(intent.getStringExtra("token"))) return;
                if (DEBUG) Log.i(LOG_TAG, "Info action receiving");
                // During a firmware update, the loop keeps ticking without querying the box or
                // counting idle ticks.
                if (deviceScanner.isUpdating()) {
                    scheduleInfo();
                }
                else if (deviceState.isConnected()) {
                    if (isBluetoothRequired() == false) {
                        if (DEBUG) Log.i(LOG_TAG, "Info timer: BT no longer required for " + (infoTimerCount * 1000) + "ms");
                        // The tenth tick in a row without Bluetooth being required closes the
                        // link, about 10 s after it stopped being needed, and the loop ends
                        // without rescheduling.
                        infoTimerCount++;
                        if (infoTimerCount >= 10) {
                            disconnect(1);
                            if (DEBUG) Log.i(LOG_TAG, "Info timer closed connection");
                        } else {
                            scheduleInfo();
                        }
                    } else {
                        infoTimerCount = 0;
                        CommandMessage cmd;
                        if (DEBUG) Log.i(LOG_TAG, "Query box info");
                        // The info query is fade-enabled, so it is sent as is. The version and
                        // standby settings are requested only while still unknown, and the
                        // firmware status only while the updater is active.
                        cmd = new CommandMessage();
                        cmd.setFadeEnabled();
                        cmd.putEmptyParam("sh1004");
                        if (paramSender.isActive()) {
                            cmd.putEmptyParam("s3001");
                        }
                        if (!masterBrightness.isValid()) {
                            cmd.putEmptyParam("s1002");
                        }
                        if (!PowerSettings.getStandbyOn().loaded) {
                            cmd.putParam("s5011", 2);
                        }
                        if (!PowerSettings.getStandbyOff().loaded) {
                            cmd.putParam("s5011", 1);
                        }
                        cmd.putParam("sh2037", new PortableUtc().toHexString());
                        cmd.putEmptyParam("sh1000");
                        cmd.putEmptyParam("sh7004");
                        if (TalkbackPlusHelper.isTalkbackPlus()) {
                            IdSelectionSender.flushIfDue();
                            TappingHelper.tick();
                        }
                        // forceSend keeps the poll out of sentHistory. Rescheduling continues the
                        // one-second loop.
                        enqueue(cmd, true);
                        scheduleInfo();
                    }
                } else {
                    // While disconnected, the counter resets and the loop stops, until the next
                    // connect calls scheduleInfo.
                    infoTimerCount = 0;
                }
            }
        }
    }

    /**
     * Set on deviceState in onCreate. Its idle callback does nothing.
     */
    private ConnectionStatus.StateListener stateListener = new ConnectionStatus.StateListener() {
        @Override
        public void onBecameIdle() {
        }
    };
}
