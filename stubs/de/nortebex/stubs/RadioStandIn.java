/*
 * From the first putInRange on, a runnable that reposts itself on the main looper reports every
 * listed lamp at each interval. report skips a disabled adapter and hands a ScanResult, built from
 * a 21-byte advertisement and the lamp's rssi field, to each active scan whose filters match. A
 * scan with no filters matches everything.
 */
package de.nortebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Bluetooth radio, a device, on Robolectric's Bluetooth shadows: it
 * switches the adapter on and, while lamps are in range, reports each one's advertisement to the
 * running scans whose filter it matches, every half second, on the main looper.
 */
public class RadioStandIn {
    private static final long ADVERTISING_INTERVAL_MS = 500;

    private final List<LampStandIn> lampsInRange = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (LampStandIn lamp : new ArrayList<>(lampsInRange)) {
                report(lamp);
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    public RadioStandIn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public void putInRange(LampStandIn lamp) {
        lampsInRange.add(lamp);
        if (lampsInRange.size() == 1) {
            handler.post(advertise);
        }
    }

    private void report(LampStandIn lamp) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        ScanResult result = new ScanResult(lamp.device, ScanRecord.parseFromBytes(advertisement(lamp)),
                lamp.rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, then the complete list of 128-bit service UUIDs, holding the lamp's service. */
    private static byte[] advertisement(LampStandIn lamp) {
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {0x02, 0x01, 0x06, 0x11, 0x07});
        record.putLong(lamp.serviceUuid.getLeastSignificantBits());
        record.putLong(lamp.serviceUuid.getMostSignificantBits());
        return record.array();
    }
}
