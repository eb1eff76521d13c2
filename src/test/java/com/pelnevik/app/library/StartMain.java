package com.pelnevik.app.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.pelnevik.app.library.bluetooth.CoreService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the app's launcher activity as a user would, with the stand-in box
 * attached, waits for the link, writes a screenshot of the main screen to target/main-screen.png
 * and prints the connection state. Run it with: mvn -B -q test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain {
    @Test
    public void start() throws Exception {
        // The box is attached before the launcher activity starts, so the connect that the start
        // brings up already has a box to reach.
        StandInBoxSupport.attach("V5.3.0.EU", false);
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared; the next
        // line would then throw a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // The result is asserted only at the end, so the screenshot and the state line are written
        // even when the link never comes up.
        boolean connected = StandInBoxSupport.waitUntil(15000, () -> MyApplication.instance.getCoreService() != null
                && MyApplication.instance.getCoreService().getDeviceState().isConnected());
        // Let the tiles load and draw
        StandInBoxSupport.waitUntil(1500, () -> false);

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give a 360dp by 640dp screen at xhdpi, twice as many pixels each way. A
        // decor view that was never laid out has zero size, and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, which under Maven is the module
        // root.
        File file = new File("target/main-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The service can still be missing if it never started, hence the null check below.
        CoreService service = MyApplication.instance.getCoreService();
        System.out.println("Main screen: " + file.getAbsolutePath());
        System.out.println("Connection: " + (service == null ? "no service" : service.getDeviceState().describe()
                + ", " + service.getStatusText()));
        assertTrue("the box did not connect", connected);
    }
}
