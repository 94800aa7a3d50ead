package Snmp2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * The BER tags of SNMP (RFC 1157, RFC 3416) and the helpers that encode and decode them. An
 * instance reads the elements of one BER contents in turn.
 */
public class ASNTypes {

	public static final byte INTEGER = 0x02;
	public static final byte OCTETSTRING = 0x04;
	public static final byte NULL = 0x05;
	public static final byte OBJID = 0x06;
	public static final byte SEQUENCE = 0x30;
	public static final byte IPADDRESS = 0x40;
	public static final byte COUNTER = 0x41;
	public static final byte GAUGE = 0x42;
	public static final byte TIMETICKS = 0x43;
	public static final byte COUNTER64 = 0x46;

	byte[] data;
	int pos;

	ASNTypes(byte[] data) {
		this.data = data;
	}

	/**
	 * The unsigned value of a byte.
	 */
	public static int byteToInt(byte b) {
		return b & 0xff;
	}

	// The tag of the next element
	byte peek() throws SnmpException {
		if (pos >= data.length)
			throw new SnmpException("Truncated packet");
		return data[pos];
	}

	// Reads the next element, which must have the given tag, and returns its contents
	byte[] read(byte tag) throws SnmpException {
		if (peek() != tag)
			throw new SnmpException("Bad tag " + data[pos] + ", expected " + tag);
		pos++;
		int len = pos < data.length ? byteToInt(data[pos++]) : -1;
		// Long form: 0x80 | the number of length bytes that follow
		if (len > 0x80 && len < 0x84 && len - 0x80 <= data.length - pos) {
			int n = len - 0x80;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | byteToInt(data[pos++]);
		}
		else if (len >= 0x80)
			len = -1;
		if (len < 0 || len > data.length - pos)
			throw new SnmpException("Bad length in packet");
		byte[] contents = new byte[len];
		System.arraycopy(data, pos, contents, 0, len);
		pos += len;
		return contents;
	}

	// Reads the next element as an INTEGER
	int readInt() throws SnmpException {
		return decodeInteger(read(INTEGER), false).intValue();
	}

	// The element of the given tag and contents
	static byte[] encode(byte tag, byte[] contents) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = contents.length;
		out.write(tag);
		if (len >= 0x80) {
			int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
			out.write(0x80 | n);
			while (n-- > 1)
				out.write(len >> (8 * n));
		}
		out.write(len);
		out.writeBytes(contents);
		return out.toByteArray();
	}

	// An integer element, two's complement in the fewest bytes
	static byte[] encodeInteger(byte tag, BigInteger value) {
		return encode(tag, value.toByteArray());
	}

	// The value of integer contents, read unsigned for the unsigned types
	static BigInteger decodeInteger(byte[] contents, boolean unsigned) throws SnmpException {
		if (contents.length == 0)
			throw new SnmpException("Empty integer in packet");
		return unsigned ? new BigInteger(1, contents) : new BigInteger(contents);
	}
}
