/*
 * Stand-in for Novell's com.novell.net.IpxDatagramSocket, which no registry serves: it carries
 * IPX datagrams as UDP datagrams on this machine.
 */
package com.novell.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

public class IpxDatagramSocket {

	private DatagramSocket socket;

	/** A socket on any free port. */
	public IpxDatagramSocket() throws SocketException {
		socket = new DatagramSocket();
	}

	/** A socket on the given port. */
	public IpxDatagramSocket(int port) throws SocketException {
		socket = new DatagramSocket(port);
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void send(IpxDatagramPacket p) throws IOException {
		socket.send(p.packet);
	}

	/** Waits for a datagram; a timeout throws InterruptedIOException. */
	public void receive(IpxDatagramPacket p) throws IOException {
		socket.receive(p.packet);
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void close() {
		socket.close();
	}
}
