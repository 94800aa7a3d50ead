package Snmp2;

/**
 * A variable binding of a PDU: an OID and its value.
 */
public class SnmpVarBind {

	/**
	 * The variable's OID.
	 */
	public SnmpOID oid;

	/**
	 * The variable's value; null when the agent answered with a v2c exception.
	 */
	public SnmpVar variable;

	/**
	 * The tag of the v2c exception the agent answered with instead of a value (0x80
	 * noSuchObject, 0x81 noSuchInstance, 0x82 endOfMibView), or 0.
	 */
	public int varbindErrindex;

	/**
	 * An empty binding.
	 */
	public SnmpVarBind() {
	}
}
