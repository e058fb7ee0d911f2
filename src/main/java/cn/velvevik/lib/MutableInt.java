package cn.velvevik.lib;

/**
 * A mutable int value.
 */
public class MutableInt extends java.lang.Number {
	/**
	 * Narrowing getters truncate: 300 gives byteValue 44, and 70000 gives shortValue 4464.
	 */
	private int value = 0;

	/**
	 * Constructs a new MutableInt with the default value of zero.
	 */
	public MutableInt() {
		this(0);
	}

	/**
	 * Constructs a new MutableInt with the specified value.
	 * 
	 * @param value
	 *            a value.
	 */
	public MutableInt(int value) {
		this.value = value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the value to be stored in the object.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Returns the value of this MutableInt as a byte.
	 */
	public byte byteValue() {
		return (byte) value;
	}

	/**
	 * Returns the value of this MutableInt as a double.
	 */
	public double doubleValue() {
		return (double) value;
	}

	/**
	 * Returns the value of this MutableInt as a float.
	 */
	public float floatValue() {
		return (float) value;
	}

	/**
	 * Returns the value of this MutableInt as an int.
	 */
	public int intValue() {
		return value;
	}

	/**
	 * Returns the value of this MutableInt as a long.
	 */
	public long longValue() {
		return (long) value;
	}

	/**
	 * Returns the value of this MutableInt as a short.
	 */
	public short shortValue() {
		return (short) value;
	}

}
