/*
 * Stand-in for Novell's com.novell.net.IpxAddress, which no registry serves: this machine has no
 * IPX network, so an IPX address here is an IP host's address and IPX datagrams travel as UDP.
 */
package com.novell.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpxAddress {

	InetAddress address;

	IpxAddress(InetAddress address) {
		this.address = address;
	}

	/** The address of a host, resolved as an IP host. */
	public static IpxAddress getByName(String host) throws UnknownHostException {
		return new IpxAddress(InetAddress.getByName(host));
	}

	/** The bytes of the address. */
	public byte[] getAddress() {
		return address.getAddress();
	}
}
