package Snmp2;

/**
 * A TimeTicks value: hundredths of a second, unsigned, 32 bits.
 */
public class SnmpTimeticks extends SnmpInt {

	/**
	 * @param value the value, unsigned.
	 */
	public SnmpTimeticks(long value) {
		super(value);
		type = ASNTypes.TIMETICKS;
	}
}
