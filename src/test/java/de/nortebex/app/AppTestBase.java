/*
 * Prepares each Robolectric test with a cleared BleScanner singleton and a phone whose radio the
 * test fills through inRange before launching. The helpers then drive the app as the system and a
 * user would: launch starts the connect screen, tapLamp clicks a listed row, next builds whichever
 * activity was started last, and idle advances the main looper's clock so posted and delayed tasks
 * run. openHome chains these steps to reach the home screen for the first listed lamp. All waits
 * are looper time, so no test sleeps in real time.
 */
package de.nortebex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.Lamp.LampType;
import de.nortebex.app.ui.connect.ConnectDevicesActivity;
import de.nortebex.app.ui.home.HomeActivity;
import de.nortebex.stubs.LampStandIn;
import de.nortebex.stubs.RadioStandIn;
import de.nortebex.stubs.StartApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone, its radio and the app started as the system starts it, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Distinct addresses, so each lamp a test puts in range can be told apart in the store and on
     * the radio.
     */
    protected static final String PIKO = "D0:00:00:00:00:01";
    protected static final String WILMA = "D0:00:00:00:00:02";
    protected static final String BETTY = "D0:00:00:00:00:03";

    protected RadioStandIn radio;

    /** Robolectric keeps static state between tests; a new process starts without the scanner's. */
    @Before
    public void newProcessAndPhone() throws Exception {
        // Fetched before clearing, so the instance fields below are cleared on this same object.
        BleScanner scanner = BleScanner.getInstance();
        for (Field field : BleScanner.class.getDeclaredFields()) {
            // Final fields can't be set and primitive fields can't hold null, so only reference
            // fields are cleared; static ones take a null receiver.
            if (!Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(Modifier.isStatic(field.getModifiers()) ? null : scanner, null);
            }
        }
        // Runs after the loop, which nulled this field too, so the scanner starts with an empty
        // list instead of null.
        Field lamps = BleScanner.class.getDeclaredField("lamps");
        lamps.setAccessible(true);
        lamps.set(scanner, new ArrayList<>());
        // Keeps the radio that inRange places lamps on for the rest of the test.
        radio = StartApp.preparePhone();
    }

    protected static void idle(long millis) {
        // Runs every main-looper task due within the given milliseconds, including delayed ones,
        // and moves the clock forward by that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    protected LampStandIn inRange(String address, LampType type) {
        // The last argument is the lamp's model number: 0 here, while the stored-type test passes
        // 1.
        LampStandIn lamp = new LampStandIn(address, type, 0);
        radio.putInRange(lamp);
        return lamp;
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<ConnectDevicesActivity> launch() throws Exception {
        ActivityController<ConnectDevicesActivity> controller = (ActivityController<ConnectDevicesActivity>) StartApp.launch();
        // One second of looper time, so work posted during startup has run before the caller
        // checks the screen.
        idle(1000);
        return controller;
    }

    protected static List<String> listedNames(Activity screen) {
        ListView list = screen.findViewById(R.id.devices_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh, with no recycled view, and reads its name text.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.device_name));
        }
        return names;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Builds the screen that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if a different screen was started last.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume, as the system would for
        // this intent.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(1000);
        return activity;
    }

    protected static void tapLamp(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.devices_list_view);
        // Position and id are both the row number, matching the position ids of DeviceListAdapter.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle(1000);
    }

    /** Starts the app, taps the first lamp that the connect screen lists and opens Home. */
    protected static HomeActivity openHome() throws Exception {
        ConnectDevicesActivity screen = launch().get();
        tapLamp(screen, 0);
        HomeActivity home = next(screen, HomeActivity.class);
        // Two more seconds for the work Home starts once it is open.
        idle(2000);
        return home;
    }

    protected static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        // The click must start the expected screen, since next checks its class.
        from.findViewById(button).performClick();
        return next(from, screen);
    }
}
