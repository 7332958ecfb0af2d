/*
 * Holds a lamp's dimming setup as one Step plus two switches, and converts it to and from the
 * device's bit-packed form. The byte constructor splits a config byte into ConfigFlag values by
 * bit position, and applyFlags collapses them into a Step. toBytes runs the same mapping in
 * reverse and returns two bytes: the flag bits first, then a second byte that carries only the
 * bike-flash key bit.
 */
package de.nortebex.app.ble;

import android.util.Log;

import de.nortebex.app.ble2.Lamp;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class ModeConfig {



    private Step step;
    /**
     * initDimm is the inverse of the Init100Dimm bit: it is true when that bit is clear.
     */
    private Boolean initDimm = false;

    public enum Step {
        Step4(0), Step3(1), Step2(2), Step3Eco(3), Step2BikeFlash(4);

        Step(int raw) {
        }
    }

    private Boolean lowVoltage = false;

    public enum ConfigFlag {
        DIMM_S1(0), DIMM_S2(1), LowV(4), Init100Dimm(5), Eco(6), Key_1_0(7);

        private final int raw;

        ConfigFlag(int raw) {
            this.raw = raw;
        }

        /**
         * Scans the six constants in turn. A bit with no matching flag, such as 2 or 3, logs an
         * error and yields null.
         */
        public static ConfigFlag fromRaw(int raw) {
            for (ConfigFlag f : ConfigFlag.values()) {
                if (f.getRaw() == raw) {
                    return f;
                }
            }
            Log.e("ModeConfig", "Invalid raw value for ModePiko enum.");
            return null;
        }

        public int getRaw() {
            return raw;
        }
    }

    public ModeConfig() {
        step = Step.Step3;
        initDimm = false;
        lowVoltage = false;
    }

    /**
     * Only the low eight bits are visited, and each set bit adds one flag. Unmatched bits add
     * null, which the contains checks in applyFlags never match. flashMode decides whether a lone
     * DIMM_S2 bit means Step2BikeFlash.
     */
    public ModeConfig(byte config, Lamp.FlashMode flashMode) {
        BitSet bitSet = ByteUtils.toBitSet(config);
        List<ConfigFlag> flags = new ArrayList(bitSet.size());
        for (int bit = 0; bit < 8; bit++) {
            if (bitSet.get(bit)) {
                flags.add(ConfigFlag.fromRaw(bit));
            }
        }
        applyFlags(flags, flashMode);
    }

    public ModeConfig(Step s) {
        lowVoltage = false;
        initDimm = false;
        step = s;
    }


    /**
     * Step4 is the fallback when no dimming bit decides otherwise. Example: bits 0 and 6 give
     * Step3Eco. Bit 1 alone gives Step2BikeFlash only when flashMode is BikeFlash, and Step4
     * otherwise. Eco without DIMM_S1 is ignored.
     */
    private void applyFlags(List<ConfigFlag> flags, Lamp.FlashMode flashMode) {
        step = Step.Step4;
        if (flags.contains(ConfigFlag.DIMM_S1) && flags.contains(ConfigFlag.DIMM_S2)) {
            step = Step.Step2;
        } else if (flags.contains(ConfigFlag.DIMM_S1)) {
            step = Step.Step3;
            if (flags.contains(ConfigFlag.Eco))
                step = Step.Step3Eco;
        } else if (flags.contains(ConfigFlag.DIMM_S2) && (flashMode != null && flashMode == Lamp.FlashMode.BikeFlash)) {
            step = Step.Step2BikeFlash;
        }
        initDimm = !flags.contains(ConfigFlag.Init100Dimm);
        lowVoltage = flags.contains(ConfigFlag.LowV);
    }

    public Step getStep() {
        return step;
    }

    public void setStep(Step step) {
        this.step = step;
    }


    public void setLowVoltage(Boolean lowVoltage) {
        this.lowVoltage = lowVoltage;
    }

    public Boolean getLowVoltage() {
        return lowVoltage;
    }

    public void setInitDimm(Boolean initDimm) {
        this.initDimm = initDimm;
    }

    public Boolean getInitDimm() {
        return initDimm;
    }

    /**
     * Works as the inverse of applyFlags. Example: Step3Eco with initDimm true and lowVoltage
     * false sets bits 0 and 6 of the first byte and leaves the second empty. Step2BikeFlash sets
     * bit 1 and uses the BikeFlash raw value 3 as a bit index in the second byte.
     */
    public byte[] toBytes() {
        if (step == null) {
            Log.d("ModeConfig", "Config not set.");
            return new byte[]{0x0, 0x0};
        }
        BitSet bitset = new BitSet(8);
        BitSet bitsetKey = new BitSet(8);
        switch (step) {
            case Step2:
                bitset.set(ConfigFlag.DIMM_S1.getRaw());
                bitset.set(ConfigFlag.DIMM_S2.getRaw());
                break;
            case Step3:
                bitset.set(ConfigFlag.DIMM_S1.getRaw());
                break;
            case Step3Eco:
                bitset.set(ConfigFlag.DIMM_S1.getRaw());
                bitset.set(ConfigFlag.Eco.getRaw());
                break;
            case Step2BikeFlash:
                bitset.set(ConfigFlag.DIMM_S2.getRaw());
                bitsetKey.set(Lamp.FlashMode.BikeFlash.getRaw());
                break;
            case Step4:
                break;
            default:
                break;
        }
        // Init100Dimm is written as the negation of initDimm, matching how applyFlags decodes it.
        bitset.set(ConfigFlag.Init100Dimm.getRaw(), initDimm ^ true);
        bitset.set(ConfigFlag.LowV.getRaw(), lowVoltage);


        byte byte1 = ByteUtils.firstByteOf(bitset);
        byte byte2 = ByteUtils.firstByteOf(bitsetKey);
        return new byte[]{byte1, byte2};
    }

}
