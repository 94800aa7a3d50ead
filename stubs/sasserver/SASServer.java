/*
 * Stand-in for the socket server on an applet's host, which relays the UDP datagrams of applets'
 * SNMP sessions. For each SASClient connection it opens a UDP socket on the port the client asks
 * for, sends each datagram the client hands it, relays each datagram the socket receives back with
 * its sender's host and port, and closes the socket when the connection ends. Frames are those
 * SASClient describes. Run: java -cp target/classes sasserver.SASServer [port]
 */
package sasserver;

import Snmp2.SASClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SASServer extends Thread {

	private Socket connection;
	private DatagramSocket udp;

	SASServer(Socket connection) {
		this.connection = connection;
		setDaemon(true);
	}

	/** Serves connections on the given port, or on SASClient.SAS_PORT. */
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : SASClient.SAS_PORT);
		while (true)
			new SASServer(server.accept()).start();
	}

	/** Relays the client's frames to the UDP socket, while a second thread relays them back. */
	public void run() {
		try {
			DataInputStream in = new DataInputStream(connection.getInputStream());
			final DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			udp = new DatagramSocket(in.readInt());
			Thread back = new Thread() {
				public void run() {
					byte[] buf = new byte[65535];
					try {
						while (true) {
							DatagramPacket p = new DatagramPacket(buf, buf.length);
							udp.receive(p);
							out.writeUTF(p.getAddress().getHostAddress());
							out.writeInt(p.getPort());
							out.writeInt(p.getLength());
							out.write(buf, 0, p.getLength());
							out.flush();
						}
					}
					catch (IOException e) {
					}
				}
			};
			back.setDaemon(true);
			back.start();
			while (true) {
				String host = in.readUTF();
				int port = in.readInt();
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
			}
		}
		catch (IOException e) {
		}
		finally {
			if (udp != null)
				udp.close();
			try { connection.close(); } catch (IOException e) {}
		}
	}
}
