/*
 * Runs one test per job, each placing typed lamps in range, starting the app through AppTestBase
 * and acting as a user by clicking, sliding and tapping. Each test then checks views, the lamp
 * store, active scans, GATT connections, or the config bytes a lamp holds. The private helpers
 * find rows and buttons, advance looper time after each action, and mimic a slider drag with the
 * full listener sequence. Byte checks read slices of the lamp's config, so each test pins down
 * which offsets an action changes.
 */
package de.nortebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.Lamp.LampType;
import de.nortebex.app.prefs.DeviceSettings;
import de.nortebex.app.ui.adjust.AdjustPikoActivity;
import de.nortebex.app.ui.adjust.AdjustWilmaActivity;
import de.nortebex.app.ui.connect.ConnectDevicesActivity;
import de.nortebex.app.ui.extras.ExtrasPikoActivity;
import de.nortebex.app.ui.extras.ExtrasWilmaActivity;
import de.nortebex.app.ui.home.HomeActivity;
import de.nortebex.app.ui.info.InfoActivity;
import de.nortebex.app.ui.info.impressum.ImpressumActivity;
import de.nortebex.app.ui.info.license.LicenseActivity;
import de.nortebex.app.ui.monitor.MonitorActivity;
import de.nortebex.stubs.LampStandIn;
import de.nortebex.stubs.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** One test for each job in JOBS.md, acting as a user would, checking the screen or the lamp. */
public class JobsTest extends AppTestBase {

    /**
     * Counts the LE scans that the shadow scanner holds as active, where 0 means scanning has
     * stopped.
     */
    private static int scans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    private static RecyclerView sections(Activity screen) {
        RecyclerView sections = screen.findViewById(R.id.activity_vertical_linear_recycler_view_sample_recyclerView);
        // A short idle lets the RecyclerView lay out, so view holders exist for the position
        // lookups that follow.
        idle(100);
        return sections;
    }

    private static void tapSection(RecyclerView sections, int position) {
        // Clicking the row view runs the group holder's click handler, which toggles the section
        // through SectionSelector.
        sections.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(500);
    }

