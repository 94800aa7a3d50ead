package Snmp2;

/**
 * A Gauge32 value: unsigned, 32 bits.
 */
public class SnmpGauge extends SnmpInt {

	/**
	 * @param value the value, unsigned.
	 */
	public SnmpGauge(long value) {
		super(value);
		type = ASNTypes.GAUGE;
	}
}
