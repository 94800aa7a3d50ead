package Snmp2;

/**
 * A Counter64 value: unsigned, 64 bits.
 */
public class SnmpCounter64 extends SnmpInt {

	/**
	 * @param value the value, unsigned.
	 */
	public SnmpCounter64(long value) {
		super(value);
		type = ASNTypes.COUNTER64;
	}
}
