/*
 * The constructor fills a 16-byte config whose layout differs for Piko and the other types, and it
 * fixes the maximum current from type and colour. It also registers the object as the device's
 * connection interceptor, so every connectGatt lands in onNewGattConnection. There each connection
 * gets a Link, which replaces the app's callback and forwards what Robolectric reports to it. Link
 * and the outer object share current, flashBits, config and the readings. A write of at least 5
 * bytes starting with 'm' sets current from byte 3 and the flash bits from byte 4. A 16-byte write
 * to the config characteristic starting with 's' replaces the config. Each status notification
 * rebuilds 13 bytes from these fields.
 */
package de.nortebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.Lamp.LampType;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for one lamp, a device (Piko, Wilma or Betty), on Robolectric's Bluetooth shadows. It
 * offers the lamp service with its status, config and write characteristics and answers a
 * connection the way the lamp's protocol has it: status notifications, mode commands, config
 * requests and writes, signal strength. Every answer is posted to the main looper, never given
 * inside the app's call. A lamp that fails to connect reports status 133; a silent one never answers;
 * a slow one takes a second to accept a connection.
 */
public class LampStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID STATUS_UUID = UUID.fromString("b29298b3-d595-41c6-5331-4c7570696e65");
    public static final UUID CONFIG_UUID = UUID.fromString("b29298b4-d595-41c6-5331-4c7570696e65");
    public static final UUID WRITE_UUID = UUID.fromString("b29298b5-d595-41c6-5331-4c7570696e65");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum Behaviour { ANSWERS, FAILS_TO_CONNECT, SILENT, SLOW }

    public final BluetoothDevice device;
    final UUID serviceUuid = BleScanner.serviceUuid;
    int rssi = -60;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Behaviour behaviour;
    private final int modeByte;
    private final int colour;
    private final int maxCurrent;
    private int current = 0;
    private int flashBits = 0;
    private int voltageRaw = 200;
    private int temperatureRaw = 125;
    private byte[] config = new byte[16];

    public LampStandIn(String address, LampType type, int colour) {
        this(address, type, colour, Behaviour.ANSWERS);
    }

    public LampStandIn(String address, LampType type, int colour, Behaviour behaviour) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.behaviour = behaviour;
        this.modeByte = (type.getRaw() << 4) | 1;
        this.colour = colour;
        config[0] = 's';
        config[1] = (byte) modeByte;
        config[2] = (byte) colour;
        if (type == LampType.Piko) {
            maxCurrent = colour == 0 ? 172 : 245;
            config[6] = 0x21; // three steps, full start
            config[7] = 0x3a;
        } else {
            maxCurrent = type == LampType.Betty ? 250 : 246;
            byte[] levels = {2, 5, 8, 10, 6, 24, (byte) 0xAF, (byte) 0xA5, (byte) 0x92};
            System.arraycopy(levels, 0, config, 7, levels.length);
        }
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The brightness current the lamp drives now; 0 is off. */
    public int getCurrent() {
        return current;
    }

    public byte[] getConfig() {
        return config.clone();
    }

    public void setReadings(int voltageRaw, int temperatureRaw, int rssi) {
        this.voltageRaw = voltageRaw;
        this.temperatureRaw = temperatureRaw;
        this.rssi = rssi;
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        if (behaviour == Behaviour.FAILS_TO_CONNECT) {
            post(gatt, () -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        } else if (behaviour != Behaviour.SILENT) {
            Link link = new Link(gatt, app);
            shadowGatt.addDiscoverableService(link.service);
            shadowGatt.setGattCallback(link);
            if (behaviour == Behaviour.SLOW) {
                post(gatt, gatt::connect, 1000);
            } else {
                gatt.connect();
            }
        }
    }

    /** As on a phone, a connection that the app has closed gets no more answers. */
    private void post(BluetoothGatt gatt, Runnable answer) {
        post(gatt, answer, 0);
    }

    private void post(BluetoothGatt gatt, Runnable answer, long delayMillis) {
        handler.postDelayed(() -> {
            if (!shadowOf(gatt).isClosed()) {
                answer.run();
            }
        }, delayMillis);
    }

    private byte[] status() {
        byte[] status = new byte[13];
        status[0] = 't';
        status[1] = (byte) modeByte;
        status[2] = (byte) colour;
        status[7] = (byte) voltageRaw;
        status[9] = (byte) temperatureRaw;
        status[10] = (byte) flashBits;
        status[11] = (byte) maxCurrent;
        status[12] = (byte) current;
        return status;
    }

    /** One connection: Robolectric reports the app's requests here; the answers go to the app. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic statusCharacteristic = characteristic(STATUS_UUID);
        final BluetoothGattCharacteristic configCharacteristic = characteristic(CONFIG_UUID);

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            statusCharacteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            characteristic(WRITE_UUID);
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        private void notifyStatus() {
            post(gatt, () -> {
                statusCharacteristic.setValue(status());
                app.onCharacteristicChanged(gatt, statusCharacteristic);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(gatt, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(gatt, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean notificationsOn = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            post(gatt, () -> app.onDescriptorWrite(g, descriptor, status));
            if (notificationsOn) {
                notifyStatus();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (characteristic.getUuid().equals(CONFIG_UUID)) {
                if (value.length == 16 && value[0] == 's') {
                    config = value;
                }
                post(gatt, () -> {
                    characteristic.setValue(config.clone());
                    app.onCharacteristicWrite(g, characteristic, status);
                });
                return;
            }
            if (value.length >= 5 && value[0] == 'm') {
                current = value[3] & 0xFF;
                flashBits = value[4];
            }
            post(gatt, () -> app.onCharacteristicWrite(g, characteristic, status));
            if (value.length == 0 || value[0] == 'm') {
                notifyStatus();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            post(gatt, () -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
            post(gatt, () -> app.onReadRemoteRssi(g, rssi, status));
        }
    }
}
