package Snmp2;

/**
 * What a program implements to receive the responses, timeouts and debug lines of its sessions.
 * A session uses its own client, or the SnmpAPI's client when it has none.
 */
public interface SnmpClient {

	/**
	 * Called with each PDU a session receives, and with pdu null when request reqid timed out or a
	 * received PDU failed to decode or to authenticate.
	 * @return true when the PDU was consumed; false leaves it in the session's response queue.
	 */
	boolean callback(SnmpSession session, SnmpPDU pdu, int reqid);

	/**
	 * Checks a received PDU against the community the session expects: its community, or its
	 * writeCommunity for sets and their replies.
	 * @return true when the PDU is accepted.
	 */
	boolean authenticate(SnmpPDU pdu, String community);

	/**
	 * Prints a debug line of a session.
	 */
	void debugPrint(String debugOutput);
}
