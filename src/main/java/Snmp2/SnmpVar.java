package Snmp2;

/**
 * The value of an SNMP variable. Each SMI type is a subclass that encodes itself and prints its
 * value with toString().
 */
public abstract class SnmpVar {

	// The BER element of this value
	abstract byte[] encode();

	// Reads the next value of a variable binding
	static SnmpVar decode(ASNTypes in) throws SnmpException {
		byte tag = in.peek();
		byte[] contents = in.read(tag);
		switch (tag) {
		case ASNTypes.INTEGER:
		case ASNTypes.COUNTER:
		case ASNTypes.GAUGE:
		case ASNTypes.TIMETICKS:
		case ASNTypes.COUNTER64:
			return SnmpInt.make(tag, ASNTypes.decodeInteger(contents, tag != ASNTypes.INTEGER).longValue());
		case ASNTypes.OCTETSTRING:
			return new SnmpString(contents);
		case ASNTypes.NULL:
			return new SnmpNull();
		case ASNTypes.OBJID:
			return SnmpOID.decode(contents);
		case ASNTypes.IPADDRESS:
			return new SnmpIpAddress(contents);
		}
		throw new SnmpException("Unknown value type " + tag);
	}
}