    private static ToggleButton levelButton(HomeActivity home, int tag) {
        ViewGroup buttons = home.findViewById(R.id.button_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Buttons are matched by their Integer tag; a child without a tag would throw while
            // unboxing, and a missing tag fails the test.
            if ((Integer) buttons.getChildAt(i).getTag() == tag) {
                return (ToggleButton) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + tag);
    }

    private static void slide(SeekBar bar, int progress) {
        // setProgress alone does not mark the change as coming from the user. The listener is
        // therefore called afterwards in drag order, so code that acts on a user change or on the
        // end of a touch sees the new value.
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private static byte[] part(byte[] bytes, int from, int to) {
        // The end index is exclusive: part(config, 7, 11) gives the four bytes at offsets 7 to 10.
        return Arrays.copyOfRange(bytes, from, to);
    }

    @Test
    public void job1_startCreatesStoreAndHandlerAndShowsPlaceholderAndInfoSections() throws Exception {
        ConnectDevicesActivity screen = launch().get();
        assertNotNull(Nortebex.getLampStore());
        assertNotNull(Nortebex.getMainHandler());
        // With no lamp in range, the placeholder shows and the device list stays hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_devices_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.devices_list_layout).getVisibility());
        RecyclerView sections = sections(screen);
        // Four closed sections give four rows, and the first one is Piko's.
        assertEquals(4, sections.getAdapter().getItemCount());
        assertEquals("Piko", text(sections.findViewHolderForAdapterPosition(0).itemView,
                R.id.list_item_parent_vertical_parent_textView));
    }

    @Test
    public void job2_bluetoothOffAsksToSwitchItOn_cancelToasts_okInitialisesScanner() {
        shadowOf(adapter()).setEnabled(false);
        ConnectDevicesActivity screen = Robolectric.buildActivity(ConnectDevicesActivity.class).setup().get();
        // With Bluetooth off, the screen asks the system to enable it using request code 1.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Declining leaves the scanner disabled and shows a toast.
        assertEquals("TODO: Show BT screen", ShadowToast.getTextOfLatestToast());
        assertFalse(BleScanner.getInstance().isBluetoothEnabled());

        // The adapter is switched on before the OK result arrives, so the scanner finds Bluetooth
        // enabled.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(BleScanner.getInstance().isBluetoothEnabled());
    }

    @Test
    public void job2_deniedLocationPermissionClosesTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectDevicesActivity screen = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Location permission is requested with code 2. The test answers in place of the system by
        // calling the result callback directly with a denial.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void job2_locationOffShowsDialogThatOpensLocationSettings() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off at start, the screen shows the location dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectDevicesActivity screen = Robolectric.buildActivity(ConnectDevicesActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before the started intent is read.
        idle(100);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
    }

    @Test
    public void job2_tapOnPlaceholderSwitchesBluetoothOn() {
        shadowOf(adapter()).setEnabled(false);
        ConnectDevicesActivity screen = Robolectric.buildActivity(ConnectDevicesActivity.class).setup().get();
        // A tap on the placeholder is enough to switch the adapter on.
        screen.findViewById(R.id.no_devices_layout).performClick();
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void job3_scanListsOneNewLampAScanUnderNumberedNamesAndStoresIt() throws Exception {
        // Three lamps are in range at once, but the first scan lists only the Piko, so one new
        // lamp is taken per scan.
        inRange(PIKO, LampType.Piko);
        inRange(WILMA, LampType.Wilma);
        inRange(BETTY, LampType.Betty);
        ActivityController<ConnectDevicesActivity> controller = launch();
        assertEquals(Arrays.asList("Piko 1"), listedNames(controller.get()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.devices_list_layout).getVisibility());

        // Each pause and resume starts another scan, which adds the next lamp; two rounds bring in
        // all three.
        controller.pause().resume();
        idle(1000);
        controller.pause().resume();
        idle(1000);
        assertEquals(Arrays.asList("Piko 1", "Wilma 1", "Betty 1"), listedNames(controller.get()));
        DeviceSettings store = Nortebex.getLampStore();
        // The store keeps each lamp's type and a name numbered per type, and counts one Wilma.
        assertEquals("Betty", store.getSoftwareId(BETTY));
        assertEquals("Betty 1", store.getName(BETTY));
        assertEquals(1, store.getNumWilma());
    }

    @Test
    public void job3_newLampSeenAgainWhileConnectingIsStoredOnceAndLeftDisconnected() throws Exception {
        // With SLOW behaviour, the rescan at 600 ms comes while the first connection is still
        // under way, as the test name says.
        LampStandIn lamp = new LampStandIn(PIKO, LampType.Piko, 0, LampStandIn.Behaviour.SLOW);
        radio.putInRange(lamp);
        ActivityController<?> controller = StartApp.launch();
        idle(600);
        controller.pause().resume();
        idle(3000);
        assertEquals(Arrays.asList("Piko 1"), listedNames(controller.get()));
        assertEquals(1, Nortebex.getLampStore().getNumPiko());
        // Every GATT opened for the lamp must be closed, so discovery leaves no link behind.
        for (BluetoothGatt gatt : shadowOf(lamp.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void job3_lampWithStoredTypeIsListedAtOnceUnderStoredNameAndColour() throws Exception {
        DeviceSettings store = Nortebex.getLampStore();
        // The store is filled before launch, so the lamp is already known by address with its
        // type, name and model.
        store.setSoftwareId("Piko", PIKO);
        store.setName("Kitchen", PIKO);
        store.setModel(1, PIKO);
        LampStandIn lamp = new LampStandIn(PIKO, LampType.Piko, 1);
        radio.putInRange(lamp);
        ConnectDevicesActivity screen = launch().get();
        assertEquals(Arrays.asList("Kitchen"), listedNames(screen));
        ListView list = screen.findViewById(R.id.devices_list_view);
        // Model 1 appears as this text in the row.
        assertEquals("20W - 1800 Lumens", text(list.getAdapter().getView(0, null, list), R.id.device_model));
        // One scan is still active after the known lamp is listed.
        assertEquals(1, scans());
    }

    @Test
    public void job4_infoSectionsOpenOneAtATimeAndStayOpenWhenRecreated() throws Exception {
        ActivityController<ConnectDevicesActivity> controller = launch();
        RecyclerView sections = sections(controller.get());
        // Opening Piko adds its one child row, so four rows become five.
        tapSection(sections, 0);
        assertEquals(5, sections.getAdapter().getItemCount());
        assertEquals(controller.get().getString(R.string.info_piko_text),
                text(sections.findViewHolderForAdapterPosition(1).itemView, R.id.list_item_vertical_child_textView));

        // Position 2 is now Wilma's row. Opening it leaves Piko closed, so the count stays at five
        // and Wilma's text sits at 2.
        tapSection(sections, 2);
        assertEquals(5, sections.getAdapter().getItemCount());
        assertEquals(controller.get().getString(R.string.info_wilma_text),
                text(sections.findViewHolderForAdapterPosition(2).itemView, R.id.list_item_vertical_child_textView));

        // Recreating the screen saves and restores which section is open, so Wilma stays open.
        controller.recreate();
        sections = sections(controller.get());
        assertEquals(5, sections.getAdapter().getItemCount());
        assertEquals(controller.get().getString(R.string.info_wilma_text),
                text(sections.findViewHolderForAdapterPosition(2).itemView, R.id.list_item_vertical_child_textView));

        // After Piko closed, Wilma's row is at 1, and tapping it closes every section again.
        tapSection(sections, 1);
        assertEquals(4, sections.getAdapter().getItemCount());
    }

    @Test
    public void job5_tapOnListedLampConnectsAndOpensHome() throws Exception {
        inRange(WILMA, LampType.Wilma);
        HomeActivity home = openHome();
        // openHome connects to the only listed lamp, which gets the first Wilma number.
        assertEquals("Connected to Wilma 1", text(home, R.id.connected_to));
    }

    @Test
    public void job6_homeLevelButtonsOffAndSliderDriveThePiko() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        HomeActivity home = openHome();
        // The Piko's home screen shows four tagged buttons.
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.button_layout)).getChildCount());
        assertEquals("5W", levelButton(home, 1).getText().toString());

        // Level 1 sets the lamp's current to 69 and checks its own button.
        levelButton(home, 1).performClick();
        idle(500);
        assertEquals(69, lamp.getCurrent());
        assertTrue(levelButton(home, 1).isChecked());

        // Tag -1 brings the current to 0 and unchecks level 1, so only one button stays checked.
        levelButton(home, -1).performClick();
        idle(500);
        assertEquals(0, lamp.getCurrent());
        assertTrue(levelButton(home, -1).isChecked());
        assertFalse(levelButton(home, 1).isChecked());

        // Level 2 gives 172 and moves the slider to its full 100.
        levelButton(home, 2).performClick();
        idle(500);
        assertEquals(172, lamp.getCurrent());
        assertEquals(100, ((SeekBar) home.findViewById(R.id.brightness)).getProgress());

        // Sliding to 50 scales level 2 by half: 172 * 50 / 100 = 86.
        slide(home.findViewById(R.id.brightness), 50);
        idle(500);
        assertEquals(86, lamp.getCurrent());
    }

    @Test
    public void job6_homeLevelButtonsDriveTheWilma() throws Exception {
        LampStandIn lamp = inRange(WILMA, LampType.Wilma);
        HomeActivity home = openHome();
        assertEquals("28W", levelButton(home, 3).getText().toString());
        // A fresh Wilma starts with the tag -1 button checked.
        assertTrue(levelButton(home, -1).isChecked());

        levelButton(home, 1).performClick();
        idle(500);
        // On the Wilma, level 1 gives a current of 72.
        assertEquals(72, lamp.getCurrent());
        assertTrue(levelButton(home, 1).isChecked());
    }

    @Test
    public void job6_closedHomeNoLongerFollowsTheLamp() throws Exception {
        inRange(PIKO, LampType.Piko);
        ConnectDevicesActivity screen = launch().get();
        tapLamp(screen, 0);
        // This Home is built from the first tap's intent and later destroyed, while the test keeps
        // a reference to its slider.
        ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        idle(2000);
        SeekBar closedBar = closed.get().findViewById(R.id.brightness);
        closed.pause().stop().destroy();

        // A second tap opens a new Home, whose level change must reach only the new slider.
        tapLamp(screen, 0);
        HomeActivity home = next(screen, HomeActivity.class);
        levelButton(home, 2).performClick();
        idle(500);
        assertEquals(100, ((SeekBar) home.findViewById(R.id.brightness)).getProgress());
        // The destroyed Home's slider stays at 0, so it no longer follows the lamp.
        assertEquals(0, closedBar.getProgress());
    }

    @Test
    public void job7_adjustPikoKeepsOneStepCheckedAndWritesItOnLeaving() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        AdjustPikoActivity adjust = open(openHome(), R.id.button_adjust, AdjustPikoActivity.class);
        ToggleButton step3 = adjust.findViewById(R.id.btn_step_3);
        ToggleButton step4 = adjust.findViewById(R.id.btn_step_4);
        // Step 3 is checked when the screen opens.
        assertTrue(step3.isChecked());

        // Two clicks on step 4 leave it checked, so clicking a checked step does not uncheck it,
        // and step 3 is cleared.
        step4.performClick();
        step4.performClick();
        assertTrue(step4.isChecked());
        assertFalse(step3.isChecked());

        // Leaving writes the chosen step into byte 6 and leaves the current lamp with four
        // entries.
        adjust.findViewById(R.id.back_button).performClick();
        idle(500);
        assertEquals(0x20, lamp.getConfig()[6]);
        assertEquals(4, BleScanner.getInstance().getCurrentLamp().getEntries().size());
    }

