package Snmp2;

/**
 * An IpAddress value: four octets, printed in dotted decimal.
 */
public class SnmpIpAddress extends SnmpString {

	/**
	 * @param value the octets of the address.
	 */
	public SnmpIpAddress(byte[] value) {
		super(value);
		type = ASNTypes.IPADDRESS;
	}

	/**
	 * The address in dotted decimal.
	 */
	public String toString() {
		return netbToString(value);
	}

	/**
	 * Bytes as unsigned numbers joined by dots, such as "127.0.0.1".
	 */
	public static String netbToString(byte[] b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			s.append(i == 0 ? "" : ".").append(ASNTypes.byteToInt(b[i]));
		return s.toString();
	}
}
