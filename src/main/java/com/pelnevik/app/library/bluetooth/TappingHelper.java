/*
 * Runs a tapping exchange with lights. start makes a TappingRequest current and sends its token in
 * an s604 message, tick resends it, and stop sends it with the on flag cleared. When a light
 * answers with an ack value equal to a pending request's token and the request is TYPE_TAP, that
 * light is added through AddToSetHelper, whose commands go to the CoreService as one batch. All
 * state is static and shared.
 */
package com.pelnevik.app.library.bluetooth;

import android.util.Log;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.connection.LightNode;
import com.pelnevik.app.library.connection.SelectionQuery;
import com.pelnevik.app.library.target.AddToSetHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class TappingHelper {
    private static final String TAG = "TappingHelper";
    public static final boolean DEBUG = Config.DEBUG;
    public static final int TYPE_TAP = 1;
    /**
     * Incremented each time a TappingRequest is built, so every request gets its own token until
     * the int wraps.
     */
    public static int nextTokenId = 0;
    static boolean mActive = false;
    static long mLastStopNanos = 0;
    /**
     * Requests stay here after stop so that late answers still match, until tick clears the list.
     */
    static ArrayList<TappingRequest> mPending = new ArrayList();
    static TappingRequest mCurrent = null;
    static int mTickCount = 0;
    private static final AckReceiver.AckListener mTappingListener = new AckReceiver.AckListener() {
        @Override
        public void onPowerData(long uuid, boolean tested, int headByte, int maxVolts, int line, int batt_level, int rssi) {
        }

        @Override
        public void onAckType(long uuid, boolean tested, int type) {
        }

        @Override
        public void onAck(long uuid, boolean tested) {
        }

        @Override
        public void onInfoReceived(long uuid, boolean tested, LightNode lightNode) {
        }

        @Override
        public void onNameReceived(long uuid, boolean tested, String name, boolean nameLocked) {
        }

        @Override
        public void onAckValue(long uuid, boolean tested, int token) {
            // The ack value is treated as a token and checked against every pending request, not
            // only the current one.
            Iterator it = TappingHelper.mPending.iterator();
            while (it.hasNext()) {
                TappingRequest tappingRequest = (TappingRequest) it.next();
                if (tappingRequest.token == token) {
                    if (TappingHelper.DEBUG) {
                        Log.i(TappingHelper.TAG, "Received tapping token " + token + " from " + String.format("%08X", new Object[]{Long.valueOf(uuid)}));
                    }
                    if (tappingRequest.kind == TYPE_TAP) {
                        AddToSetHelper addToSetHelper = new AddToSetHelper(null);
                        addToSetHelper.setListener(new AddToSetHelper.WriteListener() {
                            @Override
                            public void onCommandsReady(LinkedList<CommandMessage> commands) {
                                MyApplication.instance.getCoreService().enqueueBatch(commands);
                            }
                        });
                        ArrayList<Long> uuids = new ArrayList<>();
                        uuids.add(Long.valueOf(uuid));
                        addToSetHelper.addLights(uuids, new SelectionQuery(), tappingRequest.count, tappingRequest.repeatCount, tappingRequest.intervalMs, true);
                    }
                }
            }
        }
    };

    public static class TappingRequest {
        public int kind;
        public String payload;
        public int count;
        public int intervalMs;
        public int repeatCount;
        public boolean isDone;
        public boolean isSent;
        /**
         * The token is fixed when the request is built.
         */
        public int token = TappingHelper.nextTokenId++;
    }

    public static void tick() {
        mTickCount++;
        // Resend the current token on every fifth tick
        if (mTickCount % 5 == 0) {
            // 180000000000 ns is three minutes: once that long has passed since stop with no new
            // start, pending requests are dropped and later answers are ignored. After stop
            // mCurrent is null, so the resend below sends nothing.
            if (!mActive && System.nanoTime() - mLastStopNanos > 180000000000L) {
                mPending.clear();
            }
            sendTapping(mCurrent, true);
        }
    }

    public static void stop() {
        sendTapping(mCurrent, false);
        mCurrent = null;
        mLastStopNanos = System.nanoTime();
        mActive = false;
    }

    private static void sendTapping(TappingRequest tappingRequest, boolean on) {
        if (tappingRequest != null) {
            // Two hex digits for the on flag, eight for the token and a fixed "01"; for example,
            // token 5 switched on gives "010000000501". At most 30 payload characters follow.
            String message = String.format(Locale.ENGLISH, "%02X%08X%02X", new Object[]{Integer.valueOf(on ? 1 : 0), Integer.valueOf(tappingRequest.token), Integer.valueOf(1)});
            if (tappingRequest.payload != null) {
                String payload = tappingRequest.payload;
                if (payload.length() > 30) {
                    payload = payload.substring(0, 30);
                }
                message = message + payload;
            }
            CommandMessage commandMessage = new CommandMessage();
            commandMessage.setFadeEnabled();
            commandMessage.putParam("s604", message);
            CoreService coreService = MyApplication.instance.getCoreService();
            if (coreService != null) {
                coreService.enqueue(commandMessage, true);
            }
        }
    }

    /**
     * Requests are de-duplicated by token, so starting the same request twice keeps one entry.
     */
    private static void enqueue(TappingRequest tappingRequest) {
        Iterator it = mPending.iterator();
        while (it.hasNext()) {
            if (((TappingRequest) it.next()).token == tappingRequest.token) {
                return;
            }
        }
        mPending.add(tappingRequest);
    }

    public static void start(TappingRequest tappingRequest) {
        if (tappingRequest != null) {
            mActive = true;
            AckReceiver.addListener(mTappingListener);
            enqueue(tappingRequest);
            // Restarting the current request sends nothing at once; its next send comes from tick.
            if (mCurrent == null || tappingRequest.token != mCurrent.token) {
                mCurrent = tappingRequest;
                sendTapping(mCurrent, true);
            }
        }
    }
}
