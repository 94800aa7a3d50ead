// Prints the value of one variable of an agent, by get or getnext.
// Run against the built classes: java -cp target/classes example/SnmpGet.java host port community get|getnext oid
import Snmp2.SnmpAPI;
import Snmp2.SnmpException;
import Snmp2.SnmpSession;
import Snmp2.SnmpVar;

public class SnmpGet {

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("Usage: SnmpGet host port community get|getnext oid");
			System.exit(2);
		}
		SnmpAPI api = new SnmpAPI();
		SnmpSession session = new SnmpSession(api);
		session.peername = args[0];
		session.remote_port = Integer.parseInt(args[1]);
		session.community = args[2];
		try {
			session.open();
			SnmpVar value = args[3].equals("getnext") ? session.getnext(args[4]) : session.get(args[4]);
			System.out.println(value == null ? "Request timed out" : value.toString());
		}
		catch (SnmpException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
		session.close();
	}
}
