package Snmp2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of an SNMP manager: it holds the sessions and the MIB tree. Its thread, a daemon started
 * by the constructor, resends and times out the requests of every open session. Until a program
 * sets client, the API is its own client: it leaves responses queued, accepts a PDU whose
 * community matches and prints debug lines.
 */
public class SnmpAPI extends Thread implements SnmpClient {

	public static final int SNMP_VERSION_1 = 0;
	public static final int SNMP_VERSION_2C = 1;
	public static final int SNMP_PORT = 161;

	/** When true, sessions print what they send and receive through debugPrint. */
	public boolean DEBUG = false;

	/** The client of sessions that have none of their own. */
	public SnmpClient client;

	/** The open sessions, SnmpSession. */
	public Vector sessionList = new Vector();

	private int lastReqID;

	// The MIB tree: OIDs by name, MibNode by OID, MibSyntax by type name
	private Hashtable mibNames = new Hashtable();
	private Hashtable mibNodes = new Hashtable();
	private Hashtable mibTypes = new Hashtable();

	/**
	 * Makes the API and starts its thread.
	 */
	public SnmpAPI() {
		String[] types = { "INTEGER", "Integer32", "OCTET", "OBJECT", "IpAddress", "Counter", "Counter32",
			"Gauge", "Gauge32", "Unsigned32", "TimeTicks", "Counter64" };
		byte[] tags = { ASNTypes.INTEGER, ASNTypes.INTEGER, ASNTypes.OCTETSTRING, ASNTypes.OBJID, ASNTypes.IPADDRESS,
			ASNTypes.COUNTER, ASNTypes.COUNTER, ASNTypes.GAUGE, ASNTypes.GAUGE, ASNTypes.GAUGE, ASNTypes.TIMETICKS, ASNTypes.COUNTER64 };
		for (int i = 0; i < types.length; i++)
			mibTypes.put(types[i], new MibSyntax(tags[i]));
		mibNames.put("iso", "1");
		setDaemon(true);
		start();
	}

	/**
	 * Sets client to this API when none is set, then checks the sessions' requests every 50 ms.
	 */
	public void run() {
		if (client == null)
			client = this;
		while (true) {
			for (Enumeration e = ((Vector) sessionList.clone()).elements(); e.hasMoreElements();)
				((SnmpSession) e.nextElement()).monitorRequests();
			try { sleep(50); } catch (InterruptedException e) {}
		}
	}

	/**
	 * A new request ID: unique and greater than 0.
	 */
	public synchronized int genReqID() {
		if (++lastReqID <= 0)
			lastReqID = 1;
		return lastReqID;
	}

	/**
	 * Leaves the PDU in the session's response queue.
	 */
	public boolean callback(SnmpSession session, SnmpPDU pdu, int reqid) {
		return false;
	}

	/**
	 * Accepts a PDU whose community is the one given.
	 */
	public boolean authenticate(SnmpPDU pdu, String community) {
		return community.equals(pdu.community);
	}

	/**
	 * Prints the line on standard output.
	 */
	public void debugPrint(String debugOutput) {
		System.out.println(debugOutput);
	}

	/**
	 * Reads a MIB module file (SMI of RFC 1212 or RFC 2578) into the MIB tree: its OBJECT
	 * IDENTIFIER, OBJECT-TYPE, MODULE-IDENTITY and OBJECT-IDENTITY assignments, with the SYNTAX of
	 * each OBJECT-TYPE, and its textual conventions. A parent must be iso, or defined in this file
	 * or one loaded before it.
	 * @exception IOException if the file cannot be read.
	 */
	public void loadMibModule(String fileName) throws IOException {
		Vector tokens = new Vector();
		// Strings, comments, "::=", "..", words and single characters
		Matcher m = Pattern.compile("\"[^\"]*\"|--.*?(--|$)|::=|\\.\\.|[\\w-]+|\\S", Pattern.MULTILINE)
			.matcher(new String(Files.readAllBytes(Paths.get(fileName))));
		while (m.find())
			if (!m.group().startsWith("--"))
				tokens.addElement(m.group());
		for (int i = 0; i + 2 < tokens.size(); i++) {
			String name = (String) tokens.elementAt(i), next = (String) tokens.elementAt(i + 1);
			if (name.equals("IMPORTS") || next.equals("MACRO")) {
				int end = tokens.indexOf(name.equals("IMPORTS") ? ";" : "END", i);
				i = end < 0 ? tokens.size() : end;
			}
			else if (next.equals("::=")) {
				// A type: its syntax, or that of the SYNTAX clause of a textual convention
				Object syntax = mibTypes.get(tokens.elementAt(tokens.elementAt(i + 2).equals("TEXTUAL-CONVENTION") ? tokens.indexOf("SYNTAX", i) + 1 : i + 2));
				if (syntax != null)
					mibTypes.put(name, syntax);
			}
			// A value: its name starts in lower case
			else if (Character.isLowerCase(name.charAt(0)) && (next.equals("OBJECT") && tokens.elementAt(i + 2).equals("IDENTIFIER")
				|| next.equals("OBJECT-TYPE") || next.equals("MODULE-IDENTITY") || next.equals("OBJECT-IDENTITY"))) {
				int j = tokens.indexOf("::=", i);
				if (j < 0 || j + 2 >= tokens.size() || !tokens.elementAt(j + 1).equals("{"))
					continue;
				// The value: a parent name or number, then numbers, each perhaps named as in org(3)
				String first = (String) tokens.elementAt(j + 2);
				String oid = Character.isDigit(first.charAt(0)) ? first : (String) mibNames.get(first);
				for (j += 3; oid != null && j < tokens.size() && !tokens.elementAt(j).equals("}"); j++)
					if (Character.isDigit(((String) tokens.elementAt(j)).charAt(0)))
						oid += "." + tokens.elementAt(j);
				if (oid == null)
					continue;
				MibNode node = new MibNode();
				int syntax = tokens.indexOf("SYNTAX", i);
				if (next.equals("OBJECT-TYPE") && syntax > 0 && syntax < j)
					node.syntax = (MibSyntax) mibTypes.get(tokens.elementAt(syntax + 1));
				mibNames.put(name, oid);
				mibNodes.put(oid, node);
				i = j;
			}
		}
	}

	// The loaded node whose OID is the longest prefix of oid, or null
	MibNode getMibNode(String oid) {
		while (!mibNodes.containsKey(oid) && oid.lastIndexOf('.') > 0)
			oid = oid.substring(0, oid.lastIndexOf('.'));
		return (MibNode) mibNodes.get(oid);
	}
}
