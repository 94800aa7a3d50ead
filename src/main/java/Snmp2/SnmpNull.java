package Snmp2;

/**
 * The NULL value, sent as the value of each variable of a get or getnext.
 */
public class SnmpNull extends SnmpVar {

	byte[] encode() {
		return ASNTypes.encode(ASNTypes.NULL, new byte[0]);
	}

	/**
	 * "NULL".
	 */
	public String toString() {
		return "NULL";
	}
}
