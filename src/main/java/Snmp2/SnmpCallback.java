package Snmp2;

import com.novell.net.IpxDatagramPacket;

import java.net.DatagramPacket;
import java.util.Vector;

/**
 * The thread of a session with CALLBACK_THREAD set: it processes the session's received packets
 * and calls its client, in the order queued.
 */
public class SnmpCallback extends Thread {

	int protocol;

	// Queued work: { packet, session, pdu } or { client, session, pdu, reqid }
	private Vector queue = new Vector();

	/**
	 * @param protocol SnmpSession.IP or SnmpSession.IPX.
	 */
	public SnmpCallback(int protocol) {
		this.protocol = protocol;
		setDaemon(true);
	}

	/**
	 * Queues a received packet for session.processPacket.
	 */
	public void enQ(DatagramPacket pack, SnmpSession session, SnmpPDU pdu) {
		add(new Object[] { pack, session, pdu });
	}

	/**
	 * Queues a received IPX packet for session.processPacket.
	 */
	public void enQ(IpxDatagramPacket pack, SnmpSession session, SnmpPDU pdu) {
		add(new Object[] { pack, session, pdu });
	}

	/**
	 * Queues a call of client.callback.
	 */
	public void enQ(SnmpClient client, SnmpSession session, SnmpPDU pdu, int reqid) {
		add(new Object[] { client, session, pdu, Integer.valueOf(reqid) });
	}

	private synchronized void add(Object[] work) {
		queue.addElement(work);
		notify();
	}

	/**
	 * Runs the queued work in order.
	 */
	public void run() {
		while (true) {
			Object[] work;
			synchronized (this) {
				while (queue.isEmpty())
					try { wait(); } catch (InterruptedException e) {}
				work = (Object[]) queue.remove(0);
			}
			SnmpSession session = (SnmpSession) work[1];
			if (work[0] instanceof DatagramPacket)
				session.processPacket((DatagramPacket) work[0], (SnmpPDU) work[2]);
			else if (work[0] instanceof IpxDatagramPacket)
				session.processPacket((IpxDatagramPacket) work[0], (SnmpPDU) work[2]);
			else
				((SnmpClient) work[0]).callback(session, (SnmpPDU) work[2], ((Integer) work[3]).intValue());
		}
	}
}