    @Test
    public void job8_adjustWilmaRemovesAndAddsLevelsUpToFourAndWritesThemPadded() throws Exception {
        LampStandIn lamp = inRange(WILMA, LampType.Wilma);
        AdjustWilmaActivity adjust = open(openHome(), R.id.button_adjust, AdjustWilmaActivity.class);
        ListView levels = adjust.findViewById(R.id.levelsList);
        // Four levels is the maximum, so adding another level is disabled.
        assertEquals(4, levels.getAdapter().getCount());
        assertFalse(adjust.findViewById(R.id.button_add_level).isEnabled());

        // Row 0 is removed twice, each time the new first row, which leaves two levels and enables
        // the special button.
        levels.getAdapter().getView(0, null, levels).findViewById(R.id.closeButton).performClick();
        levels.getAdapter().getView(0, null, levels).findViewById(R.id.closeButton).performClick();
        assertTrue(adjust.findViewById(R.id.button_add_special).isEnabled());
        adjust.findViewById(R.id.button_add_special).performClick();
        // The special level is added as the third row.
        assertEquals(3, levels.getAdapter().getCount());
        View special = levels.getAdapter().getView(2, null, levels);
        assertEquals("LEVEL 3 - SPECIAL MODE", text(special, R.id.title));
        // The special row on a Wilma hides the center button.
        assertEquals(View.GONE, special.findViewById(R.id.btn_center).getVisibility());
        special.findViewById(R.id.btn_hyper).performClick();

        adjust.findViewById(R.id.back_button).performClick();
        idle(500);
        // Leaving writes the three levels to bytes 7 to 9 and pads byte 10 with 0.
        assertArrayEquals(new byte[] {8, 10, 14, 0}, part(lamp.getConfig(), 7, 11));
    }

