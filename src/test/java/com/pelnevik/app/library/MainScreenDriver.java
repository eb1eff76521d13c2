package com.pelnevik.app.library;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevik.app.library.database.ProgramContentProvider;
import com.pelnevik.app.library.programs.ProgramTile;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test wiring for the main screen: starts AsteraActivity with the stand-in box attached and
 * connected, and touches its views as a finger would.
 */
public final class MainScreenDriver {
    public final StandInBox box;
    public final AsteraActivity activity;

    private MainScreenDriver(StandInBox box, AsteraActivity activity) {
        this.box = box;
        this.activity = activity;
    }

    /** Call attach first when the test sets up the database before the screen starts */
    public static MainScreenDriver start() throws Exception {
        // The box is attached before the activity is built, so the bound service finds it.
        return start(StandInBoxSupport.attach("V5.3.0.EU", false));
    }

    public static MainScreenDriver start(StandInBox box) throws Exception {
        AsteraActivity activity = Robolectric.buildActivity(AsteraActivity.class).setup().get();
        MainScreenDriver screen = new MainScreenDriver(box, activity);
        // First waits up to 10 s for the service to be bound and connected, then up to 5 s for the
        // seeded tile "Red" to appear.
        assertTrue("no link to the box", StandInBoxSupport.waitUntil(10000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected()));
        assertTrue("no tiles", StandInBoxSupport.waitUntil(5000, () -> screen.tile("Red") != null));
        return screen;
    }

    public <T> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // Only views that are shown count, so tiles on hidden pages are left out; the whole window
        // is searched.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The tile shown with the program of that name, or null */
    public ProgramTile tile(String name) {
        for (ProgramTile tile : views(ProgramTile.class)) {
            if (tile.getProgram().getName().equals(name)) {
                return tile;
            }
        }
        return null;
    }

    public void openTab(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Runs the looper so the work posted by the tab click is done before the test goes on.
        idle(200);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same; meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at a fraction of the view's width, halfway down */
    public static void tap(View view, float fraction) {
        float x = view.getWidth() * fraction;
        touch(view, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, x, view.getHeight() / 2f);
        idle(100);
    }

    public static void idle(long ms) {
        try {
            // The condition is never true, so this just runs the main looper for ms.
            StandInBoxSupport.waitUntil(ms, () -> false);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public int mark() {
        // The count of transmissions so far; pass it to sentSince, waitSent or assertSent to look
        // only at what comes after.
        return box.getTransmissions().size();
    }

    /** The transmissions since the mark, joined, without the info ticks */
    public String sentSince(int mark) {
        List<String> all = box.getTransmissions();
        StringBuilder sent = new StringBuilder();
        for (String transmission : all.subList(mark, all.size())) {
            if (!transmission.contains("sh2037")) {
                sent.append(transmission).append('\n');
            }
        }
        return sent.toString();
    }

    /** Waits until every part shows in one transmission after the mark */
    public boolean waitSent(int mark, String... parts) throws InterruptedException {
        return StandInBoxSupport.waitUntil(3000, () -> {
            // Splits on the newlines that sentSince joins with.
            for (String transmission : sentSince(mark).split("\n")) {
                boolean all = true;
                for (String part : parts) {
                    // A part matches only as a whole field between '&' signs, and the added '&'
                    // lets the last field match. Example: part "x5" in "&s2000&x5" matches through
                    // "&s2000&x5&"; part "x" does not.
                    all &= (transmission + "&").contains("&" + part + "&");
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Fails, showing what was sent, unless every part shows in one transmission after the mark */
    public void assertSent(int mark, String... parts) throws InterruptedException {
        if (!waitSent(mark, parts)) {
            throw new AssertionError("not sent: " + String.join("&", parts) + "\nsent:\n" + sentSince(mark));
        }
    }

    /** The stored programs as name@position (hex), in position order */
    public static List<String> programs() {
        List<String> result = new ArrayList<String>();
        Cursor cursor = MyApplication.instance.getContentResolver().query(ProgramContentProvider.CONTENT_URI,
                new String[] { "name", "position" }, null, null, "position ASC");
        while (cursor.moveToNext()) {
            // Example: position 26 is shown as "1a".
            result.add(cursor.getString(0) + "@" + Integer.toHexString(cursor.getInt(1)));
        }
        cursor.close();
        return result;
    }
}
