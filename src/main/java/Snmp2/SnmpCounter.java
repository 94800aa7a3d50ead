package Snmp2;

/**
 * A Counter32 value: unsigned, 32 bits.
 */
public class SnmpCounter extends SnmpInt {

	/**
	 * @param value the value, unsigned.
	 */
	public SnmpCounter(long value) {
		super(value);
		type = ASNTypes.COUNTER;
	}
}
