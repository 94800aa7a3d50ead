package Snmp2;

import com.novell.net.IpxAddress;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Vector;

/**
 * An SNMPv1 or SNMPv2c message (RFC 1157, RFC 3416): SEQUENCE { version, community,
 * PDU { reqid, errstat, errindex, SEQUENCE OF { name, value } } }. Fields left 0 or null
 * take the session's defaults when it is sent.
 */
public class SnmpPDU implements Cloneable {

	/** SnmpAPI.SNMP_VERSION_1 or SnmpAPI.SNMP_VERSION_2C. */
	public int version;
	/** The PDU tag: -96 get, -95 getnext, -94 response, -93 set, -92 trap, -91 getbulk, -90 inform, -89 v2 trap, -88 report. */
	public byte command;
	/** The request ID. */
	public int reqid;
	/** The error status; non-repeaters in a getbulk. */
	public int errstat;
	/** The error index; max-repetitions in a getbulk. */
	public int errindex;
	/** The community. */
	public String community;
	/** The community sent instead of community in a set, when not null. */
	public String writeCommunity;
	/** The remote host's name or address. */
	public String remoteHost;
	/** The remote host's IP address; overrides remoteHost. */
	public InetAddress address;
	/** The remote host's IPX address. */
	public IpxAddress ipxAddress;
	/** The remote port. */
	public int remotePort;
	/** The time in ms to wait for a response before the first resend. */
	public int timeout;
	/** The number of resends. */
	public int retries;
	/** When true, send encodes the PDU again even if data is set. */
	public boolean alwaysEncode;
	/** When true, send queues a copy of the PDU for resends. */
	public boolean cloneFlag;
	/** Set on replies to sets, which are authenticated with writeCommunity. */
	public boolean useWriteValidate;
	/** The BER encoding of the message. */
	public byte[] data;
	/** When it was sent, when it expires and when it was received, in ms. */
	public long time_sent, time_expires, time_received;
	/** The variable bindings, SnmpVarBind. */
	public Vector variables = new Vector();

	// The PDU's fields after the reqid, read by decode
	private ASNTypes rest;

	/**
	 * An empty PDU.
	 */
	public SnmpPDU(SnmpAPI api) {
	}

	/**
	 * A received message: reads its version, community, command and reqid; decode reads the rest.
	 * @exception SnmpException if the packet is no SNMP message.
	 */
	public SnmpPDU(SnmpAPI api, byte[] data) throws SnmpException {
		this.data = data;
		ASNTypes message = new ASNTypes(new ASNTypes(data).read(ASNTypes.SEQUENCE));
		version = message.readInt();
		community = new String(message.read(ASNTypes.OCTETSTRING));
		command = message.peek();
		rest = new ASNTypes(message.read(command));
		reqid = rest.readInt();
	}

	/**
	 * Reads the error status, error index and variable bindings of a received message.
	 * @exception SnmpException if they are malformed.
	 */
	public void decode() throws SnmpException {
		errstat = rest.readInt();
		errindex = rest.readInt();
		ASNTypes list = new ASNTypes(rest.read(ASNTypes.SEQUENCE));
		while (list.pos < list.data.length) {
			ASNTypes binding = new ASNTypes(list.read(ASNTypes.SEQUENCE));
			SnmpVarBind varbind = new SnmpVarBind();
			varbind.oid = SnmpOID.decode(binding.read(ASNTypes.OBJID));
			byte tag = binding.peek();
			// v2c exceptions: noSuchObject, noSuchInstance, endOfMibView
			if (tag >= (byte) 0x80 && tag <= (byte) 0x82) {
				binding.read(tag);
				varbind.varbindErrindex = ASNTypes.byteToInt(tag);
			}
			else
				varbind.variable = SnmpVar.decode(binding);
			variables.addElement(varbind);
		}
	}

	/**
	 * Encodes the message into data.
	 * @return false, leaving data as it was, when the encoding is larger than maxBytes.
	 */
	public boolean encode(int maxBytes) {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (int i = 0; i < variables.size(); i++) {
			SnmpVarBind varbind = (SnmpVarBind) variables.elementAt(i);
			ByteArrayOutputStream binding = new ByteArrayOutputStream();
			binding.writeBytes(varbind.oid.encode());
			binding.writeBytes(varbind.variable == null ? new SnmpNull().encode() : varbind.variable.encode());
			list.writeBytes(ASNTypes.encode(ASNTypes.SEQUENCE, binding.toByteArray()));
		}
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(ASNTypes.encodeInteger(ASNTypes.INTEGER, BigInteger.valueOf(reqid)));
		pdu.writeBytes(ASNTypes.encodeInteger(ASNTypes.INTEGER, BigInteger.valueOf(errstat)));
		pdu.writeBytes(ASNTypes.encodeInteger(ASNTypes.INTEGER, BigInteger.valueOf(errindex)));
		pdu.writeBytes(ASNTypes.encode(ASNTypes.SEQUENCE, list.toByteArray()));
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.writeBytes(ASNTypes.encodeInteger(ASNTypes.INTEGER, BigInteger.valueOf(version)));
		message.writeBytes(ASNTypes.encode(ASNTypes.OCTETSTRING, (command == -93 && writeCommunity != null ? writeCommunity : community).getBytes()));
		message.writeBytes(ASNTypes.encode(command, pdu.toByteArray()));
		byte[] encoded = ASNTypes.encode(ASNTypes.SEQUENCE, message.toByteArray());
		if (encoded.length > maxBytes)
			return false;
		data = encoded;
		return true;
	}

	/**
	 * A copy of this PDU that later changes to this one, its data or its variables don't touch.
	 * @return the copy, or null if none can be made.
	 */
	public SnmpPDU copy() {
		try {
			SnmpPDU pdu = (SnmpPDU) clone();
			pdu.data = data == null ? null : (byte[]) data.clone();
			pdu.variables = new Vector();
			for (int i = 0; i < variables.size(); i++) {
				SnmpVarBind varbind = (SnmpVarBind) variables.elementAt(i);
				SnmpVarBind v = new SnmpVarBind();
				v.oid = varbind.oid;
				v.variable = varbind.variable;
				v.varbindErrindex = varbind.varbindErrindex;
				pdu.variables.addElement(v);
			}
			return pdu;
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Adds a variable binding of oid with a NULL value, as a get or getnext sends.
	 */
	public void addNull(SnmpOID oid) {
		SnmpVarBind varbind = new SnmpVarBind();
		varbind.oid = oid;
		varbind.variable = new SnmpNull();
		variables.addElement(varbind);
	}
}
