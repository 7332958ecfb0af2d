/*
 * Pins the app's encoding and matching rules with fixed numbers: mode and flash bytes decoded and
 * written back, currents and brightness values matched to levels, raw temperatures converted, plus
 * the settings store, list adapters and the brightness throttle. Most tests build lamp objects
 * directly through the piko and wilma helpers, which set colour, scale and type without any
 * connection. The signal and slider tests instead connect to a LampStandIn, whose answers are
 * posted to the main looper, so they advance time before they read a result.
 */
package de.nortebex.app.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import de.nortebex.app.AppTestBase;
import de.nortebex.app.Nortebex;
import de.nortebex.app.R;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble.ModeConfig;
import de.nortebex.app.ble2.Lamp.FlashMode;
import de.nortebex.app.ble2.Lamp.LampType;
import de.nortebex.app.expandable.ItemFlattener;
import de.nortebex.app.expandable.model.ExpandableData;
import de.nortebex.app.expandable.model.ExpandableGroup;
import de.nortebex.app.prefs.DeviceSettings;
import de.nortebex.app.prefs.SettingsStore;
import de.nortebex.app.ui.adjust.LevelsAdapter;
import de.nortebex.app.ui.home.HomeActivity;
import de.nortebex.stubs.LampStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: config and flash bits, level matching, store, adapters, throttle. */
public class RulesTest extends AppTestBase {

    /**
     * Builds a lamp from the adapter's device without connecting. Colour picks the current table,
     * and scale is set on the field directly; the DimLevel tests expect results for colour 0 with
     * scale 160 and for colour 1 with scale 245.
     */
    private static PikoLight piko(int colour, int scale) {
        PikoLight piko = new PikoLight(adapter().getRemoteDevice(PIKO));
        piko.setLampColor(colour);
        piko.scale = scale;
        return piko;
    }

    private static WilmaLight wilma(LampType type) {
        WilmaLight wilma = new WilmaLight(adapter().getRemoteDevice(WILMA));
        wilma.setLampType(type);
        return wilma;
    }

    /**
     * Anonymous ExpandableData whose isExpandable answers the open flag. ItemFlattener is expected
     * to turn it into an ExpandableGroup whose isExpanded follows that flag.
     */
    private static ExpandableData group(final boolean open, final String... items) {
        return new ExpandableData() {
            @Override
            public boolean isExpandable() {
                return open;
            }

            @Override
            public List<?> getItems() {
                return Arrays.asList(items);
            }
        };
    }

    @Test
    public void modeConfigReadsEachStepAndFlagsFromItsByte() {
        assertEquals(ModeConfig.Step.Step4, new ModeConfig((byte) 0x00, null).getStep());
        assertEquals(ModeConfig.Step.Step3, new ModeConfig((byte) 0x01, null).getStep());
        assertEquals(ModeConfig.Step.Step2, new ModeConfig((byte) 0x03, null).getStep());
        assertEquals(ModeConfig.Step.Step3Eco, new ModeConfig((byte) 0x41, null).getStep());
        // The same byte 0x02 gives Step4 with FlashMode.None and Step2BikeFlash with BikeFlash, so
        // the flash mode, not the byte alone, settles the step.
        assertEquals(ModeConfig.Step.Step4, new ModeConfig((byte) 0x02, FlashMode.None).getStep());
        assertEquals(ModeConfig.Step.Step2BikeFlash, new ModeConfig((byte) 0x02, FlashMode.BikeFlash).getStep());

        // 0x31 and 0x01 give opposite initDimm answers, and 0x31 also reports low voltage.
        ModeConfig fullStartLowVoltage = new ModeConfig((byte) 0x31, null);
        assertEquals(false, fullStartLowVoltage.getInitDimm());
        assertEquals(true, fullStartLowVoltage.getLowVoltage());
        assertEquals(true, new ModeConfig((byte) 0x01, null).getInitDimm());
    }

    @Test
    public void modeConfigWritesEveryStepBackToTheSameConfig() {
        // Every step is written with both flag patterns, initDimm and lowVoltage always opposite,
        // then read back through fromBitsChecked. A byte layout that mixes up the two flags or
        // loses the step fails here.
        for (ModeConfig.Step step : ModeConfig.Step.values()) {
            for (boolean flag : new boolean[] {false, true}) {
                ModeConfig config = new ModeConfig(step);
                config.setInitDimm(flag);
                config.setLowVoltage(!flag);
                byte[] bytes = config.toBytes();
                ModeConfig back = new ModeConfig(bytes[0], FlashMode.fromBitsChecked(bytes[1], false));
                assertEquals(step, back.getStep());
                assertEquals(flag, back.getInitDimm());
                assertEquals(!flag, back.getLowVoltage());
            }
        }
        // Byte 1 of the written pair carries the flash bits, and for Step2BikeFlash it is expected
        // to be 0x08.
        assertEquals(0x08, new ModeConfig(ModeConfig.Step.Step2BikeFlash).toBytes()[1]);
    }

