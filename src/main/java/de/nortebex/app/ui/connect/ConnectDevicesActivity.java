/*
 * Lists the lamps the BLE scanner finds and shows a block of expandable info sections. Each
 * onResume walks a chain of checks: location services (API 29 and up), then Bluetooth, then the
 * fine-location permission. Only when all pass does it initialise BleScanner and start scanning
 * with deviceListener. Request codes 1 and 2 send the Bluetooth and permission answers back to
 * onActivityResult and onRequestPermissionsResult, which initialise the scanner themselves.
 * Tapping a lamp connects to it and, on success, opens HomeActivity. Scanning stops in onPause,
 * and the scanner is deinitialized in onDestroy.
 */
package de.nortebex.app.ui.connect;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.nortebex.app.Nortebex;
import de.nortebex.app.R;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.BleLamp;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.expandable.SectionAdapter;
import de.nortebex.app.expandable.SectionSelector;
import de.nortebex.app.expandable.model.SettingsItem;
import de.nortebex.app.expandable.model.SettingsSection;
import de.nortebex.app.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class ConnectDevicesActivity extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SectionSelector.SelectionListener {

    /**
     * Replaced by the scanner's full lamp list on every report. onItemClick indexes it by list
     * position, so it has to hold the same list that was last given to the adapter.
     */
    private List<BleLamp> devices;
    private DeviceListAdapter deviceAdapter;
    private ListView deviceListView;
    private LinearLayout noDevicesLayout;
    private LinearLayout devicesListLayout;
    private SectionAdapter sectionAdapter;
    private RecyclerView recyclerView;

    /**
     * The view work is posted with runOnUiThread, so this callback does not have to run on the
     * main thread. A null lamp restarts scanning, and the list is still refreshed afterwards.
     */
    private BleScanner.LampListener deviceListener = new BleScanner.LampListener() {
        @Override
        public void onLampFound(BleLamp lamp) {
            if (lamp == null) {
                BleScanner.getInstance().startScanning(deviceListener);
            }

            // Takes the whole list again instead of appending the one lamp, so lamps the scanner
            // has dropped also leave the list.
            devices = BleScanner.getInstance().getLamps();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.setDevices(devices);

                    // Exactly one of the two layouts is visible. An empty list shows the
                    // placeholder, which also acts as the tap target in onClick.
                    if (devices.isEmpty()) {
                        noDevicesLayout.setVisibility(View.VISIBLE);
                        devicesListLayout.setVisibility(View.GONE);
                    } else {
                        noDevicesLayout.setVisibility(View.GONE);
                        devicesListLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * The dialog cannot be cancelled and has only an OK button, so closing it always runs ok.
     */
    private void showConfirmDialog(String title, String msg, final Runnable ok) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        ok.run();
                    }
                })
                .show();
    }

    /**
     * Called from onCreate and again from onClick. Each call builds a new adapter around whatever
     * devices holds at that moment.
     */
    private void setupDeviceList() {
        deviceListView = findViewById(R.id.devices_list_view);

        deviceListView.setDivider(null);
        deviceAdapter = new DeviceListAdapter(this, devices);
        deviceListView.setAdapter(deviceAdapter);

        deviceListView.setOnItemClickListener(this);
    }

    private void setupSectionList() {
        recyclerView = findViewById(R.id.activity_vertical_linear_recycler_view_sample_recyclerView);
        sectionAdapter = new SectionAdapter(this, buildSections());
        sectionAdapter.setSelectionListener(this);
        recyclerView.setAdapter(sectionAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Builds four sections, each with one child item holding the info text. Section indexes run
     * from 1 to 4, so i = 0 gives index 1 titled with info_piko. The fourth section has an empty
     * title and an empty text.
     */
    private List<SettingsSection> buildSections() {
        List<SettingsSection> sections = new ArrayList<>();

        List<String> content = new ArrayList<>();
        content.add(getResources().getString(R.string.info_piko_text));
        content.add(getResources().getString(R.string.info_wilma_text));
        content.add(getResources().getString(R.string.info_betty_text));
        content.add("");

        List<String> title = new ArrayList<>();
        title.add(getResources().getString(R.string.info_piko));
        title.add(getResources().getString(R.string.info_wilma));
        title.add(getResources().getString(R.string.info_betty));
        title.add("");

        // content and title are both read with the same i, so the two lists must stay the same
        // length.
        for(int i = 0; i < content.size(); i++) {
            List<SettingsItem> children = new ArrayList<>();
            SettingsItem settingsItem = new SettingsItem();
            settingsItem.setText(content.get(i));
            children.add(settingsItem);
            SettingsSection settingsSection = new SettingsSection();
            settingsSection.setChildren(children);
            settingsSection.setIndex(i + 1);
            settingsSection.setTitle(title.get(i));
            sections.add(settingsSection);
        }

        return sections;
    }

    @Override
    public void onSectionClick(int index) {}

    /**
     * For any index except 3, every section among 0 to 2 other than the chosen one is collapsed.
     * For example, index 1 collapses 0 and 2. Index 3 leaves everything open.
     */
    @Override
    public void onSectionSelected(int index) {
        if(index != 3) {
            for (int i = 0; i < 3; i++) {
                if (i != index) {
                    sectionAdapter.collapseSection(i);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth-enable request made in onResume. A cancel returns early
        // and skips super; any other result initialises the scanner with the application context.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "TODO: Show BT screen", Toast.LENGTH_LONG).show();
                return;
            } else {
                BleScanner.init(Nortebex.getAppContext());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Runs when the empty-list placeholder is tapped. If Bluetooth is off, it turns it on
        // directly, shows the list layout and rebuilds the adapter. If Bluetooth is already on,
        // the tap does nothing.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter.isEnabled()) {
            btAdapter.enable();

            devicesListLayout.setVisibility(View.VISIBLE);

            setupDeviceList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Nortebex.setCurrentActivity(this);

        // Must be set before setupDeviceList, because the adapter is built from this list.
        devices = new ArrayList<>();
        devicesListLayout = findViewById(R.id.devices_list_layout);
        noDevicesLayout = findViewById(R.id.no_devices_layout);
        noDevicesLayout.setOnClickListener(this);

        setupDeviceList();
        setupSectionList();

        // When the activity is recreated, the section adapter takes back the expanded state stored
        // by onSaveInstanceState.
        if(savedInstanceState != null)
            sectionAdapter.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(ConnectDevicesActivity.class.getSimpleName(), "onDestroy() called!");

        // Scanning itself already stopped in onPause; this releases the scanner when the activity
        // is gone.
        BleScanner.getInstance().deinitialize();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the adapter, which was last handed the same devices list.
        BleLamp lamp = devices.get(position);

        // If the connection fails, nothing visible happens and the user stays on this screen.
        BleScanner.getInstance().connectLamp(lamp, new SwitchCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(getClass().getSimpleName(), "Starting Home Activity.");

                            Intent intent = new Intent(ConnectDevicesActivity.this, HomeActivity.class);
                            startActivity(intent);
                            // Slide-in from the right for the new screen and slide-out to the left
                            // for this one.
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopped on every pause. onResume starts scanning again only after its checks pass.
        BleScanner.getInstance().stopScanning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request code 2 is the location permission request from onResume. The permission is
            // checked again rather than read from grantResults. Without it the activity finishes;
            // with it the scanner is initialised.
            case 2: {
                final String fineLoc = Manifest.permission.ACCESS_FINE_LOCATION;

                if (ContextCompat.checkSelfPermission(this, fineLoc) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    BleScanner.init(this);
                }
            }

        }

        // super is reached for every request code, including 2.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sectionAdapter.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the layout for the current list before any scan result arrives. A fresh activity
        // starts with an empty list and so shows the placeholder.
        if (devices == null || devices.isEmpty()) {
            noDevicesLayout.setVisibility(View.VISIBLE);
            devicesListLayout.setVisibility(View.GONE);
        } else {
            noDevicesLayout.setVisibility(View.GONE);
            devicesListLayout.setVisibility(View.VISIBLE);
        }

        final int ok = PackageManager.PERMISSION_GRANTED;
        final String fineLoc = Manifest.permission.ACCESS_FINE_LOCATION;

        int permRes = ContextCompat.checkSelfPermission(this, fineLoc);

        boolean gpsEnabled = false;

        // If there is no LocationManager, gpsEnabled stays false, which on API 29 and up leads to
        // the location dialog.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null) {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        // On API 29 and up, scanning waits until the GPS provider is on. The dialog opens the
        // location settings with request code 3. When the user comes back, onResume runs again and
        // repeats these checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !gpsEnabled) {
            showConfirmDialog(
                    getString(R.string.dialog_enable_location_title),
                    getString(R.string.dialog_enable_location_message),
                    new Runnable() {
                @Override
                public void run() {
                    Intent gpsOptIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(gpsOptIntent, 3);
                }
            });
        } else {
            // Ensures Bluetooth is enabled. If not,
            // displays a dialog requesting user permission to enable Bluetooth.
            if (!BleScanner.getInstance().isBluetoothEnabled()) {
                // Request code 1; the answer arrives in onActivityResult.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                // The runtime request is made only on API 23 (M) and up. Below that, or once
                // granted, the scanner is initialised and scanning starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && permRes != ok) {
                    ActivityCompat.requestPermissions(this,
                            new String[] { fineLoc },
                            2);
                } else {
                    // The scanner must be initialised before getInstance is used to start
                    // scanning; results then come in through deviceListener.
                    BleScanner.init(this);
                    BleScanner.getInstance().startScanning(deviceListener);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the section adapter's expanded state for onCreate and onRestoreInstanceState to
        // restore.
        sectionAdapter.saveState(outState);
    }
}
