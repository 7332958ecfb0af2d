/*
 * Converts between ints, bytes and BitSets. toByteArray puts BitSet bit 0 in the low bit of the
 * last byte, so the first byte holds the highest bits.
 */
package de.nortebex.app.ble;

import java.util.BitSet;

public class ByteUtils {

	/**
	 * Keeps the low 8 bits: 300 (0x12C) becomes 0x2C, that is 44.
	 */
	public static byte intToByte(int value) {
		return (byte)(value & 0xFF);
	}
	
	/**
	 * Returns the byte holding the highest set bits: bits 0 and 9 give {0x02, 0x01}, so 0x02; an
	 * empty BitSet gives 0.
	 */
	public static byte firstByteOf(BitSet bs) {
		byte[] bytes = toByteArray(bs);
		if (bytes.length == 0) {
			return 0;
		} else {
			return bytes[0];
		}
	}
	
	public static int unsignedValue(byte value) {
		// Masks off sign extension: (byte) -1 gives 255.
		return (int)(value & 0xFF);
	}
	
	public static int highNibble(byte value) {
		// Masking before the shift drops sign bits: 0xA5 gives 10.
		return (int)((value & 0xF0) >> 4);
	}
	
	public static byte[] toByteArray(BitSet bits) {
	    // length() is the highest set bit plus one, so an empty BitSet yields an empty array.
	    byte[] bytes = new byte[(bits.length() + 7) / 8];
	    for (int i=0; i<bits.length(); i++) {
	        if (bits.get(i)) {
	            bytes[bytes.length-i/8-1] |= 1<<(i%8);
	        }
	    }
	    return bytes;
	}
	
	public static BitSet toBitSet(byte value) {
		int length = 8;
	    BitSet bits = new BitSet(length);
	    int index = length - 1;
	    for (int i = index; i >= 0; i--) {
	        // Reads the top bit and then shifts left, so index i receives bit i of the original
	        // byte.
	        bits.set(i, (value & 0x80) != 0);
	        value = (byte)(value << 1);
	    }
	    return bits;
	}
	
}
