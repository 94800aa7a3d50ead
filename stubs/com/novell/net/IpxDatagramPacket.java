/*
 * Stand-in for Novell's com.novell.net.IpxDatagramPacket, which no registry serves: an IPX
 * datagram carried as a UDP datagram on this machine.
 */
package com.novell.net;

import java.net.DatagramPacket;

public class IpxDatagramPacket {

	DatagramPacket packet;

	/** A packet to receive into. */
	public IpxDatagramPacket(byte[] buf, int length) {
		packet = new DatagramPacket(buf, length);
	}

	/** A packet to send to address and port. */
	public IpxDatagramPacket(byte[] buf, int length, IpxAddress address, int port) {
		packet = new DatagramPacket(buf, length, address.address, port);
	}

	public int getLength() {
		return packet.getLength();
	}

	public byte[] getData() {
		return packet.getData();
	}

	/** The sender's or the receiver's address, or null. */
	public IpxAddress getAddress() {
		return packet.getAddress() == null ? null : new IpxAddress(packet.getAddress());
	}

	public int getPort() {
		return packet.getPort();
	}
}
