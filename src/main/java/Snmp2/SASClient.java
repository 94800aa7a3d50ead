package Snmp2;

import java.applet.Applet;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Client of the socket server on the host an applet was loaded from, which relays a session's UDP
 * datagrams over one TCP connection to SAS_PORT. The client first sends the local port to open;
 * then each datagram, either way, is a frame of host (UTF), port (int), length (int) and bytes.
 */
public class SASClient {

	/** The port of the socket server. */
	public static final int SAS_PORT = 8161;

	/** True once connected to the server. */
	public boolean connected;

	/** The last datagram received, its sender's host and its sender's port. */
	public byte[] data;
	public String remoteHost;
	public int port;

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * Connects to the socket server on the applet's host.
	 * @param debug when true, a failure to connect is printed.
	 * @exception SnmpException if no server answers.
	 */
	public SASClient(Applet applet, boolean debug) throws SnmpException {
		try {
			socket = new Socket(applet.getCodeBase().getHost(), SAS_PORT);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			connected = true;
		}
		catch (IOException e) {
			if (debug)
				System.err.println("No socket server on applet host: " + e);
			throw new SnmpException(e.toString());
		}
	}

	/**
	 * Asks the server for its UDP socket on localPort, or on any port when 0.
	 * @exception SnmpException if the connection fails.
	 */
	public void open(int localPort) throws SnmpException {
		try {
			out.writeInt(localPort);
			out.flush();
		}
		catch (IOException e) {
			throw new SnmpException(e.toString());
		}
	}

	/**
	 * Has the server send a datagram to host and port.
	 */
	public synchronized void send(String host, int port, byte[] data) throws IOException {
		out.writeUTF(host);
		out.writeInt(port);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/**
	 * Waits for the next datagram the server relays, and sets data, remoteHost and port.
	 * @exception IOException when the connection ends.
	 * @exception SnmpException on a bad frame.
	 */
	public void receive() throws IOException, SnmpException {
		String host = in.readUTF();
		int p = in.readInt();
		int len = in.readInt();
		if (len < 0 || len > 65535)
			throw new SnmpException("Bad frame length from socket server: " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		remoteHost = host;
		port = p;
		data = b;
	}

	/**
	 * Ends the connection; the server closes its UDP socket.
	 */
	public void close() {
		connected = false;
		try { socket.close(); } catch (IOException e) {}
	}
}
