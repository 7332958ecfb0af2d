/*
 * Finds lamps over Bluetooth LE by their advertised service UUID and keeps a list of them in one
 * shared instance. init must run first to set up the adapter and, on Lollipop and later, a
 * filtered scanner; startScanning then passes matching devices to processScanResult. A device
 * whose type is already stored is built as that lamp type and reported to the listener. A device
 * with no stored type is connected so its type can be learned, after which lampCallback names,
 * stores and reports it. connectLamp makes a lamp the active one, and success or loss reaches the
 * status listener.
 */
package de.nortebex.app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import de.nortebex.app.Nortebex;
import de.nortebex.app.ble2.BleLamp;
import de.nortebex.app.ble2.Lamp.LampType;
import de.nortebex.app.ble2.PikoLight;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.ble2.WilmaLight;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner {
	
	/**
	 * Receives each newly listed lamp; onLampDisconnected also calls it with null.
	 */
	public interface LampListener {
		public void onLampFound(BleLamp lamp);
	}
	
	private static final BleScanner instance = new BleScanner();
	/**
	 * Both scan paths match against this UUID: the legacy callback parses the advertisement for
	 * it, and newer versions pass it as a ScanFilter.
	 */
	public static final UUID serviceUuid = UUID.fromString("b29298b2-d595-41c6-5331-4c7570696e65");
	
	/**
	 * These static fields are set only by init; while the adapter or scanner is null, setScanning
	 * returns without scanning.
	 */
	private static BluetoothManager bluetoothManager;
	private static BluetoothAdapter bluetoothAdapter;
	private static BluetoothLeScanner leScanner;
	private static ScanSettings scanSettings;
	private static List<ScanFilter> scanFilters;
	private static ScanCallback scanCallback;
	
	/**
	 * scannedLamp is the lamp built from the latest scan result, pendingLamp the untyped device
	 * being probed for its type, and activeLamp the one connectLamp last connected successfully.
	 */
	private BleLamp scannedLamp, activeLamp, pendingLamp;
	private LampListener lampListener;
	private SwitchCallback statusListener;
	
	/**
	 * Lamps with a known type; processScanResult compares addresses against it to skip devices
	 * already listed, onLampDisconnected removes from it and release clears it.
	 */
	private List<BleLamp> lamps;
	
	/**
	 * Used before Lollipop, where startLeScan is called without a filter, so each advertisement is
	 * parsed here and only ones listing serviceUuid are processed.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		//Callback for Bluetooth devices
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			List<UUID> uuids = parseServiceUuids(scanRecord);

			if (uuids.contains(BleScanner.serviceUuid)) {
				processScanResult(device);
			}
		}

	};
	
	/**
	 * Result of connecting to a device with no stored type. pendingLamp must still be set when it
	 * fires. Only if the store still has no type is a lamp of the reported type built and its
	 * name, type and color stored. The name is numbered from the store's per-type count: a count
	 * of 0 gives "Piko 1". The connection that learned the type is then closed.
	 */
	private final SwitchCallback lampCallback = new SwitchCallback() {
		@Override
		public void onResult(boolean success) {
			if (success) {
				BleLamp newLamp = null;
				String name = "";
				
				String storedType = Nortebex.getLampStore().getSoftwareId(pendingLamp.getDevice().getAddress());
				if (storedType.equals("")) {
					switch (pendingLamp.getLampType()) {
					case Piko:
						newLamp = new PikoLight(pendingLamp.getDevice());
						name = "Piko " + (1 + Nortebex.getLampStore().nextPikoNumber());
						break;
					case Wilma:
						newLamp = new WilmaLight(pendingLamp.getDevice());
						name = "Wilma " + (1 + Nortebex.getLampStore().nextWilmaNumber());
						break;
					case Betty:
						// Betty uses the WilmaLight class; the type is overridden so that the
						// software id stored below comes from Betty and not from the class's own
						// type.
						newLamp = new WilmaLight(pendingLamp.getDevice());
						newLamp.setLampType(LampType.Betty);
						name = "Betty " + (1 + Nortebex.getLampStore().nextBettyNumber());
						break;
					}
					
					// name stays empty only when the reported type matched none of the three
					// cases; nothing is stored then.
					if (!name.equals("")) {
						Nortebex.getLampStore().setName(name, newLamp.getDevice().getAddress());
						Nortebex.getLampStore().setSoftwareId(newLamp.getLampType().toString(), newLamp.getDevice().getAddress());
						Nortebex.getLampStore().setModel(pendingLamp.getLampColor(), newLamp.getDevice().getAddress());
						newLamp.setLampName(name);
						newLamp.setLampColor(pendingLamp.getLampColor());
					}

					if (!lamps.contains(newLamp)) {
						lamps.add(newLamp);
					}

					lampListener.onLampFound(newLamp);
				}
				// Runs whether or not a lamp was stored, so the probing connection is closed even
				// when the store already had a type for this address.
				pendingLamp.disconnect();
			}
		}
	};
	
	/**
	 * Handles one matching device. Addresses already in lamps return at once, so repeated
	 * advertisements from a listed lamp do nothing. Otherwise the stored software id picks the
	 * class: "Piko", "Wilma" or "Betty" build a typed lamp with its stored name and color, which
	 * is added and reported if not yet listed. Any other value, including the empty id that
	 * lampCallback treats as no type, builds a plain BleLamp and connects to it so its type can be
	 * learned.
	 */
	private void processScanResult(BluetoothDevice device) {
		for (BleLamp existingLamp : lamps) {
			if (existingLamp.getDevice().getAddress().equals(device.getAddress())) {
				return;
			}
		}

		Log.d("LampBLE", "ProcessScanResult() " + device.getAddress());
		
		String type = Nortebex.getLampStore().getSoftwareId(device.getAddress());
		String name = Nortebex.getLampStore().getName(device.getAddress());
		int color = Nortebex.getLampStore().getModel(device.getAddress());
        boolean shouldCallListener = false;
		
		if (type.equals("Piko")) {
			scannedLamp = new PikoLight(device);
            shouldCallListener = true;
		} else if (type.equals("Wilma")) {
			scannedLamp = new WilmaLight(device);
            shouldCallListener = true;
		} else if (type.equals("Betty")) {
			scannedLamp = new WilmaLight(device);
            shouldCallListener = true;
			scannedLamp.setLampType(LampType.Betty);
		} else {
			scannedLamp = new BleLamp(device);
		}
		
		if (shouldCallListener) {
			scannedLamp.setLampName(name);
			scannedLamp.setLampColor(color);

			if (!lamps.contains(scannedLamp)) {
				lamps.add(scannedLamp);
				lampListener.onLampFound(scannedLamp);
				Log.d("LampBLE", "Added lamp: " + scannedLamp.getLampName() + ", address: " + scannedLamp.getDevice().getAddress());
			}
		} else {
			// Only one untyped device is probed at a time: an earlier pending connection is
			// dropped before the new lamp replaces it.
			if (pendingLamp != null) {
				pendingLamp.disconnect();
			}
			pendingLamp = scannedLamp;
			// The callback is attached before connecting, so a result arriving during the connect
			// is not missed.
			pendingLamp.addStatusCallback(lampCallback);
			pendingLamp.connectToLamp();
		}
		
	}

    /**
     * Walks advertising data as length-type-payload structures, where the length byte counts the
     * type byte plus the payload. 16-bit UUIDs are read low byte first and placed on the Bluetooth
     * base UUID: bytes 03 03 0F 18 give len 3, type 3 and uuid16 = 0x0F + (0x18 << 8) = 0x180F, so
     * "0000180f-0000-1000-8000-00805f9b34fb". 128-bit UUIDs are read as little-endian 16-byte
     * blocks. Parsing stops at a zero length or at a structure that would run past the array.
     */
    private List<UUID> parseServiceUuids(byte[] advData) {
        List<UUID> uids = new ArrayList<UUID>();

        int offset = 0;
        // Loops only while at least three bytes remain from offset.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++] & 0xFF;
            if (len == 0)
                break;
            // offset is already past the length byte, so this rejects a structure whose type and
            // payload would run past the end.
            if (offset + len > advData.length)
                break;

            // The type is read signed; values above 0x7F become negative and fall to default,
            // which still skips the structure.
            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still includes the type byte, so a list of n UUIDs has len 2n+1 and the
                    // loop runs n times.
                    while (len > 1) {
                        int uuid16 = advData[offset++] & 0xFF;
                        uuid16 += ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advData bytes in a LittleEndian ByteBuffer
                            // and get the 128-bit UUID
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);

                            // Little-endian order puts the low half first.
                            long leastSigBits = buffer.getLong();
                            long mostSigBits = buffer.getLong();
                            UUID uuid = new UUID(mostSigBits,
                                    leastSigBits);
                            uids.add(uuid);
                        } catch (IndexOutOfBoundsException e) {
                            Log.e("LampBLE", e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte is already consumed, so len - 1 skips just the payload.
                    offset += (len - 1);
                    break;
            }

        }

        return uids;
    }

	/**
	 * Sets up the static Bluetooth state that setScanning needs; scanning before this has no
	 * effect because the adapter and scanner are still null. Lollipop and later get a scanner, a
	 * balanced scan mode and a filter on serviceUuid, so only matching advertisements reach
	 * onScanResult.
	 */
	public static void init(Context context) {
		bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		UUID[] uuids = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			uuids = new UUID[1];
			uuids[0] = BleScanner.serviceUuid;
		} else {
			ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleScanner.serviceUuid)).build();
			scanFilters = new ArrayList<ScanFilter>(1);
			scanFilters.add(scanFilter);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			leScanner = bluetoothAdapter.getBluetoothLeScanner();
			scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
			scanCallback = new ScanCallback() {
				@Override
				public void onBatchScanResults(java.util.List<ScanResult> results) {
					super.onBatchScanResults(results);

				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);

				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					// Goes through the singleton because the callback is held statically; no UUID
					// parse is needed here since the ScanFilter already matched.
					instance.processScanResult(result.getDevice());
				}

			};
		}
	}

	@SuppressWarnings("deprecation")
	private void setScanning(boolean state) {
		if (state) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (bluetoothAdapter == null) {
					return;
				}

				bluetoothAdapter.startLeScan(leScanCallback);
			} else {
				if (leScanner == null) {
					return;
				}

				try {
					leScanner.stopScan(scanCallback);
					leScanner.flushPendingScanResults(scanCallback);
					leScanner.startScan(scanFilters, scanSettings, scanCallback);
				} catch (IllegalStateException ise) {
					Log.d("LampBLE", "Can't start scan. Maybe Bluetooth turned off?");
				}
			}
		} else {
			Log.d("LampBLE", "Stop scanning for lamps.");

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (bluetoothAdapter == null) {
					return;
				}
				bluetoothAdapter.stopLeScan(leScanCallback);
			} else {
				if (leScanner == null) {
					return;
				}

				try {
					leScanner.stopScan(scanCallback);
				} catch (IllegalStateException ise) {
					Log.d("LampBLE", "Can't stop scan. Maybe Bluetooth turned off?");
				}
			}
		}
	}
	
	public static BleScanner getInstance() {
		return instance;
	}

	/**
	 * Stops scanning and disconnects every known lamp. Nortebex.onTerminate calls this.
	 */
	public void deinitialize() {
		Log.d("LampBLE", "Deinitializing Bluetooth stuff");
		
		setScanning(false);
		
		for (BleLamp lamp : lamps) {
			lamp.disconnect();
		}
	}
	
	/**
	 * Set the listener before any new device is processed: processScanResult and lampCallback call
	 * it without a null check.
	 */
	public void startScanning(LampListener listener) {
		Log.d(BleScanner.class.getSimpleName(), "Scanning for lamps now.");
		lampListener = listener;
		
		setScanning(true);
	}
	
	/**
	 * Removing the lamp lets a later scan of the same address be processed again. A loss of the
	 * active lamp reports false to the status listener, and the lamp listener then receives null.
	 */
	public void onLampDisconnected(BleLamp lamp) {
		Log.d("LampBLE", "lamp disconnected.");
		if (lamp != null && lamps.contains(lamp)) {
			lamps.remove(lamp);
		}
		if (lamp == activeLamp) {
			notifyStatus(false);
		}
		
		if (lampListener != null) {
			lampListener.onLampFound(null);
		}
	}

	/**
	 * Registers the caller's callback and an internal one, then connects. On success the lamp
	 * becomes activeLamp and the status listener hears true; on failure the lamp goes through
	 * onLampDisconnected.
	 */
	public void connectLamp(final BleLamp lamp, SwitchCallback callback) {
		lamp.addConfigCallback(callback);
		lamp.addConfigCallback(new SwitchCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					activeLamp = lamp;
					notifyStatus(success);
				} else {
					onLampDisconnected(lamp);
				}
			}
		});
		lamp.connectToLamp();
	}
	
	public void setStatusListener(SwitchCallback listener) {
		statusListener = listener;
	}
	
	public void notifyStatus(boolean success) {
		if (statusListener != null) {
			statusListener.onResult(success);
		}
	}
	
	/**
	 * Disconnects only the active lamp but clears the whole list, so every address counts as new
	 * on the next scan.
	 */
	public void release() {
		if (activeLamp != null) {
			activeLamp.disconnect();
		}
		lamps.clear();
	}
	
	/**
	 * Does nothing until a scan has set scannedLamp; otherwise it may swap scannedLamp for a
	 * listed lamp of the connected device and starts service discovery unless its services are
	 * ready.
	 */
	private void onGattConnected(BluetoothGatt gatt) {
		if (scannedLamp == null) {
			return;
		}

		for (BleLamp lamp : lamps) {
			if (lamp.getDevice().getAddress() == gatt.getDevice().getAddress()) {
				scannedLamp = lamp;
			}
		}
		
		if (!scannedLamp.isServicesReady()) {
			scannedLamp.discoverServices();
		}
	}
	
	/**
	 * Returns activeLamp, the lamp last connected through connectLamp, not scannedLamp.
	 */
	public BleLamp getCurrentLamp() {
		return activeLamp;
	}
	
	/**
	 * Returns the scanner's own list, not a copy, so changes by callers affect scanning and
	 * release.
	 */
	public List<BleLamp> getLamps() {
		return lamps;
	}
	
	/**
	 * Runs once, for the instance built when the class loads; lamps is created here so every
	 * method can use it from the first call.
	 */
	private BleScanner() {
		// The GATT callback is created but never registered anywhere
		new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				Log.i("onConnectionStateChange", "Status: " + status);
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					Log.i("gattCallback", "STATE_CONNECTED");
					onGattConnected(gatt);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.e("gattCallback", "STATE_DISCONNECTED");
					break;
				default:
					Log.e("gattCallback", "STATE_OTHER");
				}

			}
			
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				List<BluetoothGattService> services = gatt.getServices();
				Log.i("onServicesDiscovered", services.toString());
			}
			
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				Log.i("onCharacteristicRead", characteristic.toString());
				// The connection is closed after a single characteristic read.
				gatt.disconnect();
			}
		};
		lamps = new ArrayList<BleLamp>();
	}
	
	public boolean isBluetoothEnabled() {
		// Returns false before init, since the adapter is still null then.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}
	
	public void stopScanning() {
		setScanning(false);
	}

}
