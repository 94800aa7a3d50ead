package Snmp2;

/**
 * An error of an SNMP operation: a bad packet, a socket error, or an error the agent reported.
 */
public class SnmpException extends Exception {

	// Error status texts, RFC 3416
	private static final String[] errors = {
		"noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr", "noAccess",
		"wrongType", "wrongLength", "wrongEncoding", "wrongValue", "noCreation",
		"inconsistentValue", "resourceUnavailable", "commitFailed", "undoFailed",
		"authorizationError", "notWritable", "inconsistentName" };

	/**
	 * @param s the text of the error.
	 */
	public SnmpException(String s) {
		super(s);
	}

	/**
	 * The text of an error status (0..18), or of a v2c exception tag (0x80 noSuchObject,
	 * 0x81 noSuchInstance, 0x82 endOfMibView) given as a byte.
	 */
	public static String exceptionString(byte status) {
		if (status >= 0 && status < errors.length)
			return errors[status];
		if (status == (byte) 0x80)
			return "noSuchObject";
		if (status == (byte) 0x81)
			return "noSuchInstance";
		if (status == (byte) 0x82)
			return "endOfMibView";
		return "Unknown error status: " + status;
	}
}
