/*
 * Models one BLE lamp type whose config frame carries a mode, a colour and a step mode.
 * onConfigReceived turns the step mode into a list of DimLevels and from those builds the
 * selectable entries, whose values are Level ordinals. switchToLevel indexes into those entries.
 * parseConfig reads the live values, maps the reported flash mode or brightness current onto a
 * Level, and passes its ordinal to selectLevel. DimLevel picks its label and current tables from
 * lampColor, so they follow the colour of the last received config. sendLevels and resetConfig
 * write a 16-byte frame to the config characteristic.
 */
package de.nortebex.app.ble2;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import de.nortebex.app.ble.ByteUtils;
import de.nortebex.app.ble.ModeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PikoLight extends BleLamp {
	/**
	 * Defaults to three steps until a config arrives; setStep changes it in place, and sendLevels
	 * writes its two bytes out.
	 */
	protected ModeConfig stepMode = new ModeConfig(ModeConfig.Step.Step3);
	/**
	 * Rebuilt by every onConfigReceived from the step mode, then used only to derive entries.
	 */
	private List<DimLevel> dimLevels = new ArrayList<>();

	public PikoLight(BluetoothDevice btDevice) {
		super(btDevice);
		lampType = Lamp.LampType.Piko;
	}

	public void setStep(ModeConfig.Step step) {
		stepMode.setStep(step);
	}

	/**
	 * Byte 1 is the mode and byte 2 the colour, which also picks DimLevel's tables; bytes 6 and 8
	 * form the step mode, and the step fixes which Levels are offered, e.g. Step3 gives L1, L4,
	 * L6.
	 */
	@Override
	protected void onConfigReceived(byte[] bytes) {
		lampMode = ByteUtils.unsignedValue(bytes[1]);
		lampColor = ByteUtils.unsignedValue(bytes[2]);

		// steps
		flashMode = FlashMode.fromBitsChecked(bytes[8], false);
		stepMode = new ModeConfig(bytes[6], flashMode);

		dimLevels.clear();
		// A step without a case here leaves dimLevels, and so entries, empty.
		switch(stepMode.getStep()) {
			case Step2:
				dimLevels.add(new DimLevel(Level.L2));
				dimLevels.add(new DimLevel(Level.L6));
				break;
			case Step2BikeFlash:
				dimLevels.add(new DimLevel(Level.FLASH));
				dimLevels.add(new DimLevel(Level.L4));
				dimLevels.add(new DimLevel(Level.L6));
				break;
			case Step3:
				dimLevels.add(new DimLevel(Level.L1));
				dimLevels.add(new DimLevel(Level.L4));
				dimLevels.add(new DimLevel(Level.L6));
				break;
			case Step3Eco:
				dimLevels.add(new DimLevel(Level.L1));
				dimLevels.add(new DimLevel(Level.L3));
				dimLevels.add(new DimLevel(Level.L5));
				break;
			case Step4:
				dimLevels.add(new DimLevel(Level.L1));
				dimLevels.add(new DimLevel(Level.L3));
				dimLevels.add(new DimLevel(Level.L5));
				dimLevels.add(new DimLevel(Level.L6));
				break;
		}

		// Each entry's value is the Level ordinal, which switchToLevel and selectLevel read
		// back.
		entries.clear();
		for (DimLevel dimLevel : dimLevels) {
			if (dimLevel.isOff())
				continue;
			// The label comes from the colour table, e.g. L4 with colour 0 gives "5W" with value
			// 3.
			LabelValue cmd = dimLevel.toCommand();
			entries.add(cmd);
		}
	}

	/**
	 * Rebuilds a DimLevel from the entry's ordinal. L6 sends the lamp's raw scale byte instead of
	 * its table current, and FLASH adds BikeFlash, e.g. an L1 entry with colour 0 sends current 3
	 * with no flash mode.
	 */
	@Override
	public void switchToLevel(int indx, SwitchCallback cb) {
		DimLevel dim = new DimLevel(entries.get(indx).getValue());
		int current = dim.isMax() ? this.scale : dim.getCurrent();
		Lamp.FlashMode spm = dim.getSpecialMode();
		sendCommand(current, spm, cb);
	}

	/**
	 * Reads raw bytes 7 to 12 after the base parse, then derives the selected entry from them.
	 */
	@Override
	protected void parseConfig(byte[] configBytes) {
		super.parseConfig(configBytes);

		// Voltage
		final int vraw = ByteUtils.unsignedValue(configBytes[7]);
		// Raw 165 maps to 10.0, so each raw unit is about 0.06.
		this.voltage = vraw / 165.0 * 10.0;

		// Capacity setting
		final int craw = ByteUtils.unsignedValue(configBytes[8]);
		// Overwritten further down by the brightness value.
		this.charge = craw / 90.0;

		// Temperature
		final int traw = ByteUtils.unsignedValue(configBytes[9]);
		this.temperature = toCelsius(traw);

		// Flash mode
		flashMode = FlashMode.fromBitsChecked(configBytes[10], false);

		// Max current
		final int mcraw = ByteUtils.unsignedValue(configBytes[11]);
		// scale keeps the raw byte, which matchCurrent compares against and switchToLevel sends
		// for L6, while maxCharge holds the /90 value.
		scale = mcraw;
		maxCharge = mcraw / 90.0;

		// Brightness
		final int brightness = ByteUtils.unsignedValue(configBytes[12]);
		this.brightness = brightness / 90.0;

		this.charge = this.brightness;

		// selected level from the flash mode or the brightness current
		final int lvlIndex;
		// BikeFlash maps to FLASH (ordinal 6); any other non-None flash mode maps to Off, which
		// selectLevel turns into no selection.
		if (flashMode != FlashMode.None) {
			lvlIndex = new DimLevel(flashMode).getIndex();
		}
		else {
			DimLevel dc = new DimLevel();
			dc.matchCurrent(brightness);
			// An unmatched current returns before selectLevel, so the previous selection stands
			// and no listener is notified.
			if (dc.getLevel() == Level.Undefined) return;
			lvlIndex = dc.getIndex();
		}
		selectLevel(lvlIndex);
	}

	/**
	 * targetLevel is a Level ordinal, not an entry position; Off or an ordinal with no entry gives
	 * -1, e.g. ordinal 3 (L4) against Step3 entries L1, L4, L6 selects position 1.
	 */
	public void selectLevel(int targetLevel) {
		int offLevel = new DimLevel(Level.Off).getIndex();
		selected = -1;
		if (targetLevel != offLevel) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).getValue() == targetLevel) {
					selected = i;
					break;
				}
			}
		}

		// Listeners are told only about changes. reportedIndex keeps the last reported position, or
		// -1.
		if (selected != reportedIndex) {
			notifyListeners(true);
		}
		reportedIndex = selected;
	}

	/**
	 * Any lampColor other than 0 or 1 yields an empty name.
	 */
	@Override
	public String getDisplayName() {
		switch(lampColor) {
			case 0:
				return "15W - 1500 Lumens";
			case 1:
				return "20W - 1800 Lumens";
			default:
				return "";
		}
	}

	/**
	 * Uses a default ModeConfig's step bytes rather than stepMode, and calls cb with true directly
	 * after writeCharacteristic, whatever that returns.
	 */
	@Override
	public void resetConfig(SwitchCallback cb) {
		byte[] command = new byte[16];
		command[0] = (byte) 0x73;
		command[1] = ByteUtils.intToByte(lampMode);
		command[2] = ByteUtils.intToByte(lampColor);

		ModeConfig modeSteps = new ModeConfig();
		command[6] = modeSteps.toBytes()[0];
		command[7] = (byte) 0x3a;
		command[8] = modeSteps.toBytes()[1];
		configCharacteristic.setValue(command);
		gatt.writeCharacteristic(configCharacteristic);
		cb.onResult(true);
	}

	/**
	 * Unlike resetConfig, cb is kept in pendingOp instead of being called here.
	 */
	public void sendLevels(SwitchCallback cb) {
		pendingOp = cb;
		byte[] command = new byte[16];
		command[0] = (byte) 0x73;
		command[1] = ByteUtils.intToByte(lampMode);
		command[2] = ByteUtils.intToByte(lampColor);
		command[6] = stepMode.toBytes()[0];
		command[7] = (byte) 0x3a;
		command[8] = stepMode.toBytes()[1];
		configCharacteristic.setValue(command);
		gatt.writeCharacteristic(configCharacteristic);
	}

	public ModeConfig.Step getStep() {
		return stepMode.getStep();
	}

	public ModeConfig getMode() {
		return stepMode;
	}

	/**
	 * Ordinals are stored in entries and index DimLevel's eight-slot tables: L1 to L6 read slots 0
	 * to 5, FLASH slot 6 and Off slot 7.
	 */
	public enum Level {
		L1,
		L2,
		L3,
		L4,
		L5,
		L6,
		FLASH,

		Off,
		Undefined,
	}

	/**
	 * Being an inner class, its tables follow the enclosing lamp's lampColor at the moment
	 * loadTables runs.
	 */
	public class DimLevel {
		private List<String> labels;
		private List<Integer> currents;
		private Level level;

		public DimLevel() {
			loadTables();
			level = Level.Off;
		}

		public DimLevel(int level) {
			loadTables();
			// Takes a Level ordinal such as an entry value; an out-of-range value throws
			// ArrayIndexOutOfBoundsException.
			this.level = Level.values()[level];
		}

		public DimLevel(Lamp.FlashMode flashMode) {
			loadTables();
			level = Level.Off;

			// Only BikeFlash maps to FLASH; every other mode stays Off.
			switch (flashMode) {
				case BikeFlash:
					level = Level.FLASH;
			}
		}

		public DimLevel(Level level) {
			loadTables();
			this.level = level;
		}

		private void loadTables() {
			// Colour 0 uses the first tables, and every other colour value uses the second.
			if (lampColor == 0) {
				labels = Arrays.asList("0.3W", "1.2W", "2.5W", "5W", "7W", "15W", "RVLR", "Off");
				// lumens per level (unused)
				Arrays.asList(40, 150, 300, 550, 750, 1500, 750, 0);
				currents = Arrays.asList(
					3,
					16,
					33,
					69,
					90,
					172,
					90,
					0
				);
			}
			else {
				labels = Arrays.asList("0.3W", "1.5W", "3W", "6W", "9W", "20W", "RVLR", "Off");
				// lumens per level (unused)
				Arrays.asList(40, 170, 350, 650, 950, 1800, 750, 0);
				currents = Arrays.asList(
					3,
					22,
					45,
					91,
					122,
					245,
					91,
					0
				);
			}
		}

		public int getCurrent() {
			// Raw units, the same scale as the brightness byte that parseConfig passes to
			// matchCurrent.
			return currents.get(level.ordinal());
		}

		/**
		 * Picks the nearest table current within 3 raw units, e.g. 70 with colour 0 gives L4 (69,
		 * distance 1), while 120 is 30 from 90 and ends Undefined.
		 */
		public void matchCurrent(int current) {
			loadTables();

			// A current equal to the lamp's raw max byte counts as L6 even if it differs from the
			// table's L6 current.
			if (current == scale) {
				level = Level.L6;
				return;
			}

			int matchDistance = Integer.MAX_VALUE;
			int matchIndex = -1;
			int matchCurrent = current;
			for (int i = 0; i < currents.size(); i++) {
				int value = currents.get(i);
				int d = Math.abs(value - current);
				// Strict less-than keeps the first of equal distances, so with colour 0 a current
				// near 90 resolves to L5 rather than FLASH.
				if (d < matchDistance) {
					matchIndex = i;
					matchCurrent = value;
					matchDistance = d;
				}
			}

			if (matchDistance > 3) {
				Log.d(DimLevel.class.getSimpleName(), "Couldn't match current " + current + " to dim level.");
				level = Level.Undefined;
			}
			else {
				Log.d(DimLevel.class.getSimpleName(), "Matched current " + current + " to " + matchCurrent);
				level = Level.values()[matchIndex];
			}
		}

		public Level getLevel() {
			return level;
		}

		public int getIndex() {
			return level.ordinal();
		}

		public Lamp.FlashMode getSpecialMode() {
			Lamp.FlashMode result;
			switch (level) {
				case FLASH:
					result = Lamp.FlashMode.BikeFlash;
					break;
				default:
					result = Lamp.FlashMode.None;
			}
			return result;
		}

		public boolean isMax() {
			return level == Level.L6;
		}

		public boolean isOff() {
			return level == Level.Off;
		}

		public LabelValue toCommand() {
			return new LabelValue(this.toString(), level.ordinal());
		}

		@Override
		public String toString() {
			return labels.get(level.ordinal());
		}
	}
}
