package com.pelnevik.app.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.StandInBoxSupport;
import com.pelnevik.app.library.database.TargetContentProvider;
import com.pelnevik.app.library.database.TargetDbHelper;
import com.pelnevik.box.StandInBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterBrightnessTest {
    @Test
    public void brightnessAndBlackoutGoToTheLightsAndStayWithTheTargets() throws Exception {
        StandInBox box = StandInBoxSupport.attach("V5.3.0.EU", false);
        CoreService service = StandInBoxSupport.connected(box);
        // The user picks the "All lights" tile, as TargetsFragment.selectTile does
        TargetDbHelper.uncheckAll();
        TargetDbHelper.setChecked(1, true);
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> service.getBox().getCheckedTargets().size() == 1));
        int from = box.getTransmissions().size();

        // The master slider is dragged to half and let go
        MasterBrightness.adjustBrightness(700);
        MasterBrightness.adjustBrightness(500);
        MasterBrightness.commitBrightness();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> StandInBoxSupport.sentAfter(box, from, "&s99=19&s5=050%&") != null
                && levels("brightness").equals(List.of("0.5", "0.5"))));
        assertNotNull(StandInBoxSupport.sentAfter(box, from, "&s99=19&s5=070%&"));

        MasterBrightness.toggleBlackout();
        assertTrue(StandInBoxSupport.waitUntil(5000, () -> StandInBoxSupport.sentAfter(box, from, "&s99=19&s5=0&") != null
                && levels("blackout").equals(List.of("1", "1"))));
        assertTrue(StandInBoxSupport.waitUntil(5000, MasterBrightness::isBlackout));
        assertEquals(List.of("0.5", "0.5"), levels("brightness"));
    }

    /** One column of every target, read through the provider */
    private static List<String> levels(String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = MyApplication.instance.getContentResolver().query(TargetContentProvider.CONTENT_URI, null, null, null, "_id ASC")) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }
}
