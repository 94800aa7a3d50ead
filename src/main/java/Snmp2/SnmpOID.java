package Snmp2;

import java.io.ByteArrayOutputStream;

/**
 * An OBJECT IDENTIFIER value, made from a dotted string such as "1.3.6.1.2.1.1.1.0".
 */
public class SnmpOID extends SnmpVar {

	// The sub-identifiers; null when the string given was no OID
	long[] value;

	/**
	 * The loaded MIB node whose OID is the longest prefix of this one, or null.
	 */
	public MibNode node;

	/**
	 * @param oid the OID in dotted decimal, with or without a leading dot.
	 * @param api the API whose MIB tree gives the node, or null.
	 */
	public SnmpOID(String oid, SnmpAPI api) {
		String[] subids = (oid.startsWith(".") ? oid.substring(1) : oid).split("\\.", -1);
		long[] v = new long[subids.length];
		try {
			for (int i = 0; i < v.length; i++) {
				v[i] = Long.parseLong(subids[i]);
				if (v[i] < 0 || v[i] > 0xFFFFFFFFL)
					return;
			}
		}
		catch (NumberFormatException e) {
			return;
		}
		// BER can encode only OIDs of two or more sub-identifiers that start 0.x, 1.x (x < 40) or 2.x
		if (v.length < 2 || v[0] > 2 || v[0] < 2 && v[1] > 39)
			return;
		value = v;
		if (api != null)
			node = api.getMibNode(toString());
	}

	SnmpOID(long[] value) {
		this.value = value;
	}

	/**
	 * The sub-identifiers as a long[], or null when the string given was no OID.
	 */
	public Object toValue() {
		return value;
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < value.length; i++) {
			long x = i == 1 ? value[0] * 40 + value[1] : value[i];
			// Base 128, high groups first, each but the last with bit 8 set
			for (int shift = (63 - Long.numberOfLeadingZeros(x | 1)) / 7 * 7; shift > 0; shift -= 7)
				out.write((int) (x >> shift) & 0x7f | 0x80);
			out.write((int) x & 0x7f);
		}
		return ASNTypes.encode(ASNTypes.OBJID, out.toByteArray());
	}

	// The OID of BER contents
	static SnmpOID decode(byte[] contents) throws SnmpException {
		long[] v = new long[contents.length + 1];
		int n = 0;
		long x = 0;
		for (int i = 0; i < contents.length; i++) {
			x = (x << 7) | (contents[i] & 0x7f);
			if ((contents[i] & 0x80) != 0)
				continue;
			if (n == 0) {
				v[n++] = Math.min(x / 40, 2);
				x -= 40 * v[0];
			}
			v[n++] = x;
			x = 0;
		}
		if (n < 2 || (contents[contents.length - 1] & 0x80) != 0)
			throw new SnmpException("Bad OID in packet");
		long[] oid = new long[n];
		System.arraycopy(v, 0, oid, 0, n);
		return new SnmpOID(oid);
	}

	/**
	 * The OID in dotted decimal, without a leading dot.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < value.length; i++)
			s.append(i == 0 ? "" : ".").append(value[i]);
		return s.toString();
	}
}
