package Snmp2;

/**
 * An OCTET STRING value.
 */
public class SnmpString extends SnmpVar {

	byte[] value;

	/**
	 * @param value the octets of the string.
	 */
	public SnmpString(byte[] value) {
		this.value = value;
	}

	byte[] encode() {
		return ASNTypes.encode(ASNTypes.OCTETSTRING, value);
	}

	/**
	 * The octets as text.
	 */
	public String toString() {
		return new String(value);
	}
}
