package Snmp2;

import java.math.BigInteger;

/**
 * An INTEGER value. The unsigned types (Counter32, Gauge32, TimeTicks, Counter64) extend it with
 * their own tag; their value is read as unsigned.
 */
public class SnmpInt extends SnmpVar {

	long value;
	byte type = ASNTypes.INTEGER;

	/**
	 * @param value the value of the INTEGER.
	 */
	public SnmpInt(long value) {
		this.value = value;
	}

	// A value of the given integer tag, in its class
	static SnmpInt make(byte type, long value) {
		switch (type) {
		case ASNTypes.COUNTER:
			return new SnmpCounter(value);
		case ASNTypes.GAUGE:
			return new SnmpGauge(value);
		case ASNTypes.TIMETICKS:
			return new SnmpTimeticks(value);
		case ASNTypes.COUNTER64:
			return new SnmpCounter64(value);
		}
		return new SnmpInt(value);
	}

	byte[] encode() {
		return ASNTypes.encodeInteger(type, type == ASNTypes.INTEGER ? BigInteger.valueOf(value) : new BigInteger(toString()));
	}

	/**
	 * The value in decimal.
	 */
	public String toString() {
		return type == ASNTypes.INTEGER ? Long.toString(value) : Long.toUnsignedString(value);
	}
}
