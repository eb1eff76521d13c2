/*
 * Sends a batch of single-target serial-info command messages in windows of at most ten and
 * reports to a TransmitCallback how many were answered, failed or are still open. startTransmit
 * turns the commands into TransmitItems in mPending and posts mSendRunnable. pumpQueue moves items
 * into mInTransmit, hands their requests to the CoreService, registers the ack listener and arms a
 * one-second timeout check. Matching acks count as successes, while timeout notices and items
 * older than five seconds count as failures. Each removal goes through notifyProgress, which pumps
 * the next window once mInTransmit is empty and calls stop once every item is accounted for.
 */
package com.pelnevik.app.library.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.target.LightCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class MultiUuidTransmitHelper {
    private static final String TAG = "MultiUUIDTransmitHelper";
    public static final boolean DEBUG = Config.DEBUG;
    /**
     * Upper bound on the size of mInTransmit; pumpQueue only fills the slots left free under it.
     */
    private static final int MAX_IN_TRANSMIT = 10;
    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * A run is done when mSuccessCount + mFailedCount reaches mTotalCount, which is fixed by
     * startTransmit to the number of accepted commands.
     */
    private int mFailedCount = 0;
    private int mSuccessCount = 0;
    private int mTotalCount = 0;
    private LinkedList<TransmitItem> mPending = new LinkedList();
    private LinkedList<TransmitItem> mInTransmit = new LinkedList();
    /**
     * The same uuid can be added more than once, so every report built from this list first copies
     * it through a LinkedHashSet to drop duplicates while keeping order.
     */
    private ArrayList<Long> mTimedOutUuids = new ArrayList();
    private TransmitCallback mCallback = null;
    /**
     * Registered by pumpQueue and removed by stop; only onAckType and onAck change any state.
     */
    private final AckReceiver.AckListener mTransmitListener = new AckReceiver.AckListener() {
        @Override
        public void onAckValue(long uuid, boolean tested, int value) {
        }

        @Override
        public void onPowerData(long uuid, boolean tested, int headByte, int maxVolts, int line, int batt_level, int rssi) {
        }

        @Override
        public void onAckType(long uuid, boolean tested, int type) {
            if (!tested) {
                return;
            }
            if (MultiUuidTransmitHelper.DEBUG) {
                Log.i(MultiUuidTransmitHelper.TAG, "Ack received from " + String.format("%08X", new Object[]{Long.valueOf(uuid)}) + " type " + type);
            }
            Iterator it = MultiUuidTransmitHelper.this.mInTransmit.iterator();
            while (it.hasNext()) {
                TransmitItem transmitItem = (TransmitItem) it.next();
                // Success needs both the uuid and the type parsed from the command's s603 param to
                // match. An ack from the right light with another type leaves the item in flight
                // until it times out.
                if (transmitItem.uuid == uuid && transmitItem.type == type) {
                    MultiUuidTransmitHelper.this.mSuccessCount++;
                    it.remove();
                }
            }
            MultiUuidTransmitHelper.this.notifyProgress();
        }

        @Override
        public void onAck(long uuid, boolean tested) {
            if (!tested) {
                return;
            }
            if (MultiUuidTransmitHelper.DEBUG) {
                Log.i(MultiUuidTransmitHelper.TAG, "Timeout received for " + String.format("%08X", new Object[]{Long.valueOf(uuid)}));
            }
            Iterator it = MultiUuidTransmitHelper.this.mInTransmit.iterator();
            while (it.hasNext()) {
                // A timeout notice for a uuid fails every in-flight item for that uuid, whatever
                // its type.
                if (((TransmitItem) it.next()).uuid == uuid) {
                    MultiUuidTransmitHelper.this.mFailedCount++;
                    it.remove();
                }
            }
            MultiUuidTransmitHelper.this.notifyProgress();
        }

        @Override
        public void onInfoReceived(long uuid, boolean tested, LightNode lightNode) {
        }

        @Override
        public void onNameReceived(long uuid, boolean tested, String name, boolean nameLocked) {
        }
    };
    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            MultiUuidTransmitHelper.this.pumpQueue();
        }
    };
    /**
     * Polls once a second instead of keeping one timer per item, so an item can stay in flight for
     * up to about six seconds before it is failed.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Iterator it = MultiUuidTransmitHelper.this.mInTransmit.iterator();
            boolean removed = false;
            while (it.hasNext()) {
                TransmitItem transmitItem = (TransmitItem) it.next();
                // Items without an answer after five seconds count as failed
                if (System.nanoTime() - transmitItem.startTime > 5000000000L) {
                    MultiUuidTransmitHelper.this.mTimedOutUuids.add(Long.valueOf(transmitItem.uuid));
                    MultiUuidTransmitHelper.this.mFailedCount++;
                    it.remove();
                    removed = true;
                }
            }
            if (removed) {
                if (MultiUuidTransmitHelper.DEBUG) {
                    Log.i(MultiUuidTransmitHelper.TAG, "Items removed by timeout");
                }
                MultiUuidTransmitHelper.this.notifyProgress();
            }
            // Re-arms only while something is still in flight; the next pumpQueue arms it again.
            if (MultiUuidTransmitHelper.this.mInTransmit.size() > 0) {
                MultiUuidTransmitHelper.this.mHandler.postDelayed(MultiUuidTransmitHelper.this.mTimeoutRunnable, 1000);
            }
        }
    };

    /**
     * Transmit item
     */
    class TransmitItem {
        /**
         * uuid comes from the single target's serial, type from the hex s603 param, and startTime
         * is System.nanoTime() taken when the item enters mInTransmit.
         */
        public CommandMessage request;
        public long startTime;
        public long uuid;
        public int type;
    }

    /**
     * Callback interface
     */
    public interface TransmitCallback {
        void onComplete();

        void onAborted(int succeeded, int failed, int total, ArrayList<Long> timedOutUuids);

        void onProgress(int succeeded, int failed, int total, boolean done, ArrayList<Long> timedOutUuids);
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so the object must be built on
     * a thread that has one, and all posted work runs there.
     */
    public MultiUuidTransmitHelper(Context context) {
        this.mContext = context;
        this.mHandler = new Handler();
    }

    private Context getContext() {
        return this.mContext;
    }

    /**
     * Ends the run and reports its result: onComplete only when every item is accounted for and
     * none failed, otherwise onAborted. Counters and callback are reset afterwards, so a second
     * call reports nothing. For example, stopping after 3 of 10 succeeded gives onAborted(3, 0,
     * 10, ...).
     */
    public void stop() {
        if (DEBUG) {
            Log.i(TAG, "Stopping");
        }
        AckReceiver.removeListener(this.mTransmitListener);
        this.mHandler.removeCallbacks(this.mSendRunnable);
        this.mHandler.removeCallbacks(this.mTimeoutRunnable);
        this.mPending.clear();
        this.mInTransmit.clear();
        boolean done = this.mSuccessCount + this.mFailedCount >= this.mTotalCount;
        if (this.mCallback != null) {
            if (!done || this.mFailedCount != 0) {
                ArrayList timedOutUuids = new ArrayList(new LinkedHashSet(this.mTimedOutUuids));
                this.mCallback.onAborted(this.mSuccessCount, this.mFailedCount, this.mTotalCount, timedOutUuids);
            } else {
                this.mCallback.onComplete();
            }
        }
        this.mFailedCount = 0;
        this.mSuccessCount = 0;
        this.mTotalCount = 0;
        this.mCallback = null;
    }

    private void pumpQueue() {
        int i = 0;
        int pendingCount = this.mPending.size();
        // count is the smaller of the pending items and the free slots. With 4 in flight and 20
        // pending it is 6; with 3 pending it is 3.
        int count = MAX_IN_TRANSMIT - this.mInTransmit.size();
        if (pendingCount <= MAX_IN_TRANSMIT - this.mInTransmit.size()) {
            count = pendingCount;
        }
        if (DEBUG) {
            Log.i(TAG, "Putting items into mInTransmit: " + count);
        }
        while (true) {
            int i2 = i;
            if (i2 < count) {
                TransmitItem transmitItem = this.mPending.poll();
                if (transmitItem == null) {
                    return;
                }
                transmitItem.startTime = System.nanoTime();
                this.mInTransmit.add(transmitItem);
                i = i2 + 1;
            } else {
                break;
            }
        }
        // The batch holds the whole of mInTransmit. Pumps are only scheduled when that list is
        // empty, so these are the items just moved.
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService != null) {
            LinkedList requests = new LinkedList();
            Iterator it = this.mInTransmit.iterator();
            while (it.hasNext()) {
                requests.add(((TransmitItem) it.next()).request);
            }
            coreService.enqueueBatch(requests);
            AckReceiver.addListener(this.mTransmitListener);
            this.mHandler.postDelayed(this.mTimeoutRunnable, 1000);
        }
    }

    /**
     * Calls stop first, so a previous run's callback gets its final report before the new run
     * starts. Only commands with exactly one SERIAL_INFO target are kept. Any exception while
     * reading one, such as a missing or non-hex s603 (Integer.parseInt on null throws), drops that
     * command silently.
     */
    public void startTransmit(LinkedList<CommandMessage> commands, TransmitCallback transmitCallback) {
        stop();
        this.mPending.clear();
        Iterator it = commands.iterator();
        while (it.hasNext()) {
            CommandMessage commandMessage = (CommandMessage) it.next();
            try {
                TransmitItem transmitItem = new TransmitItem();
                if (commandMessage.getTargetCount() == 1 && commandMessage.getTargets().get(0).type == LightCommand.CommandType.SERIAL_INFO) {
                    transmitItem.uuid = commandMessage.getTargets().get(0).serial;
                    // The caller's command object is modified here before it is queued.
                    commandMessage.getTargets().get(0).extended = true;
                    // The type is read as hex, so "1A" gives 26, which onAckType compares against.
                    transmitItem.type = Integer.parseInt(commandMessage.getParams().get("s603"), 16);
                    transmitItem.request = commandMessage;
                    this.mPending.add(transmitItem);
                }
            } catch (Exception e) {
            }
        }
        // Only accepted commands are counted, so dropped ones never hold up the done check.
        this.mTotalCount = this.mPending.size();
        this.mSuccessCount = 0;
        this.mFailedCount = 0;
        this.mTimedOutUuids.clear();
        this.mCallback = transmitCallback;
        this.mHandler.removeCallbacks(this.mSendRunnable);
        this.mHandler.postDelayed(this.mSendRunnable, 10);
        // This first report passes the live mTimedOutUuids list rather than a de-duplicated copy.
        this.mCallback.onProgress(this.mSuccessCount, this.mFailedCount, this.mTotalCount, false, this.mTimedOutUuids);
    }

    /**
     * Every report carries a fresh de-duplicated copy of the timed-out uuids. When done, stop
     * follows with onComplete or onAborted. Otherwise, once the current window has fully drained,
     * the next pump runs 50 ms later, so windows never overlap.
     */
    private void notifyProgress() {
        if (this.mCallback != null) {
            boolean done = this.mSuccessCount + this.mFailedCount >= this.mTotalCount;
            ArrayList timedOutUuids = new ArrayList(new LinkedHashSet(this.mTimedOutUuids));
            this.mCallback.onProgress(this.mSuccessCount, this.mFailedCount, this.mTotalCount, done, timedOutUuids);
            if (done) {
                stop();
            } else if (this.mInTransmit.size() == 0) {
                this.mHandler.removeCallbacks(this.mSendRunnable);
                this.mHandler.postDelayed(this.mSendRunnable, 50);
            }
        }
    }
}
