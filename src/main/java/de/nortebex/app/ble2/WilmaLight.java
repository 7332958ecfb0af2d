/*
 * Models a lamp with four brightness slots, a brightness-mode level, a sequence delay and three
 * battery warning bytes, all carried in one 16-byte config frame. onConfigReceived decodes the
 * frame into BrightnessLevels and a deduplicated entry list whose values are table indices.
 * switchToLevel turns an entry back into a current, expressed as a share of 250 of a per-type full
 * scale. parseConfig maps the reported flash mode or current back onto a table index for
 * selectLevel. onStatusUpdated posts one LevelStepTask per entry, and the stepping flag, also set
 * by the step callbacks, stops further rounds until sendLevels clears it. BrightnessLevel tables
 * load only for the Wilma and Betty types.
 */
package de.nortebex.app.ble2;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import de.nortebex.app.Nortebex;
import de.nortebex.app.ble.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WilmaLight extends BleLamp {
	/**
	 * Holds four slots filled by onConfigReceived; sendLevels reads positions 0 to 3, so it needs
	 * a received config or a four-element list from setBrightnessLevels.
	 */
	private List<BrightnessLevel> brightnessLevels;
	private BrightnessLevel brightnessLevel;
	/**
	 * Null until a config is received or setWarnLevels runs, and sendLevels dereferences it.
	 */
	private WarnLevels warnLevels;

	public WilmaLight(BluetoothDevice btDevice) {
		super(btDevice);
		lampType = Lamp.LampType.Wilma;
		// Created after lampType is set, so loadTables sees the Wilma type.
		brightnessLevel = new BrightnessLevel();
		brightnessLevels = new ArrayList<>();
	}

	public void setWarnLevels(WarnLevels warnLevels) {
		this.warnLevels = warnLevels;
	}

	public void setBrightness(BrightnessLevel brightness) {
		this.brightnessLevel = brightness;
	}

	public void setBrightnessLevels(List<BrightnessLevel> brightnessLevels) {
		this.brightnessLevels = brightnessLevels;
	}

	/**
	 * Bytes 7 to 10 are slot indices, byte 11 the brightness-mode index, byte 12 the delay and
	 * bytes 13 to 15 the warning thresholds.
	 */
	@Override
	protected void onConfigReceived(byte[] bytes) {
		final BrightnessLevel brightnessLevel1 = new BrightnessLevel(ByteUtils.unsignedValue(bytes[7]));
		final BrightnessLevel brightnessLevel2 = new BrightnessLevel(ByteUtils.unsignedValue(bytes[8]));
		final BrightnessLevel brightnessLevel3 = new BrightnessLevel(ByteUtils.unsignedValue(bytes[9]));
		final BrightnessLevel brightnessLevel4 = new BrightnessLevel(ByteUtils.unsignedValue(bytes[10]));
		this.brightnessLevel = new BrightnessLevel(ByteUtils.unsignedValue(bytes[11]));
		this.delay = ByteUtils.unsignedValue(bytes[12]);
		this.warnLevels = new WarnLevels(ByteUtils.unsignedValue(bytes[13]), ByteUtils.unsignedValue(bytes[14]), ByteUtils.unsignedValue(bytes[15]));

		brightnessLevels.clear();
		brightnessLevels.add(brightnessLevel1);
		brightnessLevels.add(brightnessLevel2);
		brightnessLevels.add(brightnessLevel3);
		brightnessLevels.add(brightnessLevel4);

		entries.clear();
		for (BrightnessLevel level : brightnessLevels) {
			// Off slots are skipped and the contains check drops repeats, so entries can hold
			// fewer than four items, e.g. slots 3, 0, 3, 7 give two entries.
			if (level.getIndex() == 0) continue;
			LabelValue cmd = level.toCommand();
			if (!entries.contains(cmd)) {
				entries.add(cmd);
			}
		}
	}

	// Switches the lamp to the level of the given entry index
	@Override
	public void switchToLevel(int index, SwitchCallback cb) {
		// The current is sent as its share of 250 of the full scale, e.g. Wilma index 5 (1.152)
		// gives round(1.152 / 4 * 250) = 72.
		final BrightnessLevel lvl = new BrightnessLevel(entries.get(index).getValue());

		final double currentScale = lampType == LampType.Betty
		        ? 6.0
		        : lampType == LampType.Wilma
		        ? 4.0
		        : 0.0;

		final double levelCurrent = lvl.getCurrent();
		// For index 10 it sends maxCharge, which parseConfig derived from raw byte 11 with the
		// same scale, so raw 200 becomes 3.2 and is sent back as 200.
		final double selectedCurrent = (lvl.isMaxPower()) ? this.maxCharge : levelCurrent;
		final long targetCurrent = Math.round(selectedCurrent / currentScale * 250.0);
		// Indices 11 to 14 add a flash mode; their table current is 1.08.
		final Lamp.FlashMode sm = lvl.getSpecialMode();
		sendCommand((int) targetCurrent, sm, cb);
	}

	@Override
	protected void parseConfig(byte[] configBytes) {
		super.parseConfig(configBytes);	// parse basic stuff

		// Voltage
		final int Vraw = ByteUtils.unsignedValue(configBytes[7]);
		// For example, raw 100 gives 3.8.
		this.voltage = Vraw * 0.038;

		// Battery current setting
		final int Iraw = ByteUtils.unsignedValue(configBytes[8]);
		// Overwritten by the brightness value below.
		this.charge = Iraw / 250.0 * 40.0;

		// Temperature
		final int Traw = ByteUtils.unsignedValue(configBytes[9]);
		temperature = toCelsius(Traw);

		// Same per-type full scale as switchToLevel; raw 250 equals the full scale.
		final double currentScale = lampType == LampType.Betty ? 6.0 :  lampType == Lamp.LampType.Wilma ? 4.0 : 0.0;

		// Battery max current
		final int MCraw = ByteUtils.unsignedValue(configBytes[11]);
		scale = MCraw;
		// scale keeps the raw byte, while maxCharge is in the same units as the currents table.
		this.maxCharge = MCraw / 250.0 * currentScale;

		// Battery current setting for brightness mode
		final int BRraw = ByteUtils.unsignedValue(configBytes[12]);
		// For example, raw 72 on Wilma gives 1.152, the 7W current.
		this.brightness = BRraw / 250.0 * currentScale;

		this.charge = this.brightness;

		flashMode = Lamp.FlashMode.fromBits(configBytes[10]);
		final int index;
		// A flash mode maps to a special index (SOSSOS 11, BikeFlash 12, SOSAlpine 13, HyperFlash
		// 14, any other 0); otherwise the brightness current is matched to the nearest step within
		// 0.6, or 0.
		if (flashMode != FlashMode.None) {
			index = new BrightnessLevel(flashMode).getIndex();
		} else {
			BrightnessLevel bl = new BrightnessLevel(this.charge);
			index = bl.getIndex();
		}
		selectLevel(index);
	}

	/**
	 * targetLevel is a table index; 0 or an index with no entry leaves selected at -1, and
	 * listeners hear only of changes to the reported position.
	 */
	public void selectLevel(int targetLevel) {
		if (targetLevel == 0) {
			selected = -1;
		} else {
			selected = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).getValue() == targetLevel) {
					selected = i;
					break;
				}
			}
		}

		if (selected != reportedIndex) {
			notifyListeners(true);
		}
		reportedIndex = selected;
	}

	@Override
	public String getDisplayName() {
		// Any type other than Wilma, Betty included, gets the second name.
		if (lampType == Lamp.LampType.Wilma) {
			return "28W - 3200 Lumens";
		} else {
			return "45W - 5000 Lumens";
		}
	}

	@Override
	public void onStatusUpdated(boolean force) {
		// Posts one LevelStepTask per entry from 500 ms on, 10 ms apart, e.g. three entries run at
		// 500, 510 and 520 ms; setting stepping blocks further rounds unless forced.
		if (force || !stepping) {
			for (int i = 0; i < entries.size(); i++) {
				Handler handler = Nortebex.getMainHandler();
				Runnable swr = new LevelStepTask(this, i);
				handler.postDelayed(swr, 500 + i * 10);
			}
			stepping = true;
		}
	}

	/**
	 * Writes fixed default slots and warning bytes, then calls cb with true directly after
	 * writeCharacteristic, whatever that returns.
	 */
	@Override
	public void resetConfig(SwitchCallback cb) {
		byte command[] = new byte[16];

		command[0] = (byte) 0x73;
		command[1] = ByteUtils.intToByte(lampMode);
		command[2] = ByteUtils.intToByte(lampColor);

		BrightnessLevel br = new BrightnessLevel();
		// toPacket ignores this level's index, so the default slots are the same every time.
		byte[] packet = br.toPacket();

		command[7] = packet[0];	// Normal Mode 1
		command[8] = packet[1];	// Normal Mode 2
		command[9] = packet[2];	// Normal Mode 3
		command[10] = packet[3];	// Normal Mode 4

		command[11] = packet[4];	// Brightness Mode Level

		command[12] = (byte) 0;			// Sequence Delay

		// These three bytes equal the WarnLevels triple at index 1.
		command[13] = ByteUtils.intToByte(0xb5);	// Battery Warn2
		command[14] = ByteUtils.intToByte(0xac);	// Battery Warn1
		command[15] = ByteUtils.intToByte(0x96);	// Battery Warn0

		configCharacteristic.setValue(command);
		gatt.writeCharacteristic(configCharacteristic);

		cb.onResult(true);
	}

	/**
	 * Also set by OffCallback and OnCallback after a successful clear command; only sendLevels
	 * clears it.
	 */
	boolean stepping = false;

	/**
	 * Clears stepping so the next status update starts a new round; cb is kept in pendingOp, not
	 * called here.
	 */
	public void sendLevels(SwitchCallback cb) {
		pendingOp = cb;
		stepping = false;

		byte command[] = new byte[16];

		command[0] = (byte) 0x73;		// fixed header byte
		command[1] = ByteUtils.intToByte(lampMode);
		command[2] = ByteUtils.intToByte(lampColor);

		BrightnessLevel level1 = brightnessLevels.get(0);
		command[7] = level1.toByte();	// Normal Mode 1
		BrightnessLevel level2 = brightnessLevels.get(1);
		command[8] = level2.toByte();	// Normal Mode 2
		BrightnessLevel level3 = brightnessLevels.get(2);
		command[9] = level3.toByte();	// Normal Mode 3
		BrightnessLevel level4 = brightnessLevels.get(3);
		command[10] = level4.toByte();	// Normal Mode 4

		// Writes the brightness level's index, as toByte does for the slots.
		command[11] = ByteUtils.intToByte(brightnessLevel.getIndex());		// Brightness Mode Level

		command[12] = ByteUtils.intToByte(delay);	// Sequence Delay
		byte[] bytes = warnLevels.toBytes();
		command[13] = bytes[0];		// Battery Warn2
		command[14] = bytes[1];		// Battery Warn1
		command[15] = bytes[2];		// Battery Warn0

		configCharacteristic.setValue(command);
		gatt.writeCharacteristic(configCharacteristic);
	}

	public WarnLevels getWarnLevels() {
		return warnLevels;
	}

	public List<BrightnessLevel> getBrightnessLevels() {
		return brightnessLevels;
	}

	public BrightnessLevel getBrightness() {
		return brightnessLevel;
	}

	/**
	 * Codes double as BrightnessLevel indices 11 to 15 and line up with the labels table; the
	 * label argument is not kept.
	 */
	public enum SpecialMode {
		SOS(0x0B, "SOS"),
		FLASH(0x0C, "FLASH"),
		ALPINE(0x0D, "ALPINE"),
		HYPER(0x0E, "HYPER"),
		CENTER(0x0F, "CENTER");

		private final int code;

		SpecialMode(int code, String label) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Indexes the per-type tables: 0 is Off, 1 to 10 are power steps with 10 the maximum, and 11
	 * to 15 are special modes; labels and currents have 16 slots, lumens 11.
	 */
	public class BrightnessLevel {
		private List<String> labels;
		private List<Double> currents;
		private List<Integer> lumens;
		private int index;

		public BrightnessLevel() {
			loadTables();
			index = 0;
		}

		/**
		 * Matches only indices 0 to 10, within 0.6, else Off; e.g. on Wilma 1.0 is 0.152 from
		 * 1.152 giving index 5, while 5.0 is 1.064 from 3.936 and gives 0.
		 */
		public BrightnessLevel(double current) {
			loadTables();

			double matchDistance = Double.MAX_VALUE;
			int matchIndex = -1;
			double matchCurrent = current;
			// Only Off and the power steps (the indices with lumens) are matched, not the specials.
			for (int i = 0; i < lumens.size(); i++) {
				double value = currents.get(i);
				double d = Math.abs(value - current);
				if (d < matchDistance) {
					matchIndex = i;
					matchCurrent = value;
					matchDistance = d;
				}
			 }

			if (matchDistance > 0.6) {
				Log.d(BrightnessLevel.class.getSimpleName(), "Couldn't match current to dim level.");
				index = 0;
			} else {
				Log.d(BrightnessLevel.class.getSimpleName(), "Matched current " + current + " to " + matchCurrent);
				index = matchIndex;
			}
		}

		public BrightnessLevel(int index) {
			loadTables();
			this.index = index;
		}

		public BrightnessLevel(SpecialMode mode) {
			loadTables();
			index = mode.getCode();
		}

		/**
		 * Flash modes without a case, None included, give index 0.
		 */
		public BrightnessLevel(FlashMode flashMode) {
			loadTables();

			int result = 0;
			switch (flashMode) {
				case SOSSOS:
					result = SpecialMode.SOS.getCode();
					break;
				case SOSAlpine:
					result = SpecialMode.ALPINE.getCode();
					break;
				case HyperFlash:
					result = SpecialMode.HYPER.getCode();
					break;
				case BikeFlash:
					result = SpecialMode.FLASH.getCode();
					break;
			}
			index = result;
		}

		private void loadTables() {
			if (lampType == Lamp.LampType.Betty) {
				labels = Arrays.asList("Off",  "1W",  "2W",  "4W",  "8W",  "12W",  "16W",  "22W",  "28W",  "34W",  "45W",  "SOS",  "RVLR",  "ALPSOS",  "HYPER",  "CENTER");
				lumens = Arrays.asList(0, 160, 270, 520, 1050, 1550, 2050, 2650, 3200, 3900, 5000);
				currents = Arrays.asList(0.0, 0.12, 0.288, 0.576, 1.152, 1.728, 2.304, 3.072, 3.84, 4.608, 6.0, 1.08, 1.08, 1.08, 1.08, 0.0);
			} else if (lampType == Lamp.LampType.Wilma) {
				labels = Arrays.asList("Off",  "0.3W",  "1.5W",  "3W",  "5W",  "7W",  "10W",  "14W",  "19W",  "23W",  "28W",  "SOS",  "RVLR",  "ALPSOS",  "HYPER",  "CENTER");
				lumens = Arrays.asList(0, 45, 225, 450, 750, 1000, 1350, 1800, 2300, 2700, 3200);
				currents = Arrays.asList(0.0, 0.08, 0.192, 0.48, 0.768, 1.152, 1.536, 2.112, 2.688, 3.264, 3.936, 1.08, 1.08, 1.08, 1.08, 0.0);
			}
		}

		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * Returns the same five bytes whatever this level's index; resetConfig copies them into
		 * bytes 7 to 11.
		 */
		public byte[] toPacket() {
			byte[] result = new byte[5];
			result[0] = (byte) 0x07;
			result[1] = (byte) 0x0A;
			result[2] = (byte) 0x02;
			result[3] = (byte) 0x00;
			result[4] = ByteUtils.intToByte(SpecialMode.SOS.getCode());
			return result;
		}

		public double getCurrent() {
			// Same units as maxCharge and brightness after parseConfig's scaling.
			return currents.get(index);
		}

		public int getLumens() {
			// Valid only for indices 0 to 10, the length of lumens.
			return lumens.get(index);
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Index 15 only logs, and like every index outside 11 to 14 it returns None.
		 */
		public FlashMode getSpecialMode() {
			switch (index) {
				case 11: return FlashMode.SOSSOS;
				case 12: return FlashMode.BikeFlash;
				case 13: return FlashMode.SOSAlpine;
				case 14: return FlashMode.HyperFlash;
				case 15: {
					Log.d(BrightnessLevel.class.getSimpleName(), "Center LED not yet supported!");
					break;
				}
			}
			return FlashMode.None;
		}

		/**
		 * switchToLevel sends the lamp's maxCharge for this level.
		 */
		public boolean isMaxPower() {
			return index == 10;
		}

		public boolean isOff() {
			return index == 0;
		}

		public boolean isSpecial() {
			return index > 10;
		}

		/**
		 * One byte per index, as stored in config bytes 7 to 11.
		 */
		public byte toByte() {
			return ByteUtils.intToByte(index);
		}

		public LabelValue toCommand() {
			return new LabelValue(this.toString(), index);
		}

		@Override
		public String toString() {
			return labels.get(index);
		}
	}

	/**
	 * Its five values match the five positions in each threshold list; WarnLevels(int) indexes it,
	 * so an index outside 0 to 4 throws.
	 */
	enum WarnLevel {
		L0, L1, L2, L3, L4
	}

	/**
	 * One index picks a matching triple from the three threshold lists; toBytes writes them to
	 * config bytes 13 to 15.
	 */
	public class WarnLevels {
		private List<Integer> highWarn = Arrays.asList(0xBA, 0xB5, 0xAF, 0xA9, 0xA3);
		private List<Integer> midWarn = Arrays.asList(0xB1, 0xAC, 0xA5, 0x9F, 0x99);
		private List<Integer> lowWarn = Arrays.asList(0x98, 0x96, 0x92, 0x90, 0x8D);

		private int index;

		public WarnLevels(int index) {
			WarnLevel level = WarnLevel.values()[index];
			this.index = index;
		}

		WarnLevels(int highW, int midW, int lowW) {

			// Each received byte is matched to its nearest position; unless all three agree the
			// index falls back to 2, e.g. 0xB5, 0xAC, 0x96 all match position 1.
			int highMatch = matchThreshold(highW, highWarn);
			int midMatch = matchThreshold(midW, midWarn);
			int lowMatch = matchThreshold(lowW, lowWarn);
			if (highMatch != midMatch || midMatch != lowMatch) {
				Log.d(WarnLevels.class.getSimpleName(), "Couldn't match battery warn levels. Choosing L3 as default...");
				index = 2; // L2 as default
			} else {
				index = highMatch;
			}
		}

		/**
		 * Returns the first position with the least distance and stops early on an exact hit; an
		 * empty list returns -1.
		 */
		private int matchThreshold(int threshold, List<Integer> thresholdList) {
			int matchIndex = -1;
			int matchDistance = Integer.MAX_VALUE;
			for (int i = 0; i < thresholdList.size(); i++) {
				int d = Math.abs(thresholdList.get(i) - threshold);
				if (d < matchDistance){
					matchIndex = i;
					matchDistance = d;
					if (matchDistance == 0) {
						break;
					}
				}
			}
			return matchIndex;
		}

		public int getIndex() {
			return index;
		}

		public byte[] toBytes() {
			byte[] result = new byte[3];
			result[0] = ByteUtils.intToByte(highWarn.get(index));
			result[1] = ByteUtils.intToByte(midWarn.get(index));
			result[2] = ByteUtils.intToByte(lowWarn.get(index));
			return result;
		}
	}
}
