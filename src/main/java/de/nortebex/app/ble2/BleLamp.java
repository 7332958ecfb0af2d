/*
 * Drives one lamp over Bluetooth LE. It opens a GATT connection, picks out three characteristics,
 * enables status notifications and then exchanges short command, status and config messages.
 * Connecting, discovery and closing are posted to the main looper, and results come back through
 * gattCallback. That callback updates the shared flags gattConnected, servicesReady,
 * awaitingResponse and dialogShown and fires the waiting callbacks. The code expects connect, then
 * service discovery, then a first valid status notification, which marks the lamp ready. The write
 * helpers need gatt and the characteristics to be set already. A six-second timeout armed by
 * connect is cancelled when a status notification or config read arrives, or when a disconnect is
 * reported during the attempt.
 */
package de.nortebex.app.ble2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import de.nortebex.app.Nortebex;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleLamp extends Lamp {

    private static final UUID STATUS_UUID = UUID.fromString("b29298b3-d595-41c6-5331-4c7570696e65");
    private static final UUID CONFIG_UUID = UUID.fromString("b29298b4-d595-41c6-5331-4c7570696e65");
    private static final UUID WRITE_UUID = UUID.fromString("b29298b5-d595-41c6-5331-4c7570696e65");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing it switches on
     * notifications for the status characteristic.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothGatt gatt;
    private BluetoothDevice device;
    protected BluetoothGattCharacteristic commandCharacteristic;
    protected BluetoothGattCharacteristic configCharacteristic;
    protected BluetoothGattCharacteristic statusCharacteristic;
    /**
     * Signal bars from 0 to 5, set by updateSignalLevel from the last successful RSSI read.
     */
    private int signalLevel = 0;
    private boolean servicesReady;
    private boolean gattConnected = false;
    /**
     * Set by connect and cleared only when a status notification or config read arrives. A clean
     * disconnect while it is set is treated as a failed connection rather than a normal drop.
     */
    private boolean awaitingResponse = false;
    /**
     * Stops the connect-problems dialog from stacking. It is cleared only when the user presses
     * OK.
     */
    private boolean dialogShown = false;

    /**
     * One-shot waiters: both lists are emptied after each notification. readCallbacks and
     * statusCallbacks, by contrast, stay registered.
     */
    private List <SwitchCallback> waitingForStatus = new ArrayList<>();
    private List <SwitchCallback> waitingForConfig = new ArrayList<>();

    public BleLamp(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * A valid status notification starts with one of the ASCII letters g, t, f or m. The repeated
     * 'g' in the array does not change the result.
     */
    private boolean isStatusMessage(byte status) {
        char[] comparisons = new char[]{'g', 't', 'f', 'm', 'g'};
        for (char c : comparisons) {
            if (status == (byte) c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each band is 5 dBm wide, starting at -87 inclusive. Example: -80 falls in [-82, -77) and
     * gives 2. Anything below -87, or zero and above, gives 0.
     */
    private void updateSignalLevel(int rssi) {
         signalLevel =  rssi >= -87 && rssi < -82
            ? 1
            : rssi >= -82 && rssi < -77
                ? 2
                : rssi >= -77 && rssi < -72
                    ? 3
                    : rssi >= -72 && rssi < -67
                        ? 4
                        : rssi >= -67 && rssi < 0
                            ? 5
                            : 0;
    }

    private void notifyWaitingForStatus(boolean result) {
        for (SwitchCallback callback : waitingForStatus) {
            callback.onResult(result);
        }
        waitingForStatus.clear();
    }

    private void notifyWaitingForConfig(boolean result) {
        for (SwitchCallback callback : waitingForConfig) {
            callback.onResult(result);
        }
        waitingForConfig.clear();
    }

    /**
     * Builds the five-byte 'm' command from the current mode and color, the given scale and the
     * flash bits. With a null flashMode the last byte stays 0. The callback receives the return
     * value of writeCharacteristic, which says whether the write was started, not what the lamp
     * answered.
     */
    protected void sendCommand(int scale, FlashMode flashMode, SwitchCallback callback) {
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 'm';
        cmd[1] = ByteUtils.intToByte(this.lampMode);
        cmd[2] = ByteUtils.intToByte(this.lampColor);
        cmd[3] = ByteUtils.intToByte(scale);
        if (flashMode != null) {
            cmd[4] = flashMode.toBits();
        }
        commandCharacteristic.setValue(cmd);
        callback.onResult(gatt.writeCharacteristic(commandCharacteristic));
    }

    /**
     * Uses the same frame as sendCommand, but the fifth byte is always 0. The percentage is mapped
     * onto the lamp's scale and rounded. Example: 50 percent with scale 20 gives round(10.0) = 10;
     * while scale is 0 every percentage sends 0.
     */
    public void sendBrightness(int percent, SwitchCallback callback) {
        int scaleValue = (int) Math.round(percent / 100.0 * scale);
        Log.d("NortebexLampBLE", Integer.toString(scaleValue));
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 'm';
        cmd[1] = ByteUtils.intToByte(this.lampMode);
        cmd[2] = ByteUtils.intToByte(this.lampColor);
        cmd[3] = ByteUtils.intToByte(scaleValue);
        commandCharacteristic.setValue(cmd);
        callback.onResult(gatt.writeCharacteristic(commandCharacteristic));
    }

    /**
     * Picks the next step from the current state. With no gatt it opens a new connection. A gatt
     * without ready services rediscovers them. A connected, ready gatt is nudged with an empty
     * command, and a disconnected one reconnects. Every path then arms the six-second
     * connectTimeout.
     */
    public void connect(BluetoothGattCallback callback) {
        if (this.gatt == null) {
            new Handler(Nortebex.getAppContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    gatt = device.connectGatt(Nortebex.getAppContext(), false, callback);
                }
            });
        } else if (!this.isServicesReady()) {
            this.discoverServices();
        } else {
            if (this.gattConnected) {
                this.sendEmptyCommand();
            } else {
                Log.e("NortebexLampBLE", "Connect: mGatt not null, trying to connect gatt.");
                new Handler(Nortebex.getAppContext().getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        gatt.connect();
                    }
                });
            }
        }
        // Marks an attempt in progress. gattCallback cancels the timeout and clears this flag once
        // the lamp answers.
        this.awaitingResponse = true;
        Nortebex.getMainHandler().postDelayed(this.connectTimeout, 6000L);
    }

    /**
     * Runs only if nothing cancelled it within six seconds. It tears down the gatt and reports the
     * lamp to the scanner as disconnected.
     */
    private Runnable connectTimeout = new Runnable() {
        public void run() {
            BleLamp.this.disconnect();
            Log.e("NortebexLampBLE", "Connection timer timed out. Closing.");
            BleScanner.getInstance().onLampDisconnected(BleLamp.this);
        }
    };

    protected void onConfigReceived(byte[] characteristic) {}

    /**
     * Piecewise scaling: the first band whose upper bound is at least value sets the factor.
     * Example: 100 gives 20 × 100/125 = 16.0. 200 passes 197 and gives 70 × 200/209 ≈ 67.0. Values
     * above 230 return -1.0.
     */
    protected double toCelsius(int value) {
        if (value <= 125) {
            return (20.0 * (value / 125.0));
        } else if (value <= 154) {
            return (40.0 * (value / 154.0));
        } else if (value <= 186) {
            return (50.0 * (value / 186.0));
        } else if (value <= 197) {
            return (60.0 * (value / 197.0));
        } else if (value <= 209) {
            return (70.0 * (value / 209.0));
        } else if (value <= 221) {
            return (80.0 * (value / 221.0));
        } else if (value <= 226) {
            return (90.0 * (value / 226.0));
        } else if (value <= 230) {
            return (100.0 * (value / 230.0));
        } else {
            Log.d(this.getClass().getSimpleName(), "Invalid value for temperature. Couldn't convert to Celsius");
            return -1.0D;
        }
    }

    public void switchToLevel(int index, SwitchCallback callback) {
    }


    protected void notifyReadCallbacks(boolean result) {
        for (SwitchCallback c : this.readCallbacks) {
            c.onResult(result);
        }
    }

    /**
     * Reads mode and color from bytes 1 and 2 and the lamp type from the high nibble of byte 1, so
     * that one byte carries both. The array needs at least three bytes. An unknown nibble leaves
     * lampType null.
     */
    protected void parseConfig(byte config[]) {
        this.lampMode = ByteUtils.unsignedValue(config[1]);
        this.lampColor = ByteUtils.unsignedValue(config[2]);
        this.lampType = LampType.fromRaw(ByteUtils.highNibble(config[1]));
    }

    /**
     * Read callbacks are deduplicated and kept after firing, so they hear every config read until
     * removed.
     */
    public void addReadCallback(SwitchCallback callback) {
        if (!this.readCallbacks.contains(callback)) {
            this.readCallbacks.add(callback);
        }
    }
    protected void notifyStatusCallbacks(boolean result) {
        for (SwitchCallback c : this.statusCallbacks) {
            c.onResult(result);
        }
    }

    public void addConfigCallback(SwitchCallback callback) {
        if (!this.waitingForConfig.contains(callback)) {
            this.waitingForConfig.add(callback);
        }
    }

    public void onStatusUpdated(boolean result) {
    }

    /**
     * Unlike addConfigCallback, this does not check for duplicates. A callback added twice fires
     * twice on the next notification.
     */
    public void addStatusCallback(SwitchCallback callback) {
        this.waitingForStatus.add(callback);
    }

    /**
     * Two lamps are equal when their devices share a Bluetooth address. hashCode uses the same
     * address, so the two stay consistent for hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof BleLamp)) {
            return false;
        }
        BleLamp that = (BleLamp) o;
        if (this.device != null) {
            return this.device.getAddress().equals(that.getDevice().getAddress());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.device != null ? this.device.getAddress().hashCode() : 0;
    }

    /**
     * Writes a single 'g' to the config characteristic. When that write succeeds, gattCallback
     * reads the characteristic back, and the read delivers the config and fires pendingOp once. A
     * null callback leaves any earlier pendingOp in place.
     */
    public void requestConfig(SwitchCallback callback) {
        if (callback != null) {
            this.pendingOp = callback;
        }
        byte[] cmd = new byte[1];
        cmd[0] = (byte) 'g';
        configCharacteristic.setValue(cmd);
        gatt.writeCharacteristic(configCharacteristic);
    }

    public void resetConfig(SwitchCallback callback) {
    }

    /**
     * Sends an empty write to the command characteristic. pendingWrite fires when gattCallback
     * sees a successful write on WRITE_UUID.
     */
    public void sendStatusRequest(SwitchCallback callback) {
        this.pendingWrite = callback;
        commandCharacteristic.setValue(new byte[]{});
        gatt.writeCharacteristic(commandCharacteristic);
    }

    public void sendClearCommand(SwitchCallback callback) {
        sendCommand(0, null, callback);
    }

    public void removeReadCallback(SwitchCallback callback) {
        this.readCallbacks.remove(callback);
    }

    public void connectToLamp() {
        BleScanner.getInstance().stopScanning();
        this.connect(this.gattCallback);
    }

    /**
     * The gatt is closed and dropped later on the main looper, but servicesReady is cleared at
     * once. A later connect therefore either rediscovers on the old gatt or, once the post has
     * run, opens a fresh one.
     */
    public void disconnect() {
        new Handler(Nortebex.getAppContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            }
        });
        servicesReady = false;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public int getSignalLevel() {
        return this.signalLevel;
    }

    /**
     * With no gatt this connects instead. onConnectionStateChange then calls back here because
     * servicesReady is still false, and that second pass starts the real discovery. servicesReady
     * turns true only on a valid status notification, not on discovery.
     */
    public void discoverServices() {
        this.servicesReady = false;
        Log.d("NortebexLampBLE", "Discovering Services");
        if (this.gatt == null) {
            new Handler(Nortebex.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(Nortebex.getAppContext(), false, gattCallback);
                }
            });
        } else {
            new Handler(Nortebex.getAppContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    gatt.discoverServices();
                }
            });
        }
    }

    public boolean isServicesReady() {
        return this.servicesReady;
    }

    public void requestConfigRead() {
        this.requestConfig(null);
    }

    public void readRssi() {
        this.gatt.readRemoteRssi();
    }

    /**
     * The status handler also resends this whenever a notification fails isStatusMessage.
     */
    public void sendEmptyCommand() {
        commandCharacteristic.setValue(new byte[]{});
        gatt.writeCharacteristic(commandCharacteristic);
    }
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {

            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    // A clean disconnect with no attempt pending is a normal drop and is reported
                    // to the scanner. During an attempt it cancels the timeout and shows the
                    // dialog instead, without telling the scanner.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (!BleLamp.this.awaitingResponse) {
                            Log.e("NortebexLampBLE", "STATE_DISCONNECTED");
                            BleLamp.this.gattConnected = false;
                            BleLamp.this.disconnect();
                            BleScanner.getInstance().onLampDisconnected(BleLamp.this);
                            break;
                        } else {
                            BleLamp.this.gattConnected = false;
                            BleLamp.this.disconnect();
                            Nortebex.getMainHandler().removeCallbacks(BleLamp.this.connectTimeout);
                            if (BleLamp.this.dialogShown) break;
                            this.showConnectProblemsDialog();
                        }
                        break;
                    } else {
                        // Any error status tears down the connection and reports it to the
                        // scanner. The dialog appears only for status 133, and only if it is not
                        // already showing.
                        BleLamp.this.gattConnected = false;
                        BleLamp.this.disconnect();
                        BleScanner.getInstance().onLampDisconnected(BleLamp.this);
                        Nortebex.getMainHandler().removeCallbacks(BleLamp.this.connectTimeout);
                        if (status != 133 || BleLamp.this.dialogShown) break;
                        this.showConnectProblemsDialog();
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("gattCallback", "STATE_CONNECTED");
                        BleLamp.this.gattConnected = true;
                        // The first connection still needs discovery. On a reconnect with services
                        // ready, the status waiters are released at once.
                        if (!BleLamp.this.isServicesReady()) {
                            BleLamp.this.discoverServices();
                            break;
                        }
                        BleLamp.this.notifyWaitingForStatus(true);
                        break;
                    }
                    // A connection reported with an error status closes the gatt and shows the
                    // dialog once. The connect timeout is not cancelled here.
                    if (BleLamp.this.dialogShown) break;
                    BleLamp.this.disconnect();
                    this.showConnectProblemsDialog();
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicRead", characteristic.toString());
            if (characteristic.getUuid().equals(BleLamp.CONFIG_UUID)) {
                byte[] value;
                Log.d("onCharacteristicRead", "Config characteristic update");
                // A config read also counts as the lamp answering, so it ends the connect timeout
                // just as a status notification does.
                if (BleLamp.this.awaitingResponse) {
                    Nortebex.getMainHandler().removeCallbacks(BleLamp.this.connectTimeout);
                    BleLamp.this.awaitingResponse = false;
                }
                // A zero in byte 1 is treated as an invalid reply, and the config is requested
                // again. This repeats the write-then-read cycle until a nonzero value arrives, and
                // the callbacks wait in the meantime.
                if ((value = characteristic.getValue())[1] == 0) {
                    Log.d("NortebexLampBLE", "RECEIVED INVALID MSG, HARDWARE_ID = 0! Let's try reading again...");
                    BleLamp.this.requestConfigRead();
                    return;
                }
                BleLamp.this.onConfigReceived(value);
                BleLamp.this.notifyReadCallbacks(true);
                // pendingOp is cleared after firing, so each requestConfig callback fires at most
                // once.
                if (BleLamp.this.pendingOp != null) {
                    BleLamp.this.pendingOp.onResult(true);
                    BleLamp.this.pendingOp = null;
                }
                BleLamp.this.onStatusUpdated(true);
            } else if (characteristic.getUuid().equals(BleLamp.STATUS_UUID)) {
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("onCharacteristicWrite", "SUCCESS");
                // A successful config write is the first half of requestConfig; reading the
                // characteristic back fetches the reply. A failed write only logs, so neither the
                // read-back nor pendingWrite happens.
                if (characteristic.getUuid().equals(BleLamp.CONFIG_UUID)) {
                    BleLamp.this.gatt.readCharacteristic(characteristic);
                } else if (BleLamp.this.pendingWrite != null && characteristic.getUuid().equals(BleLamp.WRITE_UUID)) {
                    BleLamp.this.pendingWrite.onResult(true);
                    BleLamp.this.pendingWrite = null;
                }
            } else {
                Log.d("onCharacteristicWrite", "ERROR");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            Log.d("onCharacteristicChanged", characteristic.toString());
            if (characteristic.getUuid().equals(BleLamp.STATUS_UUID)) {
                if (BleLamp.this.awaitingResponse) {
                    Nortebex.getMainHandler().removeCallbacks(BleLamp.this.connectTimeout);
                    BleLamp.this.awaitingResponse = false;
                }
                byte[] data = characteristic.getValue();
                byte statusByte = data[0];
                // A valid status fills in mode, color and type, and this is the point where the
                // lamp counts as ready. One-shot waiters are released and cleared, while status
                // callbacks are notified and kept.
                if (BleLamp.this.isStatusMessage(statusByte)) {
                    BleLamp.this.parseConfig(data);
                    BleLamp.this.servicesReady = true;
                    BleLamp.this.notifyWaitingForConfig(true);
                    BleLamp.this.notifyWaitingForStatus(true);
                    BleLamp.this.notifyStatusCallbacks(true);
                } else {
                    BleLamp.this.sendEmptyCommand();
                    Log.d("NortebexLampBLE", "Not a valid status message. Requesting again.");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            Log.i("onServicesDiscovered", BleLamp.this.gatt.getServices().toString() + ", status: " + status);
            // Looks up the service by the scanner's UUID. Command and status both get local
            // notification routing, but only the status descriptor is written, so only status
            // updates are switched on at the lamp.
            BluetoothGattService service = BleLamp.this.gatt.getService(BleScanner.serviceUuid);
            if (service != null) {
                BleLamp.this.commandCharacteristic = service.getCharacteristic(WRITE_UUID);
                BleLamp.this.statusCharacteristic = service.getCharacteristic(STATUS_UUID);
                BleLamp.this.configCharacteristic = service.getCharacteristic(CONFIG_UUID);
                BleLamp.this.gatt.setCharacteristicNotification(BleLamp.this.commandCharacteristic, true);
                BleLamp.this.gatt.setCharacteristicNotification(BleLamp.this.statusCharacteristic, true);
                BluetoothGattDescriptor descriptor = BleLamp.this.statusCharacteristic.getDescriptor(DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BleLamp.this.gatt.writeDescriptor(descriptor);
            } else {
                // Without the service the characteristics stay unset, and any armed timeout is
                // left to end the attempt.
                Log.d("NortebexLampBLE", "Lamp doesn't offer Nortebex service. Aborting.");
            }
        }


        // dialogShown is set before posting, so failures that arrive before the dialog appears do
        // not queue more dialogs. Pressing OK clears the flag and reports a null lamp to the
        // scanner.
        private void showConnectProblemsDialog() {
            Log.d("NortebexLampBLE", "Show connect problems dialog.");
            BleLamp.this.dialogShown = true;
            new Handler(Nortebex.getAppContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(Nortebex.getCurrentActivity()).create();
                    dialog.setTitle("Can't connect");
                    dialog.setMessage("Can't connect to lamp. Make sure it is in visible mode. Please read the info instructions.");
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleLamp.this.dialogShown = false;
                            BleScanner.getInstance().onLampDisconnected(null);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            // A failed read leaves the last signal level unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleLamp.this.updateSignalLevel(rssi);
            }
        }

    };

}
