package Snmp2;

/**
 * A node of the MIB tree that SnmpAPI.loadMibModule reads.
 */
public class MibNode {

	/**
	 * The syntax of the node's values; null for a node that is no leaf.
	 */
	public MibSyntax syntax;
}
