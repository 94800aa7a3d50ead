package Snmp2;

import java.math.BigInteger;

/**
 * The SYNTAX of a MIB leaf: one of the SMI types, which turns a string into a value.
 */
public class MibSyntax {

	// The BER tag of the type
	byte type;

	MibSyntax(byte type) {
		this.type = type;
	}

	/**
	 * The value of this syntax that a string gives: digits for the integer types, dotted decimal
	 * for an OID or an IpAddress, text for an OCTET STRING.
	 * @exception SnmpException when the string does not fit the syntax.
	 */
	public SnmpVar createVariable(String value) throws SnmpException {
		if (type == ASNTypes.OCTETSTRING)
			return new SnmpString(value.getBytes());
		if (type == ASNTypes.OBJID) {
			SnmpOID oid = new SnmpOID(value, null);
			if (oid.toValue() != null)
				return oid;
		}
		try {
			if (type == ASNTypes.IPADDRESS) {
				String[] parts = value.split("\\.", -1);
				byte[] octets = new byte[4];
				for (int i = 0; parts.length == 4 && i < 4; i++) {
					int n = Integer.parseInt(parts[i]);
					if (n >> 8 != 0)
						break;
					octets[i] = (byte) n;
					if (i == 3)
						return new SnmpIpAddress(octets);
				}
			}
			else if (type != ASNTypes.OBJID) {
				// INTEGER is 32 bits signed, Counter64 64 bits and the others 32 bits unsigned
				BigInteger v = new BigInteger(value);
				if (type == ASNTypes.INTEGER ? v.bitLength() <= 31 : v.signum() >= 0 && v.bitLength() <= (type == ASNTypes.COUNTER64 ? 64 : 32))
					return SnmpInt.make(type, v.longValue());
			}
		}
		catch (NumberFormatException e) {
		}
		throw new SnmpException("Value does not fit the syntax: " + value);
	}
}
