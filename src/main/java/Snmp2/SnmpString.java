package Snmp2;

/**
 * An OCTET STRING value, and the base of IpAddress, which differs in its tag.
 */
public class SnmpString extends SnmpVar {

	byte[] value;
	byte type = ASNTypes.OCTETSTRING;

	/**
	 * @param value the octets of the string.
	 */
	public SnmpString(byte[] value) {
		this.value = value;
	}

	byte[] encode() {
		return ASNTypes.encode(type, value);
	}

	/**
	 * The octets as text.
	 */
	public String toString() {
		return new String(value);
	}
}