    @Test
    public void flashModeBitsBothWays() {
        // None is left out of the loop; its bits are checked separately below as 0.
        for (FlashMode mode : new FlashMode[] {FlashMode.SOSSOS, FlashMode.SOSAlpine, FlashMode.SOSFlash, FlashMode.BikeFlash, FlashMode.HyperFlash}) {
            assertEquals(mode, FlashMode.fromBits(mode.toBits()));
        }
        assertEquals(0x41, FlashMode.SOSSOS.toBits());
        assertEquals(0, FlashMode.None.toBits());
        // 0x01 alone gives None through fromBits but SOSSOS through fromBitsChecked with false, so
        // the two readers disagree on this value.
        assertEquals(FlashMode.None, FlashMode.fromBits((byte) 0x01));
        assertEquals(FlashMode.SOSSOS, FlashMode.fromBitsChecked((byte) 0x01, false));
    }

    @Test
    public void pikoDimLevelMatchesCurrentsOfBothColourTables() {
        PikoLight.DimLevel level = piko(0, 160).new DimLevel();
        level.matchCurrent(160);
        assertEquals(PikoLight.Level.L6, level.getLevel());
        // 19 matches L2 but 20 gives Undefined, so a current between table entries is not rounded
        // to the nearest level; 90 then comes back as L5.
        level.matchCurrent(19);
        assertEquals(PikoLight.Level.L2, level.getLevel());
        level.matchCurrent(20);
        assertEquals(PikoLight.Level.Undefined, level.getLevel());
        level.matchCurrent(90);
        assertEquals(PikoLight.Level.L5, level.getLevel());

        // Colour 1 uses another table: 91 gives L4 and 120 gives L5, and the level's text is
        // expected to be 9W.
        PikoLight.DimLevel strong = piko(1, 245).new DimLevel();
        strong.matchCurrent(91);
        assertEquals(PikoLight.Level.L4, strong.getLevel());
        strong.matchCurrent(120);
        assertEquals(PikoLight.Level.L5, strong.getLevel());
        assertEquals("9W", strong.toString());
    }

    @Test
    public void wilmaBrightnessLevelMatchesWithinToleranceAndSpecials() {
        WilmaLight wilma = wilma(LampType.Wilma);
        // 1.10 gives index 5 and 4.5 gives index 10, while 4.6 falls outside and yields 0. Betty
        // reaches index 10 at 6.0, so the value table depends on the lamp type.
        assertEquals(5, wilma.new BrightnessLevel(1.10).getIndex());
        assertEquals(10, wilma.new BrightnessLevel(4.5).getIndex());
        assertEquals(0, wilma.new BrightnessLevel(4.6).getIndex());
        assertEquals(10, wilma(LampType.Betty).new BrightnessLevel(6.0).getIndex());
        // Special modes map both ways: FLASH reads back as BikeFlash, and SOSAlpine yields
        // ALPINE's code as its index.
        assertEquals(FlashMode.BikeFlash, wilma.new BrightnessLevel(WilmaLight.SpecialMode.FLASH).getSpecialMode());
        assertEquals(WilmaLight.SpecialMode.ALPINE.getCode(), wilma.new BrightnessLevel(FlashMode.SOSAlpine).getIndex());
    }

    @Test
    public void wilmaWarnLevelsMatchThreeThresholdsOrFallBackToTwo() {
        WilmaLight wilma = wilma(LampType.Wilma);
        // Three bytes matching one stored set exactly give its index: 0xBA, 0xB1, 0x98 gives 0,
        // and 0xA4, 0x99, 0x8D gives 4.
        assertEquals(0, wilma.new WarnLevels(0xBA, 0xB1, 0x98).getIndex());
        assertEquals(4, wilma.new WarnLevels(0xA4, 0x99, 0x8D).getIndex());
        // A mixed set that matches no stored triple completely still resolves, here to 2.
        assertEquals(2, wilma.new WarnLevels(0xBA, 0x99, 0x98).getIndex());
        // Writing index 3 back is expected to put 0xA9 in the first byte.
        assertEquals((byte) 0xA9, wilma.new WarnLevels(3).toBytes()[0]);
    }

