package com.pelnevik.app.library.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevik.app.library.AsteraActivity;
import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.database.LightsContentProvider;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test wiring for the lights tab: the stand-in box with its lights, and the tab as the user sees
 * it, shown and connected.
 */
final class LightsTab {
    final StandInBox box;
    final AsteraActivity activity;
    final ConnectionFragment fragment;

    private LightsTab(StandInBox box, AsteraActivity activity, ConnectionFragment fragment) {
        this.box = box;
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Opens the main screen's lights tab once the box is connected; with talkback it shows the list */
    static LightsTab open(boolean talkback, StandInBox.Light... lights) throws Exception {
        // Location permission is granted before the activity is built, so the activity finds it
        // already held when it starts.
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", talkback, lights);
        AsteraActivity activity = Robolectric.buildActivity(AsteraActivity.class).setup().get();
        // service() is null until the service exists, so both null and connected are checked, for
        // up to 20 s, before the tab is tapped.
        assertTrue(StandInBoxSupport.waitUntil(20000, () -> service() != null && service().getDeviceState().isConnected()));
        assertTrue(activity.findViewById(R.id.tab_lights).performClick());
        ShadowLooper.idleMainLooper();
        ConnectionFragment fragment = null;
        // If more than one ConnectionFragment is attached, the last one listed is used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConnectionFragment) fragment = (ConnectionFragment) f;
        }
        // The user-visible hint confirms the lights tab is the page on screen, not only attached.
        assertTrue(fragment != null && fragment.getUserVisibleHint());
        LightsTab tab = new LightsTab(box, activity, fragment);
        if (talkback) {
            // The tab starts on the box page; its back button leads to the lights list
            tab.waitFor(() -> tab.isShown(R.id.status_text));
            tab.click(R.id.node_list_back_button);
            tab.waitFor(() -> tab.isShown(R.id.node_list_view));
        }
        return tab;
    }

    static CoreService service() {
        return MyApplication.instance.getCoreService();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(StandInBoxSupport.waitUntil(20000, condition));
    }

    /** Waits until the box has received a transmission holding each of the parts */
    void waitForSent(String... parts) throws InterruptedException {
        assertTrue("not sent " + Arrays.toString(parts) + " in " + box.getTransmissions(),
                StandInBoxSupport.waitUntil(20000, () -> sent(parts)));
    }

    boolean sent(String... parts) {
        for (String t : box.getTransmissions()) {
            boolean all = true;
            // Each part is wrapped in '&' and the transmission gets a trailing '&', so only whole
            // parameters match: "s603=01" never matches "s603=010". A part at the very start of a
            // transmission has no leading '&' and is never matched.
            for (String p : parts) all &= (t + "&").contains("&" + p + "&");
            if (all) return true;
        }
        return false;
    }

    /** The shown view of the tab with this id */
    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        List<View> found = new ArrayList<>();
        collect(fragment.getView(), id, found);
        // Several views can share an id across the tab's pages; the first one shown wins. Hidden
        // matches are ignored, and it throws if none is shown.
        for (View v : found) if (v.isShown()) return (T) v;
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    boolean isShown(int id) {
        List<View> found = new ArrayList<>();
        collect(fragment.getView(), id, found);
        for (View v : found) if (v.isShown()) return true;
        return false;
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the item of the tab's options menu */
    void menu(int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Plays the view's animation to its end, as the frames drawn over its time would */
    static void playAnimation(View view) {
        Animation animation = view.getAnimation();
        long time = AnimationUtils.currentAnimationTimeMillis();
        // There are at most 100 frames 50 ms apart, i.e. 5 s of animation time. With no animation
        // the loop never runs.
        for (int frame = 0; animation != null && !animation.hasEnded() && frame < 100; frame++) {
            animation.getTransformation(time + frame * 50L, new Transformation());
        }
    }

    /** Taps the tile on a tile row, scrolling the row to it first */
    void tile(int rowId, int tile) {
        SortHorizontalView row = view(rowId);
        // A tile row lays out only the tiles in view, so it is scrolled to the tile first; tiles
        // are matched on labelResId equal to the tile value.
        row.scrollToPosition(row.indexOf(new SortTile.TileItem(tile)));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < row.getChildCount(); i++) {
            SortTile view = (SortTile) row.getChildAt(i);
            if (view.item.labelResId == tile) {
                assertTrue(view.performClick());
                return;
            }
        }
        throw new AssertionError("no tile " + tile);
    }

    /** A column of the light's row in the lights table */
    int dbInt(long uuid, String column) {
        try (Cursor c = activity.getContentResolver().query(LightsContentProvider.CONTENT_URI, new String[] { column },
                "uuid = ?", new String[] { "" + uuid }, null)) {
            // Returns -1 when no row has this uuid.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        // a dialog sets up its buttons once it is shown
        ShadowLooper.idleMainLooper();
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
    }

    ListView list() {
        return view(R.id.node_list_view);
    }

    /** The names in the list, top to bottom */
    List<String> names() {
        List<String> names = new ArrayList<>();
        ListView list = list();
        // A ListView holds children only for the rows laid out, so rows scrolled out of view are
        // not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.node_list_item_light_name)).getText().toString());
        }
        return names;
    }

    LightsListItemView row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            LightsListItemView row = (LightsListItemView) list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.node_list_item_light_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + names());
    }

    /** Waits until the list shows these names in this order */
    void waitForNames(String... names) throws InterruptedException {
        List<String> want = Arrays.asList(names);
        // The adapter count is compared as well, so a list with more items than laid-out rows
        // cannot pass on the visible names alone.
        assertTrue("list " + names(), StandInBoxSupport.waitUntil(20000, () -> list().getCount() == want.size() && names().equals(want)));
    }
}
