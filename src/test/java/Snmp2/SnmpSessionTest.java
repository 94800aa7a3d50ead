/*
 * Starts a real snmpd on a loopback UDP port once for the class, then drives SnmpSession against
 * it through each way of talking to an agent: blocking get, getnext and set, syncSend with
 * retries, asynchronous send with SnmpClient callbacks, polling, unsolicited requests between two
 * sessions, debug output, applet and IPX transports, and BER encoding. The agent process, its port
 * and one shared SnmpAPI are static state, so startAgent must run before any session() call. Tests
 * that need their own client or DEBUG flag build a separate SnmpAPI so the shared one is left
 * unchanged. Recorder collects callbacks so the test thread can wait on them.
 */
package Snmp2;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of SnmpSession against an snmpd started on a free loopback port.
 */
public class SnmpSessionTest {

	/**
	 * Every get of sysDescr.0 (1.3.6.1.2.1.1.1.0) is asserted to equal this, so it must match the
	 * agent's configured description.
	 */
	static final String SYSDESCR = "Snmp2 test agent";
	static Process snmpd;
	static int agentPort;
	static SnmpAPI api;

	@BeforeClass
	public static void startAgent() throws Exception {
		agentPort = freePort();
		// -f keeps snmpd in the foreground, so destroy() in stopAgent ends the agent process
		// itself; -C with -c makes it read only the test config; the agent listens only on the
		// chosen loopback port.
		ProcessBuilder pb = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-c",
			new File("src/test/resources/snmpd.conf").getAbsolutePath(), "-I", "-smux", "udp:127.0.0.1:" + agentPort);
		// A fresh temporary persistent directory keeps values written by the set tests from being
		// read from, or saved into, the user's own snmpd state.
		pb.environment().put("SNMP_PERSISTENT_DIR", Files.createTempDirectory("snmpd").toString());
		// Output is discarded so a full pipe can never block the agent.
		snmpd = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		api = new SnmpAPI();
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_1);
		s.timeout = 200;
		// Readiness poll: up to 50 gets with a 200 ms timeout, stopping at the first non-null
		// reply. If the agent never answers, the loop just ends and the later tests fail.
		for (int i = 0; i < 50 && s.get("1.3.6.1.2.1.1.1.0") == null; i++);
		s.close();
	}

	@AfterClass
	public static void stopAgent() {
		snmpd.destroy();
	}

	/**
	 * Binds an ephemeral port, reads its number and releases it, so the number is free only at
	 * that moment.
	 */
	static int freePort() throws IOException {
		DatagramSocket s = new DatagramSocket();
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	// An open session to the agent
	static SnmpSession session(SnmpAPI a, int version) throws SnmpException {
		// Version, peer and port are set before open(), which binds the local socket and starts
		// the session.
		SnmpSession s = new SnmpSession(a);
		s.version = version;
		s.peername = "127.0.0.1";
		s.remote_port = agentPort;
		s.open();
		return s;
	}

	static SnmpPDU getPdu(String oid) {
		SnmpPDU pdu = new SnmpPDU(api);
		// -96 is the signed byte 0xA0, the SNMP GetRequest tag; addNull gives each requested OID a
		// NULL value, as a request carries.
		pdu.command = -96;
		pdu.addNull(new SnmpOID(oid, api));
		return pdu;
	}

	// The message of the SnmpException that a get, or a set of a value string, gives
	static String error(SnmpSession s, String oid, String setValue) {
		// Returns null when the call throws nothing, so callers can assert on the message alone.
		try {
			if (setValue == null)
				s.get(oid);
			else
				s.set(oid, setValue);
		}
		catch (SnmpException e) {
			return e.getMessage();
		}
		return null;
	}

	static String value(SnmpPDU pdu, int i) {
		return ((SnmpVarBind) pdu.variables.elementAt(i)).variable.toString();
	}

	// Records what its sessions hand it
	static class Recorder implements SnmpClient {
		/**
		 * Holds { pdu, reqid } pairs in arrival order; callback and next() both use it under the
		 * Recorder's monitor.
		 */
		Vector calls = new Vector();
		Vector lines = new Vector();

		public synchronized boolean callback(SnmpSession session, SnmpPDU pdu, int reqid) {
			calls.addElement(new Object[] { pdu, Integer.valueOf(reqid) });
			notifyAll();
			return true;
		}

		public boolean authenticate(SnmpPDU pdu, String community) {
			// Accepts a PDU only when its community equals the expected one, which is how
			// unsolicitedPdus makes "wrong" fail.
			return community.equals(pdu.community);
		}

		public void debugPrint(String line) {
			lines.addElement(line);
		}

		// The next callback's { pdu, reqid }
		synchronized Object[] next() throws InterruptedException {
			// Waits at most about 5 s (50 × 100 ms); if nothing arrived, remove(0) on the empty
			// Vector throws and fails the test.
			for (int i = 0; i < 50 && calls.isEmpty(); i++)
				wait(100);
			return (Object[]) calls.remove(0);
		}
	}

	@Test
	public void openClose() throws Exception {
		SnmpSession s = new SnmpSession(api);
		s.open();
		// With no local port set, open() picks an ephemeral one and registers the session in
		// sessionList.
		assertTrue(s.local_port > 0);
		assertTrue(api.sessionList.contains(s));
		SnmpSession inUse = new SnmpSession(api);
		// A second session on the same port must fail to open with SnmpException.
		inUse.local_port = s.local_port;
		try {
			inUse.open();
			fail();
		}
		catch (SnmpException e) {}
		s.close();
		// The session is a thread; close() must end it and drop it from sessionList.
		s.join(2000);
		assertFalse(s.isAlive());
		assertFalse(api.sessionList.contains(s));

		SnmpSession polling = new SnmpSession(api);
		polling.local_port = freePort();
		polling.peername = "127.0.0.1";
		polling.remote_port = agentPort;
		polling.setSocketParms(50, 10);
		polling.open();
		Thread.sleep(200);
		assertEquals(SYSDESCR, polling.get("1.3.6.1.2.1.1.1.0").toString());
		polling.close();
		polling.join(2000);
		assertFalse(polling.isAlive());
	}

	@Test
	public void get() throws Exception {
		SnmpSession v1 = session(api, SnmpAPI.SNMP_VERSION_1);
		assertEquals(SYSDESCR, v1.get("1.3.6.1.2.1.1.1.0").toString());
		assertEquals("Invalid OID String: 1.3.x", error(v1, "1.3.x", null));
		assertEquals("noSuchName", error(v1, "1.3.6.1.2.1.1.99.0", null));
		v1.close();
		SnmpSession v2 = session(api, SnmpAPI.SNMP_VERSION_2C);
		assertEquals(SYSDESCR, v2.get(new SnmpOID(".1.3.6.1.2.1.1.1.0", api)).toString());
		assertEquals("noSuchObject", error(v2, "1.3.6.1.2.1.1.99.0", null));
		v2.close();
	}

	@Test
	public void getnext() throws Exception {
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_2C);
		// getnext on the system subtree returns its first leaf, sysDescr.0.
		assertEquals(SYSDESCR, s.getnext("1.3.6.1.2.1.1").toString());
		// sysObjectID, an OBJECT IDENTIFIER
		assertTrue(s.getnext(new SnmpOID("1.3.6.1.2.1.1.1.0", api)).toString().startsWith("1.3.6.1.4.1.8072."));
		s.close();
	}

	@Test
	public void set() throws Exception {
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_2C);
		s.writeCommunity = "private";
		// Longer than 127 bytes: lengths in the long form
		String location = "Room " + "x".repeat(200);
		s.set(new SnmpOID("1.3.6.1.2.1.1.6.0", api), new SnmpString(location.getBytes()));
		assertEquals(location, s.get("1.3.6.1.2.1.1.6.0").toString());
		try {
			s.set(new SnmpOID("1.3.6.1.2.1.1.1.0", api), new SnmpString("x".getBytes()));
			fail();
		}
		catch (SnmpException e) {
			assertEquals("notWritable", e.getMessage());
		}
		s.close();
	}

	@Test
	public void syncSend() throws Exception {
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_2C);
		SnmpPDU pdu = getPdu("1.3.6.1.2.1.1.1.0");
		pdu.addNull(new SnmpOID("1.3.6.1.2.1.1.3.0", api));
		// Both varbinds come back in request order; sysUpTime.0 decodes as SnmpTimeticks.
		SnmpPDU resp = s.syncSend(pdu);
		assertEquals(SYSDESCR, value(resp, 0));
		assertTrue(((SnmpVarBind) resp.variables.elementAt(1)).variable instanceof SnmpTimeticks);

		SnmpPDU bulk = new SnmpPDU(api);
		// -91 is 0xA5, GetBulk, where the error-index field carries max-repetitions, so 3
		// repetitions from system yield exactly three varbinds, the first being sysDescr.0.
		bulk.command = -91;
		bulk.errindex = 3;
		bulk.addNull(new SnmpOID("1.3.6.1.2.1.1", api));
		resp = s.syncSend(bulk);
		assertEquals(3, resp.variables.size());
		assertEquals(SYSDESCR, value(resp, 0));

		// A silent port: resent twice, each period twice the one before, then null
		final DatagramSocket silent = new DatagramSocket();
		final Vector arrivals = new Vector();
		Thread listener = new Thread() {
			public void run() {
				try {
					while (true) {
						silent.receive(new DatagramPacket(new byte[1000], 1000));
						arrivals.addElement(Long.valueOf(System.currentTimeMillis()));
					}
				}
				catch (IOException e) {}
			}
		};
		listener.start();
		pdu = getPdu("1.3.6.1.2.1.1.1.0");
		pdu.remotePort = silent.getLocalPort();
		pdu.timeout = 200;
		pdu.retries = 2;
		assertNull(s.syncSend(pdu));
		silent.close();
		// One first send plus retries = 2 gives three datagrams at the silent socket.
		assertEquals(3, arrivals.size());
		long first = (Long) arrivals.elementAt(1) - (Long) arrivals.elementAt(0);
		long second = (Long) arrivals.elementAt(2) - (Long) arrivals.elementAt(1);
		// The first gap is at least the 200 ms timeout and the second at least double it; e.g.
		// gaps of 210 and 420 pass, since 420 > 210 * 3 / 2 = 315.
		assertTrue(first >= 200 && second >= 400 && second > first * 3 / 2);
		s.close();
	}

	@Test
	public void asyncSend() throws Exception {
		int silentPort = freePort();
		// Mode 0 puts the Recorder on the session; mode 1 puts it on a new SnmpAPI and sets
		// CALLBACK_THREAD. Both must deliver the reply, then a null PDU with the same reqid once
		// the request to a dead port times out.
		for (int mode = 0; mode < 2; mode++) {
			Recorder c = new Recorder();
			SnmpAPI a = api;
			if (mode == 1) {
				a = new SnmpAPI();
				a.client = c;
			}
			SnmpSession s = session(a, SnmpAPI.SNMP_VERSION_1);
			s.CALLBACK_THREAD = mode == 1;
			if (mode == 0)
				s.client = c;
			int reqid = s.send(getPdu("1.3.6.1.2.1.1.1.0"));
			Object[] call = c.next();
			assertEquals(reqid, ((Integer) call[1]).intValue());
			assertEquals(SYSDESCR, value((SnmpPDU) call[0], 0));
			SnmpPDU pdu = getPdu("1.3.6.1.2.1.1.1.0");
			pdu.remotePort = silentPort;
			pdu.timeout = 100;
			reqid = s.send(pdu);
			call = c.next();
			assertNull(call[0]);
			assertEquals(reqid, ((Integer) call[1]).intValue());
			s.close();
		}
	}

	@Test
	public void polling() throws Exception {
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_1);
		int reqid = s.send(getPdu("1.3.6.1.2.1.1.1.0"));
		// checkResponses returns null while nothing is queued, otherwise the reqids of queued
		// responses.
		for (int i = 0; i < 50 && s.checkResponses() == null; i++)
			Thread.sleep(100);
		assertEquals(reqid, s.checkResponses()[0]);
		// A receive for a reqid that isn't queued returns null and leaves the real response in
		// place for the next line.
		assertNull(s.receive(reqid + 1));
		assertEquals(SYSDESCR, value(s.receive(reqid), 0));
		s.send(getPdu("1.3.6.1.2.1.1.1.0"));
		SnmpPDU resp = null;
		// receive(0) takes whichever response is queued.
		for (int i = 0; i < 50 && (resp = s.receive(0)) == null; i++)
			Thread.sleep(100);
		assertEquals(SYSDESCR, value(resp, 0));
		assertNull(s.checkResponses());

		SnmpPDU pdu = getPdu("1.3.6.1.2.1.1.1.0");
		pdu.remotePort = freePort();
		pdu.timeout = 100;
		reqid = s.send(pdu);
		// checkTimeout is false before the 100 ms expiry, true once afterwards, then false again
		// because the expired request is no longer tracked.
		assertFalse(s.checkTimeout(reqid));
		Thread.sleep(500);
		assertTrue(s.checkTimeout(reqid));
		assertFalse(s.checkTimeout(reqid));
		s.close();
	}

	@Test
	public void unsolicitedPdus() throws Exception {
		Recorder c = new Recorder();
		SnmpSession target = new SnmpSession(api);
		target.client = c;
		target.open();
		SnmpSession sender = new SnmpSession(api);
		sender.peername = "127.0.0.1";
		sender.remote_port = target.local_port;
		// A 60 s timeout keeps the sender from resending during the test.
		sender.timeout = 60000;
		sender.open();
		// A failed authentication reaches the client as null, a stray response is dropped
		send(sender, "wrong", -96);
		send(sender, "public", -94);
		int reqid = send(sender, "public", -96);
		assertNull(c.next()[0]);
		assertEquals(reqid, ((SnmpPDU) c.next()[0]).reqid);
		Thread.sleep(200);
		// The extra wait shows no third callback came from the dropped response.
		assertTrue(c.calls.isEmpty());
		// With no client, incoming requests are queued for polling instead of handed to a
		// callback.
		target.client = null;
		onlyAuthenticatedQueued(sender, target);
		sender.close();
		target.close();
	}

	// With no client, only the request that authenticates waits in target's queue
	static void onlyAuthenticatedQueued(SnmpSession sender, SnmpSession target) throws Exception {
		send(sender, "wrong", -96);
		int reqid = send(sender, "public", -96);
		for (int i = 0; i < 50 && target.checkResponses() == null; i++)
			Thread.sleep(100);
		// Only the authenticated request is queued; the null from checkResponses shows the "wrong"
		// one never was.
		assertEquals(reqid, target.receive(0).reqid);
		assertNull(target.checkResponses());
	}

	static int send(SnmpSession s, String community, int command) throws SnmpException {
		SnmpPDU pdu = getPdu("1.3.6.1.2.1.1.1.0");
		pdu.community = community;
		// The cast fits: -96 and -94 are within byte range.
		pdu.command = (byte) command;
		return s.send(pdu);
	}

	@Test
	public void debug() throws Exception {
		Recorder c = new Recorder();
		SnmpAPI a = new SnmpAPI();
		// A separate SnmpAPI keeps DEBUG and the Recorder's debugPrint off the shared api.
		a.DEBUG = true;
		a.client = c;
		SnmpSession s = session(a, SnmpAPI.SNMP_VERSION_1);
		s.send(getPdu("1.3.6.1.2.1.1.1.0"));
		c.next();
		s.close();
		String lines = String.join("\n", c.lines);
		// (?s) lets . match line breaks; the hex dump must start with 30, the BER SEQUENCE tag
		// that opens every SNMP message.
		assertTrue(lines.matches("(?s).*Sent Type:-96 Request ID:\\d+ to /127.0.0.1  : " + agentPort + "\nDATA\n30 [0-9a-f ]+\n.*"));
		assertTrue(lines.matches("(?s).*Packet from: 127.0.0.1  : " + agentPort + "\nDATA:\n30 [0-9a-f ]+\n.*"));
	}

	@Test
	public void limits() throws Exception {
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_1);
		// 30 bytes is too small for this message, so get reports the encode failure as its
		// SnmpException message.
		s.encodeBufferSize = 30;
		assertEquals("Unable to encode PDU.", error(s, "1.3.6.1.2.1.1.1.0", null));
		s.close();
	}

	@Test(timeout = 60000)
	public void applet() throws Exception {
		Applet applet = new Applet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase() {
				try { return new URL("http://127.0.0.1/"); } catch (IOException e) { return null; }
			}
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		// With no SAS server, a local port in use fails as in open()
		DatagramSocket taken = new DatagramSocket();
		SnmpSession inUse = new SnmpSession(api);
		inUse.local_port = taken.getLocalPort();
		try {
			inUse.open(applet);
			fail();
		}
		catch (SnmpException e) {}
		taken.close();
		// Round 0 has no SAS server and uses a plain socket (sasclient null); round 1 starts one
		// and the session must use it; round 2 repeats through it with IPX. Each must reach the
		// agent and report its port.
		for (int server = 0; server < 3; server++) {
			if (server == 1) {
				Thread sas = new Thread() {
					public void run() {
						try { sasserver.SASServer.main(new String[0]); } catch (IOException e) {}
					}
				};
				// SASServer.main never returns; a daemon thread lets the JVM exit after the tests.
				sas.setDaemon(true);
				sas.start();
				// Waits up to about 5 s for the relay to accept TCP connections.
				for (int i = 0; i < 50 && !connects(SASClient.SAS_PORT); i++)
					Thread.sleep(100);
			}
			SnmpSession s = new SnmpSession(api);
			s.protocol = server == 2 ? SnmpSession.IPX : SnmpSession.IP;
			s.peername = "127.0.0.1";
			s.remote_port = agentPort;
			s.open(applet);
			assertEquals(server > 0, s.sasclient != null);
			SnmpPDU resp = s.syncSend(getPdu("1.3.6.1.2.1.1.1.0"));
			assertEquals(SYSDESCR, value(resp, 0));
			assertEquals(agentPort, resp.remotePort);
			s.close();
			s.join(2000);
			assertFalse(s.isAlive());
		}
	}

	static boolean connects(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			// True when a TCP connection to the loopback port succeeds.
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	@Test
	public void ipx() throws Exception {
		SnmpSession s = new SnmpSession(api);
		s.protocol = SnmpSession.IPX;
		s.peername = "127.0.0.1";
		s.remote_port = agentPort;
		s.open();
		assertEquals(SYSDESCR, s.get("1.3.6.1.2.1.1.1.0").toString());
		assertEquals(SYSDESCR, s.getnext("1.3.6.1.2.1.1").toString());
		SnmpSession target = new SnmpSession(api);
		target.protocol = SnmpSession.IPX;
		target.open();
		// s now sends to target over IPX, so both sides of the unsolicited-request check use IPX
		// sockets.
		s.remote_port = target.local_port;
		s.timeout = 60000;
		onlyAuthenticatedQueued(s, target);
		target.close();
		s.close();
		s.join(2000);
		assertFalse(s.isAlive());
	}

	@Test
	public void mibSet() throws Exception {
		// With the MIB loaded, set(String, String) converts the value string through the object's
		// MIB syntax; errors in that conversion come back as the messages below.
		api.loadMibModule("src/test/resources/TEST-MIB.txt");
		SnmpSession s = session(api, SnmpAPI.SNMP_VERSION_2C);
		s.writeCommunity = "private";
		s.set("1.3.6.1.2.1.1.5.0", "mib name");
		assertEquals("mib name", s.get("1.3.6.1.2.1.1.5.0").toString());
		assertEquals("No MIB node for OID. Cannot convert set value string to SnmpVar", error(s, "1.3.6.1.4.1.8072.1.0", "x"));
		assertEquals("Not leaf node. Cannot perform set operation", error(s, "1.3.6.1.2.1.1.1.0", "x"));
		assertEquals("Value does not fit the syntax: abc", error(s, "1.3.6.1.2.1.1.7.0", "abc"));
		s.close();
	}

	@Test
	public void berRules() throws Exception {
		// Boundary values: -129 needs two content bytes; 4294967295 needs a leading zero byte to
		// stay positive; Counter64(-1) prints as unsigned 2^64-1; the byte 200 is negative in
		// Java; OID 2.999 packs into one subidentifier 2*40+999 = 1079, and 4294967295 and 128
		// need several base-128 bytes.
		SnmpVar[] values = { new SnmpInt(-129), new SnmpInt(2147483647), new SnmpCounter(4294967295L),
			new SnmpCounter64(-1), new SnmpIpAddress(new byte[] { 10, 0, (byte) 200, 1 }),
			new SnmpOID("2.999.4294967295.128", api) };
		String[] printed = { "-129", "2147483647", "4294967295", "18446744073709551615", "10.0.200.1", "2.999.4294967295.128" };
		SnmpPDU pdu = new SnmpPDU(api);
		pdu.command = -94;
		pdu.community = "public";
		for (int i = 0; i < values.length; i++) {
			SnmpVarBind varbind = new SnmpVarBind();
			varbind.oid = new SnmpOID("1.3.6.1.200." + i, api);
			varbind.variable = values[i];
			pdu.variables.addElement(varbind);
		}
		// encode returns true when the message fits a 1000-byte buffer, leaving the bytes in
		// pdu.data.
		assertTrue(pdu.encode(1000));
		SnmpPDU decoded = new SnmpPDU(api, pdu.data);
		decoded.decode();
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i].getClass(), ((SnmpVarBind) decoded.variables.elementAt(i)).variable.getClass());
			assertEquals(printed[i], value(decoded, i));
			assertEquals("1.3.6.1.200." + i, ((SnmpVarBind) decoded.variables.elementAt(i)).oid.toString());
		}
		// Truncated, a wrong tag, a length past the end
		byte[][] bad = { new byte[] { 0x30, 0x03, 0x02, 0x01 }, new byte[] { 0x31, 0x03, 0x02, 0x01, 0x00 },
			new byte[] { 0x30, (byte) 0x82, 0x01, 0x00, 0x02 } };
		// Each bad buffer must throw in the constructor itself: 0x30 claims 3 bytes with 2 left,
		// 0x31 isn't the SEQUENCE tag, and 0x82 0x01 0x00 claims 256 bytes with 1 left.
		for (int i = 0; i < bad.length; i++) {
			try {
				new SnmpPDU(api, bad[i]);
				fail();
			}
			catch (SnmpException e) {}
		}
	}
}
