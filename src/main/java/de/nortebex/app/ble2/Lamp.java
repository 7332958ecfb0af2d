/*
 * Base model for a lamp. It holds shared state such as mode, color, charge and scale, both
 * single-slot and list callbacks, and the enums for flash modes, LED colors and lamp types.
 * BleLamp fills these fields from device messages. FlashMode converts to and from the device's
 * flash byte, and its raw value doubles as a bit index.
 */
package de.nortebex.app.ble2;

import android.util.Log;

import de.nortebex.app.ble.ByteUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Lamp {

    protected String lampName = "";
    protected int lampMode = 0;
    protected int lampColor = 0;
    protected int selected = -1;
    protected int reportedIndex = -1;
    /**
     * Single-slot callbacks for the next status write and the next config read. A new request
     * overwrites the slot rather than queuing behind it.
     */
    protected SwitchCallback pendingWrite;
    protected SwitchCallback pendingOp;
    protected LampType lampType = LampType.Unknown;
    protected double voltage;
    protected double brightness;
    protected FlashMode flashMode = FlashMode.Select;
    protected double charge = 0;
    protected double maxCharge = 0;
    protected int scale = 0;
    protected double temperature = 0.0;
    protected int delay = 24;
    /**
     * readCallbacks and statusCallbacks stay registered across notifications until removed.
     * listeners are fired only through notifyListeners.
     */
    protected List<SwitchCallback> readCallbacks = new ArrayList<>();
    protected List<SwitchCallback> statusCallbacks = new ArrayList<>();
    protected List<LabelValue> entries = new ArrayList<>();
    protected List<SwitchCallback> listeners = new ArrayList();


    //----------------- INNER COMPONENT CLASSES --------------------//
    public enum FlashMode {
        /**
         * Each raw value is a bit position in the flash byte, not a packed number. Akt, bit 6, is
         * the flag that marks a flash mode as active.
         */
        SOSSOS(0b00000000, "SOSSOS"),
        SOSAlpine(0b00000001, "SOSAlpine"),
        SOSFlash(0b00000010, "SOSFlash"),
        BikeFlash(0b00000011, "BikeFlash"),
        Init(0b00000100, "Init"),
        HyperFlash(0b00000101, "HyperFlash"),
        Akt(6, ""),
        Select(0b00000111, "Select"),
        None(0b00001000, "None");

        private final int raw;
        private final String label;

        FlashMode(int raw, String label) {
            this.raw = raw;
            this.label = label;
        }

        public static FlashMode fromBits(byte bits) {
            return fromBitsChecked(bits, true);
        }

        /**
         * With onlyActive set, a byte without bit 6 decodes to None. Otherwise bits 0, 1, 2, 3 and
         * 5 are tested in that order and the first one set wins, so Init and Select are never
         * returned. Example: 0b01001000 has bits 3 and 6 set and gives BikeFlash.
         */
        public static FlashMode fromBitsChecked(byte bits, boolean onlyActive) {
            BitSet bitSet = ByteUtils.toBitSet(bits);
            if (onlyActive && !bitSet.get(Akt.getRaw())) {
                return FlashMode.None;
            }
            if (bitSet.get(FlashMode.SOSSOS.getRaw())) {
                return FlashMode.SOSSOS;
            }
            if (bitSet.get(FlashMode.SOSAlpine.getRaw())) {
                return FlashMode.SOSAlpine;
            }
            if (bitSet.get(FlashMode.SOSFlash.getRaw())) {
                return FlashMode.SOSFlash;
            }
            if (bitSet.get(FlashMode.BikeFlash.getRaw())) {
                return FlashMode.BikeFlash;
            }
            if (bitSet.get(FlashMode.HyperFlash.getRaw())) {
                return FlashMode.HyperFlash;
            }
            return FlashMode.None;
        }

        public int getRaw() {
            return raw;
        }

        /**
         * Works as the inverse of fromBits for the five flash modes, which get bit 6 plus their
         * own bit; BikeFlash, for example, gives bits 3 and 6. Init, Select and Akt set only their
         * own bit, and None yields an empty byte.
         */
        public byte toBits() {
            BitSet bitSet = new BitSet(8);
            if (this != None) {
                if (this == SOSSOS || this == SOSAlpine || this == SOSFlash || this == BikeFlash || this == HyperFlash) {
                    bitSet.set(Akt.getRaw());
                }
                bitSet.set(this.getRaw());
            }
            return ByteUtils.firstByteOf(bitSet);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum LedColor {
        Green(0b00, "Green"),
        Red(0b01, "Red"),
        Blue(0b10, "Blue"),
        GreenBlink(0b11, "GreenBlink"),
        RedBlink(0b100, "RedBlink"),
        BlueBlink(0b101, "BlueBlink");

        private final String label;

        LedColor(int raw, String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum LampType {
        Unknown(0, "Unknown"),
        Neo(1, ""),
        Piko(2, "Piko"),
        Wilma(3, "Wilma"),
        Betty(4, "Betty");

        private final int raw;
        private final String label;

        LampType(int raw, String label) {
            this.raw = raw;
            this.label = label;
        }

        /**
         * Logs and returns null when no constant matches, for example for a raw value of 5.
         */
        public static LampType fromRaw(int raw) {
            for (LampType t : LampType.values()) {
                if (t.getRaw() == raw) {
                    return t;
                }
            }
            Log.e("NortebexLamp", "Invalid raw value for enum.");
            return null;
        }

        public int getRaw() {
            return raw;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * This is an inner, non-static class, so each instance needs an enclosing Lamp.
     */
    public class LabelValue {
        private final String label;
        private final int value;

        public LabelValue(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }

    //------------------- MAIN FUNCTIONS -----------------//

    public int getPercent() {
        // Returns the rounded share of maxCharge. Example: a charge of 3.0 out of 4.0 gives 75. A
        // maxCharge of zero or less returns 0 instead of dividing.
        if (this.maxCharge > 0) {
            return (int) Math.round(this.charge / maxCharge * 100.0);
        }
        return 0;
    }

    public void setLampColor(int color) {
        lampColor = color;
    }

    public void setLampType(LampType type) {
        lampType = type;
    }

    public void addListener(SwitchCallback callback) {
        listeners.add(callback);
    }

    public void setLampName(String name) {
        lampName = name;
    }

    protected void notifyListeners(boolean success) {
        for (SwitchCallback c : listeners) {
            c.onResult(success);
        }
    }

    public int getSelected() {
        return selected;
    }

    public void removeListener(SwitchCallback cb) {
        listeners.remove(cb);
    }

    public List<LabelValue> getEntries() {
        return entries;
    }

    public String getDisplayName() {
        return "";
    }

    public String getLampName() {
        return lampName;
    }

    public LampType getLampType() {
        return lampType;
    }

    public int getLampColor() {
        return lampColor;
    }

    public double getTemperature() {
        return temperature;
    }
    public double getCharge() {
        return charge;
    }
    public double getVoltage() {
        return voltage;
    }
}