    @Test
    public void temperatureConversionPerRange() {
        PikoLight piko = piko(0, 0);
        // The slope changes with the range. From 125 to 154 raw the result spans 20 to 40 degrees,
        // which is 29 steps for 20 degrees. From 154 to 230 it spans 40 to 100 degrees, which is
        // 76 steps for 60 degrees. 231 is past the last range and gives -1.
        assertEquals(20.0, piko.toCelsius(125), 1e-9);
        assertEquals(40.0, piko.toCelsius(154), 1e-9);
        assertEquals(100.0, piko.toCelsius(230), 1e-9);
        assertEquals(-1.0, piko.toCelsius(231), 1e-9);
    }

    @Test
    public void signalStrengthBinsFromTheLampsRssi() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        openHome();
        BleLamp connected = BleScanner.getInstance().getCurrentLamp();
        // Pairs of reported rssi and expected bin. 0 maps to 0, so the top bin is not open-ended.
        int[][] rssiToLevel = {{-90, 0}, {-85, 1}, {-80, 2}, {-75, 3}, {-70, 4}, {-60, 5}, {0, 0}};
        for (int[] pair : rssiToLevel) {
            // The lamp answers an rssi read with this field, whatever the connection measured. The
            // answer is posted to the main looper, hence the idle before the level is read.
            lamp.setReadings(200, 125, pair[0]);
            connected.readRssi();
            idle(100);
            assertEquals("rssi " + pair[0], pair[1], connected.getSignalLevel());
        }
    }

    @Test
    public void settingsStoreReturnsDefaultForValueOfAnotherType() {
        // A string stored under the key makes getInt return the given default rather than fail.
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        store.putString("A1_MODEL", "blue");
        assertEquals(7, store.getInt("A1_MODEL", 7));
    }

    @Test
    public void numberedNamesAdvancePerType() {
        DeviceSettings settings = Nortebex.getLampStore();
        // Each call hands out the next number for its type and raises that type's count. Two Piko
        // calls leave getNumPiko at 2, the Betty counter starts at 0 on its own, and Wilma stays
        // at 0.
        assertEquals(0, settings.nextPikoNumber());
        assertEquals(1, settings.nextPikoNumber());
        assertEquals(0, settings.nextBettyNumber());
        assertEquals(2, settings.getNumPiko());
        assertEquals(0, settings.getNumWilma());
    }

    @Test
    public void levelsAdapterSkipsOffLevelsUnlessAddedByHand() {
        WilmaLight wilma = wilma(LampType.Wilma);
        LevelsAdapter adapter = new LevelsAdapter(RuntimeEnvironment.getApplication(), null);
        // A BrightnessLevel built without arguments counts as off. Added with false it is dropped,
        // added with true it is kept, which together with level 5 makes 2.
        adapter.addLevel(wilma.new BrightnessLevel(), false);
        assertEquals(0, adapter.getCount());
        adapter.addLevel(wilma.new BrightnessLevel(5), false);
        adapter.addLevel(wilma.new BrightnessLevel(), true);
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void itemFlattenerListsItemsOfOpenGroupsOnly() {
        // The expected layout is open group, a1, a2, closed group; the closed group's b1 is left
        // out.
        List<Object> flat = ItemFlattener.flatten(Arrays.asList(group(true, "a1", "a2"), group(false, "b1")));
        assertEquals(4, flat.size());
        assertEquals(Arrays.asList("a1", "a2"), flat.subList(1, 3));
        assertTrue(((ExpandableGroup) flat.get(0)).isExpanded());
        assertEquals(false, ((ExpandableGroup) flat.get(3)).isExpanded());
    }

    @Test
    public void homeSliderSendsAtMostOneBrightnessPer150MsWithTheLatestValue() throws Exception {
        LampStandIn lamp = inRange(PIKO, LampType.Piko);
        HomeActivity home = openHome();
        SeekBar bar = home.findViewById(R.id.brightness);
        // The listener comes from Robolectric's shadow. setProgress alone reports fromUser as
        // false, so the listener is called by hand with true, as a drag would.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(20);
        listener.onProgressChanged(bar, 20, true);
        idle(100);
        bar.setProgress(50);
        listener.onProgressChanged(bar, 50, true);
        // At 100 ms two changes have come in, but nothing has been sent yet.
        assertEquals(0, lamp.getCurrent());
        idle(60);
        // By 160 ms one write has gone out with the latest value, 50. 86 is half of the 172
        // maximum this lamp reports for colour 0.
        assertEquals(86, lamp.getCurrent());

        bar.setProgress(100);
        listener.onProgressChanged(bar, 100, true);
        idle(100);
        // The change made at 160 ms is held: the current is still 86 after 100 ms more, then 172,
        // full scale, after 60 ms more.
        assertEquals(86, lamp.getCurrent());
        idle(60);
        assertEquals(172, lamp.getCurrent());
    }
}
