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

/**
 * Sends a batch of single-target commands, at most ten in flight, and tracks per-item success,
 * failure and timeout until every pending item is settled.
 */
public class MultiUuidTransmitHelper {
    private static final String TAG = "MultiUUIDTransmitHelper";
    public static final boolean DEBUG = Config.DEBUG;
    private static final int MAX_IN_TRANSMIT = 10;
    private Context mContext = null;
    private Handler mHandler = null;
    private int mFailedCount = 0;
    private int mSuccessCount = 0;
    private int mTotalCount = 0;
    private LinkedList<TransmitItem> mPending = new LinkedList();
    private LinkedList<TransmitItem> mInTransmit = new LinkedList();
    private ArrayList<Long> mTimedOutUuids = new ArrayList();
    private TransmitCallback mCallback = null;
    /**
     * Only positive type acks and negative-result acks are handled; both drop matching in-flight
     * items and report progress.
     */
    private final AckReceiver.AckListener mTransmitListener = new AckReceiver.AckListener() {
        @Override
        public void onAckValue(long j, boolean z, int i) {
        }

        @Override
        public void onPowerData(long j, boolean z, int i, int i2, int i3, int i4, int i5) {
        }

        @Override
        public void onAckType(long j, boolean z, int i) {
            if (!z) {
                return;
            }
            if (MultiUuidTransmitHelper.DEBUG) {
                Log.i(MultiUuidTransmitHelper.TAG, "Ack received from " + String.format("%08X", new Object[]{Long.valueOf(j)}) + " type " + i);
            }
            Iterator it = MultiUuidTransmitHelper.this.mInTransmit.iterator();
            while (it.hasNext()) {
                TransmitItem transmitItem = (TransmitItem) it.next();
                // An item succeeds only when both the serial and the acked type match, so an ack
                // for a different type leaves it waiting.
                if (transmitItem.uuid == j && transmitItem.type == i) {
                    MultiUuidTransmitHelper.this.mSuccessCount++;
                    it.remove();
                }
            }
            MultiUuidTransmitHelper.this.notifyProgress();
        }

        @Override
        public void onAck(long j, boolean z) {
            if (!z) {
                return;
            }
            if (MultiUuidTransmitHelper.DEBUG) {
                Log.i(MultiUuidTransmitHelper.TAG, "Timeout received for " + String.format("%08X", new Object[]{Long.valueOf(j)}));
            }
            Iterator it = MultiUuidTransmitHelper.this.mInTransmit.iterator();
            while (it.hasNext()) {
                // Every in-flight item for this serial is failed, whatever its type.
                if (((TransmitItem) it.next()).uuid == j) {
                    MultiUuidTransmitHelper.this.mFailedCount++;
                    it.remove();
                }
            }
            MultiUuidTransmitHelper.this.notifyProgress();
        }

        @Override
        public void onInfoReceived(long j, boolean z, LightNode lightNode) {
        }

        @Override
        public void onNameReceived(long j, boolean z, String str, boolean z2) {
        }
    };
    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            MultiUuidTransmitHelper.this.pumpQueue();
        }
    };
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls once a second while anything is in flight; each timed-out serial is recorded,
            // and duplicates are collapsed only when reported.
            Iterator it = MultiUuidTransmitHelper.this.mInTransmit.iterator();
            boolean z = false;
            while (it.hasNext()) {
                TransmitItem transmitItem = (TransmitItem) it.next();
                // Items without an answer after five seconds count as failed
                if (System.nanoTime() - transmitItem.startTime > 5000000000L) {
                    MultiUuidTransmitHelper.this.mTimedOutUuids.add(Long.valueOf(transmitItem.uuid));
                    MultiUuidTransmitHelper.this.mFailedCount++;
                    it.remove();
                    z = true;
                }
            }
            if (z) {
                if (MultiUuidTransmitHelper.DEBUG) {
                    Log.i(MultiUuidTransmitHelper.TAG, "Items removed by timeout");
                }
                MultiUuidTransmitHelper.this.notifyProgress();
            }
            // Rescheduling stops once nothing is in flight, so this runnable does not loop on an
            // idle helper.
            if (MultiUuidTransmitHelper.this.mInTransmit.size() > 0) {
                MultiUuidTransmitHelper.this.mHandler.postDelayed(MultiUuidTransmitHelper.this.mTimeoutRunnable, 1000);
            }
        }
    };

    /**
     * Transmit item
     */
    class TransmitItem {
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

        void onAborted(int i, int i2, int i3, ArrayList<Long> arrayList);

        void onProgress(int i, int i2, int i3, boolean z, ArrayList<Long> arrayList);
    }

    public MultiUuidTransmitHelper(Context context) {
        this.mContext = context;
        this.mHandler = new Handler();
    }

    private Context getContext() {
        return this.mContext;
    }

    /**
     * Also called at the start of every transmit, so a previous run is always ended and its
     * callback told before counters are reset.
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
        // With nothing to send, zero successes plus zero failures already meet the total, so
        // onComplete is reported.
        boolean z = this.mSuccessCount + this.mFailedCount >= this.mTotalCount;
        if (this.mCallback != null) {
            if (!z || this.mFailedCount != 0) {
                // The LinkedHashSet removes repeated serials while keeping the order in which they
                // first timed out.
                ArrayList hashSet = new ArrayList(new LinkedHashSet(this.mTimedOutUuids));
                this.mCallback.onAborted(this.mSuccessCount, this.mFailedCount, this.mTotalCount, hashSet);
            } else {
                this.mCallback.onComplete();
            }
        }
        this.mFailedCount = 0;
        this.mSuccessCount = 0;
        this.mTotalCount = 0;
        this.mCallback = null;
    }

    /**
     * Moves up to MAX_IN_TRANSMIT minus the in-flight count from pending into flight, e.g. 25
     * pending with 3 in flight moves 7.
     */
    private void pumpQueue() {
        int i = 0;
        int size = this.mPending.size();
        int size2 = 10 - this.mInTransmit.size();
        if (size <= 10 - this.mInTransmit.size()) {
            size2 = size;
        }
        if (DEBUG) {
            Log.i(TAG, "Putting items into mInTransmit: " + size2);
        }
        while (true) {
            int i2 = i;
            if (i2 < size2) {
                TransmitItem transmitItem = (TransmitItem) this.mPending.poll();
                if (transmitItem == null) {
                    // Leaving here skips the send and the timeout check, but the size cap above
                    // makes an empty poll unlikely.
                    return;
                }
                transmitItem.startTime = System.nanoTime();
                this.mInTransmit.add(transmitItem);
                i = i2 + 1;
            } else {
                break;
            }
        }
        CoreService coreService = MyApplication.instance.getCoreService();
        if (coreService != null) {
            LinkedList linkedList = new LinkedList();
            // The whole in-flight list is re-sent, including items already sent and still waiting.
            Iterator it = this.mInTransmit.iterator();
            while (it.hasNext()) {
                linkedList.add(((TransmitItem) it.next()).request);
            }
            coreService.enqueueBatch(linkedList);
            // Listener and timeout are set up only when a core service exists; without it the
            // items sit in flight unsent.
            AckReceiver.addListener(this.mTransmitListener);
            this.mHandler.postDelayed(this.mTimeoutRunnable, 1000);
        }
    }

    /**
     * Only commands with exactly one target of type 200 and a hex "s603" parameter are kept; any
     * failure while reading a command drops it silently.
     */
    public void startTransmit(LinkedList<CommandMessage> linkedList, TransmitCallback transmitCallback) {
        stop();
        this.mPending.clear();
        Iterator it = linkedList.iterator();
        while (it.hasNext()) {
            CommandMessage commandMessage = (CommandMessage) it.next();
            try {
                TransmitItem transmitItem = new TransmitItem();
                if (commandMessage.getTargetCount() == 1 && ((LightCommand) commandMessage.getTargets().get(0)).type == 200) {
                    transmitItem.uuid = ((LightCommand) commandMessage.getTargets().get(0)).serial;
                    ((LightCommand) commandMessage.getTargets().get(0)).extended = true;
                    // "s603" is read as hex, e.g. "1A" gives type 26, which must equal the acked
                    // type.
                    transmitItem.type = Integer.parseInt((String) commandMessage.getParams().get("s603"), 16);
                    transmitItem.request = commandMessage;
                    this.mPending.add(transmitItem);
                }
            } catch (Exception e) {
            }
        }
        this.mTotalCount = this.mPending.size();
        this.mSuccessCount = 0;
        this.mFailedCount = 0;
        this.mTimedOutUuids.clear();
        this.mCallback = transmitCallback;
        this.mHandler.removeCallbacks(this.mSendRunnable);
        // The first pump is deferred by 10 ms, so the initial onProgress below reaches the
        // callback before anything is sent.
        this.mHandler.postDelayed(this.mSendRunnable, 10);
        // Throws if the callback is null, because mCallback is dereferenced directly here.
        this.mCallback.onProgress(this.mSuccessCount, this.mFailedCount, this.mTotalCount, false, this.mTimedOutUuids);
    }

    private void notifyProgress() {
        if (this.mCallback != null) {
            boolean z = this.mSuccessCount + this.mFailedCount >= this.mTotalCount;
            ArrayList hashSet = new ArrayList(new LinkedHashSet(this.mTimedOutUuids));
            this.mCallback.onProgress(this.mSuccessCount, this.mFailedCount, this.mTotalCount, z, hashSet);
            if (z) {
                // Reporting the final progress first, then stopping, means the caller sees
                // done=true before onComplete or onAborted.
                stop();
            } else if (this.mInTransmit.size() == 0) {
                this.mHandler.removeCallbacks(this.mSendRunnable);
                this.mHandler.postDelayed(this.mSendRunnable, 50);
            }
        }
    }
}
