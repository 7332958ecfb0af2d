/*
 * Runs as a Robolectric test in a fixed order: preparePhone grants location and builds the radio,
 * three lamps go in range, and launch starts the activity. Then two seconds of main-looper time
 * let the scan reports arrive before the list is read.
 */
package de.nortebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.nortebex.app.R;
import de.nortebex.app.ble2.BleLamp;
import de.nortebex.app.ble2.Lamp.LampType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stand-in for the phone that starts the app, in Robolectric, the app's host here: Bluetooth and
 * location on, the location permission granted, a Piko, a Wilma and a Betty in range; it starts
 * the manifest's launcher activity, prints what the connect screen lists and writes a screenshot
 * of it to target/connect-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The phone's part: location on and granted, the radio on, the lamps switched on nearby. */
    public static RadioStandIn preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return new RadioStandIn();
    }

    /**
     * Starts the manifest's launcher activity as the system does, and answers its request to
     * switch Bluetooth on the way the system does when it is on already: OK, then resumed.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())
                && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            controller.pause();
            shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
            controller.resume();
        }
        return controller;
    }

    @Test
    public void start() throws Exception {
        RadioStandIn radio = preparePhone();
        radio.putInRange(new LampStandIn("D0:00:00:00:00:01", LampType.Piko, 0));
        radio.putInRange(new LampStandIn("D0:00:00:00:00:02", LampType.Wilma, 0));
        radio.putInRange(new LampStandIn("D0:00:00:00:00:03", LampType.Betty, 0));

        Activity screen = launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView list = screen.findViewById(R.id.devices_list_view);
        System.out.println("Connect screen lists " + list.getAdapter().getCount() + " lamp(s):");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BleLamp lamp = (BleLamp) list.getAdapter().getItem(i);
            System.out.println("  " + lamp.getLampName() + " (" + lamp.getDisplayName() + ")");
        }

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/connect-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/connect-screen.png");
    }
}