    @Test
    public void job9_extrasPikoSetsBatteryWarningAndLowStartAndWritesThem() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        ExtrasPikoActivity extras = open(openHome(), R.id.button_extras, ExtrasPikoActivity.class);
        Switch lowStart = extras.findViewById(R.id.low_start);
        // Low start begins switched off.
        assertFalse(lowStart.isChecked());

        slide(extras.findViewById(R.id.battery_warn), 70);
        // A slide to 70 ends at 100 on the battery bar.
        assertEquals(100, ((SeekBar) extras.findViewById(R.id.battery_warn)).getProgress());
        lowStart.performClick();

        extras.findViewById(R.id.back_button).performClick();
        idle(500);
        // Byte 6 holds both the battery warning and low start as written.
        assertEquals(0x11, lamp.getConfig()[6]);
    }

    @Test
    public void job10_extrasWilmaSetsWarningInStepsAndSpecialBrightness() throws Exception {
        LampStandIn lamp = inRange(WILMA, LampType.Wilma);
        HomeActivity home = openHome();
        ExtrasWilmaActivity extras = open(home, R.id.button_extras, ExtrasWilmaActivity.class);
        // The Wilma's extras screen hides the center button and starts on level with a warning of
        // 50.
        assertEquals(View.GONE, extras.findViewById(R.id.btn_center).getVisibility());
        assertTrue(((ToggleButton) extras.findViewById(R.id.btn_level)).isChecked());
        assertEquals(50, ((SeekBar) extras.findViewById(R.id.battery_warn)).getProgress());

        slide(extras.findViewById(R.id.battery_warn), 90);
        // SOS unchecks level and disables the special slider.
        extras.findViewById(R.id.btn_sos).performClick();
        assertFalse(((ToggleButton) extras.findViewById(R.id.btn_level)).isChecked());
        assertFalse(extras.findViewById(R.id.special_function_seek_bar).isEnabled());

        extras.findViewById(R.id.back_button).performClick();
        idle(500);
        byte[] config = lamp.getConfig();
        // Byte 11 and bytes 13 to 15 carry what this visit set.
        assertEquals(11, config[11]);
        assertArrayEquals(new byte[] {(byte) 0xA3, (byte) 0x99, (byte) 0x8D}, part(config, 13, 16));

        extras = open(home, R.id.button_extras, ExtrasWilmaActivity.class);
        // Reopening shows SOS checked, read back from what was written before.
        assertTrue(((ToggleButton) extras.findViewById(R.id.btn_sos)).isChecked());
        extras.findViewById(R.id.btn_level).performClick();
        SeekBar bar = extras.findViewById(R.id.special_function_seek_bar);
        // Touch starts and stops without a move, so the slider's current value is taken as it is.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        extras.findViewById(R.id.back_button).performClick();
        idle(500);
        // Switching back to level writes 0 into byte 11.
        assertEquals(0, lamp.getConfig()[11]);
    }

    @Test
    public void job10_extrasBettySetsBrightnessLevelWithTheSlider() throws Exception {
        LampStandIn lamp = inRange(BETTY, LampType.Betty);
        ExtrasWilmaActivity extras = open(openHome(), R.id.button_extras, ExtrasWilmaActivity.class);
        // The Betty shows the center button, unlike the Wilma.
        assertEquals(View.VISIBLE, extras.findViewById(R.id.btn_center).getVisibility());

        slide(extras.findViewById(R.id.special_function_seek_bar), 68);
        // At 68 the slider shows this level text, and leaving writes 7 into byte 11.
        assertEquals("LEVEL 22W-2650LM", text(extras, R.id.special_function_seek_bar_text));

        extras.findViewById(R.id.back_button).performClick();
        idle(500);
        assertEquals(7, lamp.getConfig()[11]);
    }

    @Test
    public void job11_monitorShowsReadingsAndSignalAndPollsEveryThreeSeconds() throws Exception {
        LampStandIn lamp = inRange(WILMA, LampType.Wilma);
        HomeActivity home = openHome();
        // Level 1 is set first, so the lamp has readings when the monitor opens.
        levelButton(home, 1).performClick();
        idle(500);
        MonitorActivity monitor = open(home, R.id.button_monitor, MonitorActivity.class);
        assertEquals("20.0", text(monitor, R.id.txt_temp));
        assertEquals("7.6", text(monitor, R.id.txt_voltage));
        assertEquals("8.8", text(monitor, R.id.txt_power));

        // After three seconds the first poll reports the signal.
        idle(3000);
        assertEquals("STRONG", text(monitor, R.id.txt_signal));
        assertEquals(R.drawable.blue_status_strong, signalIcon(monitor));

        lamp.setReadings(200, 221, -80);
        // 6000 ms spans two further three-second polls after the readings change.
        idle(6000);
        assertEquals("80.0", text(monitor, R.id.txt_temp));
        assertEquals("MEDIUM", text(monitor, R.id.txt_signal));
        assertEquals(R.drawable.blue_status_med, signalIcon(monitor));
    }

    private static int signalIcon(Activity monitor) {
        // Reads which drawable resource the signal icon was created from.
        return shadowOf(((android.widget.ImageView) monitor.findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void job12_infoShowsVersionImpressumLicenseAndResetsTheLamp() throws Exception {
        LampStandIn lamp = inRange(WILMA, LampType.Wilma);
        InfoActivity info = open(openHome(), R.id.info_button, InfoActivity.class);
        // The version line shows the app version text.
        assertEquals("App version 1.0.4", text(info, R.id.app_version));

        ImpressumActivity impressum = open(info, R.id.impressum_button, ImpressumActivity.class);
        // The impressum loads an HTML file from the app's assets.
        assertEquals("file:///android_asset/impressum/impressum.html",
                shadowOf((android.webkit.WebView) impressum.findViewById(R.id.webView)).getLastLoadedUrl());

        LicenseActivity license = open(info, R.id.license_button, LicenseActivity.class);
        assertEquals(info.getString(R.string.license_text), licenseText(license));
        license.findViewById(R.id.back_button).performClick();
        // Back finishes the license screen.
        assertTrue(license.isFinishing());

        info.findViewById(R.id.reset_button).performClick();
        idle(500);
        // Reset writes this block into bytes 7 to 15.
        assertArrayEquals(new byte[] {7, 10, 2, 0, 11, 0, (byte) 0xB5, (byte) 0xAC, (byte) 0x96}, part(lamp.getConfig(), 7, 16));
    }

    private static String licenseText(Activity license) {
        ViewGroup content = license.findViewById(R.id.scrollView);
        // The license text is the first child of the scroll view.
        return ((android.widget.TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void job13_barButtonsGoBackOpenInfoAndExitToConnectScreen() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        HomeActivity home = openHome();
        // Home hides its back button.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.back_button).getVisibility());
        home.findViewById(R.id.button_monitor).performClick();
        // The monitor is built through a controller, so it can be destroyed later.
        ActivityController<MonitorActivity> monitor = Robolectric.buildActivity(MonitorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        open(monitor.get(), R.id.info_button, InfoActivity.class);

        monitor.get().findViewById(R.id.back_button).performClick();
        assertTrue(monitor.get().isFinishing());
        // Going back slides the previous screen in from the left.
        assertEquals(R.anim.slide_in_left, shadowOf(monitor.get()).getPendingTransitionEnterAnimationResourceId());
        monitor.pause().stop().destroy();

        // The second GATT opened for the lamp is the one that exit must close.
        BluetoothGatt gatt = shadowOf(lamp.device).getBluetoothGatts().get(1);
        // Exit finishes Home, closes that GATT and starts the connect screen, which lists the lamp
        // again.
        home.findViewById(R.id.btn_exit).performClick();
        idle(500);
        assertTrue(home.isFinishing());
        assertTrue(shadowOf(gatt).isClosed());
        ConnectDevicesActivity connect = next(home, ConnectDevicesActivity.class);
        assertEquals(Arrays.asList("Piko 1"), listedNames(connect));
    }

    @Test
    public void job14_disconnectClosesHomeAndConnectScreenScansAgain() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        HomeActivity home = openHome();
        // No scan runs while Home is open.
        assertEquals(0, scans());

        // A disconnect with status 0 finishes Home and starts a scan again.
        shadowOf(lamp.device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
        assertTrue(home.isFinishing());
        assertEquals(1, scans());
    }

    @Test
    public void job14_failedConnectShowsCantConnectDialog() throws Exception {
        radio.putInRange(new LampStandIn(PIKO, LampType.Piko, 0, LampStandIn.Behaviour.FAILS_TO_CONNECT));
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't connect", shadowOf(dialog).getTitle().toString());
        // The neutral button is shown, and clicking it dismisses the dialog.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void job14_lampThatNeverAnswersCountsAsDisconnectedAfterSixSeconds() throws Exception {
        LampStandIn lamp = new LampStandIn(PIKO, LampType.Piko, 0, LampStandIn.Behaviour.SILENT);
        radio.putInRange(lamp);
        ConnectDevicesActivity screen = launch().get();
        // One GATT exists right after launch.
        assertEquals(1, shadowOf(lamp.device).getBluetoothGatts().size());
        // At 5 s (1000 + 4000 ms) no second attempt has been made yet.
        idle(4000);
        assertEquals(1, shadowOf(lamp.device).getBluetoothGatts().size());
        idle(2500);
        // By 7.5 s a second GATT exists, so the six-second cutoff falls in between, and the lamp
        // is not listed.
        assertEquals(2, shadowOf(lamp.device).getBluetoothGatts().size());
        assertTrue(listedNames(screen).isEmpty());
    }

    @Test
    public void job15_appEndStopsScanningAndDisconnectsEveryLamp() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        ActivityController<ConnectDevicesActivity> controller = launch();
        tapLamp(controller.get(), 0);
        next(controller.get(), HomeActivity.class);
        // Back on the connect screen, scanning restarts while Home's link stays up.
        controller.pause().resume();
        idle(1000);
        assertEquals(1, scans());
        // The second GATT opened for the lamp is the one still connected.
        BluetoothGatt connected = shadowOf(lamp.device).getBluetoothGatts().get(1);
        assertTrue(shadowOf(connected).isConnected());

        // Ending the application must stop every scan and close that connection.
        RuntimeEnvironment.getApplication().onTerminate();
        idle(1000);
        assertEquals(0, scans());
        assertTrue(shadowOf(connected).isClosed());
    }
}
