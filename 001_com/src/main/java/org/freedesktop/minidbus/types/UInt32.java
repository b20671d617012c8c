/*
 * Holds an unsigned 32-bit value in a long and exposes it through the Number conversions.
 */
package org.freedesktop.minidbus.types;

/**
 * An unsigned 32-bit D-Bus value, held in a long.
 */
public class UInt32 extends Number {
	private static final long serialVersionUID = 1L;
	public static final long MAX_VALUE = 4294967295L;
	private final long value;

	public UInt32(long value) {
		// Rejects anything outside 0..4294967295, so every instance holds a valid unsigned value.
		if (value < 0 || value > MAX_VALUE)
			throw new NumberFormatException(value + " is not between 0 and " + MAX_VALUE);
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	public int intValue() {
		// The cast wraps values above Integer.MAX_VALUE, so 4294967295 becomes -1.
		return (int) value;
	}

	public float floatValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return Long.toString(value);
	}
}
