/*
 * Counts half-second ticks and reports a timeout when no reset has arrived for about 21 seconds. A
 * java.util.Timer thread posts MSG_TICK to a Handler. onTick and both callback methods therefore
 * run on the thread whose Looper the Handler was bound to, not on the timer thread. start()
 * launches the timer if none is running and always zeroes the count, so it also serves as the
 * reset; onEntryChanged and onStateChanged choose when to call start() or stop().
 */
package com.pelnevik.app.library.bluetooth;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatTimer {
    public static final int TIMEOUT_MS = 20000;
    public static final int TICK_MS = 500;

    public interface TickCallback {
        void onTimeout();

        void onTick();
    }

    private Timer timer = null;

    private int ticks = 0;

    private TickCallback callback;

    private static final int MSG_TICK = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_TICK:
                    onTick();
                    break;
            }
        }
    };

    public void onEntryChanged(Map.Entry<String, String> entry) {
        // Any entry whose key is not one of these three restarts the countdown.
        if(!entry.getKey().equals("s2000") && !entry.getKey().equals("sh1004") && !entry.getKey().equals("sh1000"))
            start();
    }

    public void onStateChanged(ConnectionStatus deviceState) {
        if (deviceState.isIdleOrNoLink()) {
            stop();
        } else if (deviceState.isConnected()) {
            // While connected, a running timer is left alone, so repeated connected states do not
            // reset the count.
            if (timer == null) {
                start();
            }
        }
    }

    private void onTick() {
        // The post-increment compares the old count with 40. Ticks 1 to 41 call onTick; on the
        // 42nd tick 41 > 40 holds, so onTimeout fires about 21000 ms after the last start().
        if (ticks++ > TIMEOUT_MS / TICK_MS) {
            if (callback != null) {
                callback.onTimeout();
            }
            stop();
        } else {
            if (callback != null) {
                callback.onTick();
            }
        }
    }

    public void start() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(MSG_TICK);
                }

            }, TICK_MS, TICK_MS);
        }
        // Reset on every call, even when the timer was already running.
        ticks = 0;
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setCallback(TickCallback callback) {
        this.callback = callback;
    }
}
