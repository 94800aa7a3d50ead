package Snmp2;

import com.novell.net.IpxAddress;
import com.novell.net.IpxDatagramPacket;
import com.novell.net.IpxDatagramSocket;

import java.applet.Applet;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SnmpSession extends Thread  {

     public int version = SnmpAPI.SNMP_VERSION_1;
     public boolean CALLBACK_THREAD = false;
     public int protocol;
   public static final int IP = 0;
    public static final int IPX = 1;

     public String community = "public";
     public int retries;
     public int timeout = 5000; 
     public String peername;  
	public int	remote_port;
	public int	local_port;
	private boolean receiverStrt = false;

	public static int startLocalPort = 6000;

   	public int encodeBufferSize = 1000;

	// Reference to SAS client, if the applet must use sockets on the applet
	// host.  Otherwise it will be null.
	public SASClient sasclient;


	// If running as an application, each session must be able to call back
	// to the SnmpClient object if any.
     public SnmpClient client; 


 	// Our local addresses.  local_addrs[0] is the primary address.
	public String[] local_addrs;

	// Cached peer address objects to minimize lookups
	private String cachedPeername;
	private InetAddress cachedIpAddress;
	private IpxAddress cachedIpxAddress;
		

	/**
	 * Blocks, polling every 10 ms, until the API has a client. Debug output and callbacks rely on
	 * API.client.
	 */
	public SnmpSession(SnmpAPI api) {
		API = api;
        this.sendLock = new Object();

		// Make sure main thread has initialized  client reference
		while (API.client == null) {
			try { sleep(10); } catch (Exception e) {}
		}
	}
	public void run() {

		// We are now officially open for business
		// Make sure the session is part of the session list
		API.sessionList.addElement(this);

		receiver();
	}

	/**
    This method is used to set the packet buffer size that is allocated to 
    be used for receiving/sending data through sockets. The buffer size 
    is initialised as 8000. Application can call this to 
    change the buffer size. 

    @param maxPackBuffSize - buffer size to be allocated for sending/receiving 
    data through sockets.
	 */

     public void setPacketBufferSize(int maxPackBuffSize) {
        // Values of 8000 or less are ignored, so the receive buffer is never smaller than 8000
        // bytes.
        if (maxPackBuffSize > 8000)
        maxDatagramReceiveBuffer = maxPackBuffSize;
     }

	/**
	* This method is used to set the timeout and delay values used for socket
	* read.
    @param timout - timeout value.
    @param delay - delay used between socket read calls..
	*/
     public void setSocketParms(int timout, int delay) {
        // Non-positive values are ignored and the previous settings kept.
        if (timout > 0)
            socketTimeout = timout;
        if (delay > 0)
            socketDelay = delay;
     }
	
	/**
	Creates a plain socket and starts the receiver.

	Two fields from the SnmpSession object are used:

	<BR>local_port: if 0, an unused port number will be allotted 
	and local_port will be updated to reflect the port number.
	Otherwise, the socket is created on the port specified by
	the value of local_port.
	<BR>protocol: if 1, a IPX socket is created.  Otherwise an IP socket
	is created.

	@exception SnmpException if error creating socket
	 */
	public void open() throws SnmpException {

		//Create a socket and assign a port number to it.
		try {
			if (local_port == 0) {
				if (protocol == IPX) {
					ipxSock = new IpxDatagramSocket();
					local_port = ipxSock.getLocalPort();
				} else {
					sock = new DatagramSocket();
					local_port = sock.getLocalPort();
				}
			} else {
				if (protocol == IPX)
					ipxSock = new IpxDatagramSocket(local_port);
				else
					sock = new DatagramSocket(local_port);
			}
		}
		catch (SocketException e) {
			if (API.DEBUG)
				if (client == null)
					API.client.debugPrint(e.toString());
				else
					client.debugPrint(e.toString());
			throw new SnmpException(e.toString());
		}	
		// Starts the Receiver
		start();
		// receiver sets receiverStrt just before its first receive, so open returns only once the
		// socket is being read. Only the plain-socket path sets it.
		while (receiverStrt == false) {
			try { 
				sleep(10); 
            	} 
				catch (Exception e) {
			}
		}
	}

	/**
	Creates the socket.

	Two fields from the SnmpSession object are used:

	<BR>local_port: if 0, an unused port number will be allotted 
	and local_port will be updated to reflect the port number.
	Otherwise, the socket is created on the port specified by
	the value of local_port.
	<BR>protocol: if 1, a IPX socket is created.  Otherwise an IP socket
	is created.

	In addition, we check to see if it
	is possible to create a server socket on the host that the applet
	was loaded from.  If we succeed, we create the SnmpSession on
	the server socket of the applet host.  Otherwise we create
	a UDP socket.

	@param applet The applet to be used for the SaSClient, if we need to create one.

	@exception SnmpException if error creating socket
	 */

	//The SASClient connects to the socket server in the applet host.
	public void open(Applet applet) throws SnmpException {

		try {
			sasclient = new SASClient(applet, API.DEBUG);
		} 
		catch (SnmpException e) {
			sasclient = null;
		}

		// The SAS path starts the receiver without waiting for it to start.
		if (sasclient != null && sasclient.connected) {
			System.err.println("Connected to remote socket on applet host.");
			sasclient.open(local_port);
			start();
		}

		// Couldn't open Socket on browser host, try UDP socket in client
		else {
			sasclient = null;

			// Create a socket and assign a port number to it,
			// retrying with the next start port on failure.
			while (true) {
			try
				{
					if (local_port == 0) {
						if (protocol == IPX) {
							ipxSock = new IpxDatagramSocket();
							local_port = ipxSock.getLocalPort();
						} else {
							// conditional statement to handle ActiveX Scripting Host
							if (System.getProperty("browser", "")
							    .equals("ActiveX Scripting Host"))
								sock = new DatagramSocket(startLocalPort);
							else
								sock = new DatagramSocket();
							local_port = sock.getLocalPort();
						}
					} else {
						if (protocol == IPX)
							ipxSock = new IpxDatagramSocket(local_port);
						else
							sock = new DatagramSocket(local_port);
					}
				}
			catch (SocketException e)
				{
					if (API.DEBUG)
						if (client == null)
							API.client.debugPrint(e.toString());
						else
							client.debugPrint(e.toString());
					// Only the ActiveX path binds startLocalPort, so only its failure is retried with
					// the next start port (startLocalPort is static and shared by all sessions); any
					// other failure is thrown as in open().
					if (local_port != 0 || protocol == IPX || !System.getProperty("browser", "").equals("ActiveX Scripting Host"))
						throw new SnmpException(e.toString());
					startLocalPort++;
					continue;
				}

			// Starts the Receiver
			closeSocket = false;
			start();
			return;
			}

		}
	}

	boolean closeSocket = false;

	/**
	 * Close this session.
	 */
	public void close () {
		API.sessionList.removeElement(this);
	
		if (sasclient != null) {
			// On the SAS path the receiver thread is stopped directly, since no local socket
			// exists to close.
			stop();
			sasclient.close();
			return;
		}

		// Must be set before the socket is closed. The receive that fails on the closed socket
		// then ends the receiver instead of retrying.
		closeSocket = true;

		if (protocol == IPX)
			ipxSock.close(); 
		else
			sock.close(); // For IP
		if (API.DEBUG)
			if (client == null)
				API.client.debugPrint("Closed socket and stopping SnmpSession Receiver.");
			else
				client.debugPrint("Closed socket and stopping SnmpSession Receiver.");
		if (snmpcallback != null) {
			snmpcallback.stop();
			snmpcallback = null;
		}
	}



	private SnmpAPI API;
	private DatagramSocket sock;
	private IpxDatagramSocket ipxSock;
	private InetAddress address;
	private IpxAddress ipxAddress;

	/**
	 * Sends an SNMP request.  The contents of the packet depend on the type of the pdu given.
	 * @param pdu is a SnmpPDU object containing the PDU data.  <BR> 
	 *         Setting the PDU.address field overrides the PDU.remoteHost field.  
	 *         <BR> If <CODE>pdu.reqid</CODE> is already set we don't
	 *         change it (see genReqID() ).  <BR>
	 *        If the <CODE>pdu</CODE> already has parameters set (e.g. community, remotePort, timeout, retries),
	 *         then the session defaults are not used for them.
	 * @return <CODE>int</CODE> the request ID field of SNMP PDU is returned.
	 * @exception SnmpException is thrown for various reasons, including when the PDU is too large to encode
	 * within the encodeBufferSize bytes.
	 */
	public int send(SnmpPDU pdu) throws SnmpException {

		// Set PDU members to session defaults if not set

		pdu.version = version; 

		// Responses (-94) keep their request ID
		if (pdu.command != -94) {
			if (pdu.reqid == 0)
				pdu.reqid = API.genReqID();
		}

		if (protocol == IPX) {
			if (pdu.ipxAddress == null) {

				if (pdu.remoteHost == null && peername == null)
					throw new SnmpException("No remote IP address specified.");

				// Try to resolve the host name if PDU address not set
				// Cache peer address object to minimize lookups

				// If creating socket on applet host, we send
				// to the browser host.
				if (sasclient == null) {
					try {
						if (pdu.remoteHost == null) {
                            pdu.remoteHost = peername;
                            // This compares references, not contents. A lookup happens only when
                            // peername is a different String object from the one last cached.
                            if (cachedPeername != peername) {
                                cachedIpxAddress = IpxAddress.getByName(peername);
                            }
                            pdu.ipxAddress = cachedIpxAddress;
                            cachedPeername = peername;
						}
						else {
							pdu.ipxAddress = IpxAddress.getByName(pdu.remoteHost);
						}
					}
					catch (UnknownHostException e) {
						throw new SnmpException("Session Remote Host Unknown.");
					}
					// Add this in case of applet security throwing a SecurityException instead
					// of an UnknownHostException.
					catch (SecurityException e) { 
						throw new SnmpException ("Security Exception connecting to remote host");
					}
				}
				else
				{
					if (pdu.remoteHost == null) {
						pdu.remoteHost = peername;
					}
				}
			}

			// PDU address is set; the SAS client needs the host as a string
			else
			{
				if (sasclient != null) {
					pdu.remoteHost = SnmpIpAddress.netbToString(pdu.ipxAddress.getAddress());
				}
			}

			if (pdu.community == null)
				pdu.community = community;

			if (pdu.writeCommunity == null && writeCommunity != null) {
				pdu.writeCommunity = writeCommunity;
			}

			// A default port, once chosen, is stored in the session and used for every later send.
			if (remote_port == 0)
			{
				remote_port = 36879;
			}
		}

		else { // IP protocol
			if (pdu.address == null) {

				if (pdu.remoteHost == null && peername == null)
					throw new SnmpException("No remote IP address specified.");

				// Try to resolve the host name if PDU address not set
				// Cache peer address object to minimize lookups

				// If creating socket on applet host, we send
				// to the browser host.
				if (sasclient == null) {
					try {
						if (pdu.remoteHost == null) {
                            pdu.remoteHost = peername;
                            if (cachedPeername != peername) {
                                cachedIpAddress = InetAddress.getByName(peername);
                            }
                            pdu.address = cachedIpAddress;
                            cachedPeername = peername;
						}
						else {
							pdu.address = InetAddress.getByName(pdu.remoteHost);
						}
					}
					catch (UnknownHostException e) {
						throw new SnmpException("Session Remote Host Unknown.");
					}
					// Add this in case of applet security throwing a SecurityException instead
					// of an UnknownHostException.
					catch (SecurityException e) { 
						throw new SnmpException ("Security Exception connecting to remote host");
					}
				}
				else
				{
					if (pdu.remoteHost == null) {
						pdu.remoteHost = peername;
					}
				}
			}

			// PDU address is set; the SAS client needs the host as a string
			else
			{
				if (sasclient != null) {
					pdu.remoteHost = SnmpIpAddress.netbToString(pdu.address.getAddress());
				}
			}

			if (pdu.community == null)
				pdu.community = community;

			if (pdu.writeCommunity == null && writeCommunity != null) {
				pdu.writeCommunity = writeCommunity;
			}

			if (remote_port == 0)
			{
				remote_port = API.SNMP_PORT;
			}
		}

		// Zero means unset, so an explicit 0 for port, timeout or retries cannot be kept and the
		// session value is used.
		if (pdu.remotePort == 0)
			pdu.remotePort = remote_port;

		if (pdu.timeout == 0)
			pdu.timeout = timeout;
		if (pdu.retries == 0)
			pdu.retries = retries;


		// Encode the PDU if necessary

		if (pdu.alwaysEncode || pdu.data == null) {
			if (! pdu.encode(encodeBufferSize)) {
				if (API.DEBUG)
					System.err.println("Unable to encode PDU.");
				throw new SnmpException("Unable to encode PDU.");
			}
		}

		if (API.DEBUG) {
			if (client == null)
				API.client.debugPrint("Sent Type:"+pdu.command+" Request ID:"+pdu.reqid+" to "+pdu.address+"  : "+pdu.remotePort+"\nDATA\n"+printOctets(pdu.data,pdu.data.length));
			else
				client.debugPrint("Sent Type:"+pdu.command+" Request ID:"+pdu.reqid+" to "+pdu.address+"  : "+pdu.remotePort+"\nDATA\n"+printOctets(pdu.data,pdu.data.length));
		}

		// Place requests that expect a response in the request queue
		if (pdu.command == -96 ||
			pdu.command == -95 ||
			pdu.command == -93 ||
			pdu.command == -91)			{
			SnmpPDU d = null;
			pdu.time_sent = System.currentTimeMillis();
			pdu.time_expires = pdu.time_sent + pdu.timeout;

			// With cloneFlag set, the queue holds a copy, so later changes to the caller's PDU do
			// not affect resends.
			if (!pdu.cloneFlag)
				d = pdu;
			else
                {
                    d = pdu.copy();
                    if (d == null)
                        throw new SnmpException ("Cannot clone PDU");
                }

			enQ(requestList, d);
			if (API.DEBUG) {
				if (client == null)
					API.client.debugPrint("Placed PDU in request queue.");
				else
					client.debugPrint("Placed PDU in request queue.");
			}
		}

		// Send the data

		try {
			if (sasclient != null) {
				sasclient.send(pdu.remoteHost, pdu.remotePort, pdu.data);
			} else if (protocol == IPX) {
				ipxSock.send(new IpxDatagramPacket(pdu.data, pdu.data.length, pdu.ipxAddress, pdu.remotePort));
			} else {
                            // Sends on the IP socket are serialized with the resends made by
                            // monitorRequests.
                            synchronized (sendLock) {
				sock.send(new DatagramPacket(pdu.data, pdu.data.length, pdu.address, pdu.remotePort));
                            }
                        }
		}

		catch (IOException e) {
			e.printStackTrace();
			throw new SnmpException("IO error sending PDU.");
		}

		return pdu.reqid;

	}

	/**
	 * Sends an SNMP request and waits for the response.  The application does not need to
	 * implement an SnmpClient.  The response to the request is returned by this method.
	 * <P>
	 * Note: the user must be certain that the response will not come back in a different
	 * stage by another PDU, should there be more than one pending request.
	 * @param pdu is a SnmpPDU object containing the PDU data.  See <CODE>send</CODE> for
	 * a description of fields set automatically.
	 * @exception SnmpException see <CODE>send</CODE> for other reasons this may be thrown.
	 * @return a SnmpPDU object containing the response is returned, or null if the request timed out.
	 */
	public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {

		int	thisReqid;
        long	thisTimeout;
        int	thisMaxRetries;
		int retry;
		long endAt, retryTime;


		// Zero in the PDU means the session default, the same rule send applies.
		thisMaxRetries = pdu.retries == 0?retries:pdu.retries;
		thisTimeout = pdu.timeout == 0?timeout:pdu.timeout;
		// Overall wait budget for the synchronous request, which must outlast every resend. It
		// starts at timeout*(retries+2), and the loop below adds the doubled period of each retry.
		// With timeout 5000 and retries 2, that is 20000 + 10000 + 20000 = 50000 ms, and the check
		// below allows 1000 ms more.
		endAt = (System.currentTimeMillis()+(thisTimeout*(thisMaxRetries+2)));
		retryTime = thisTimeout;

		for (retry=1; retry <= thisMaxRetries; retry++) {
			retryTime += retryTime;
			endAt += retryTime;
		}

		// Send the PDU
		thisReqid = send(pdu);

		// Wait for response. Add a second to max wait time.
		SnmpPDU resp;
		while (true) {
			int chkresp = checkSyncResponse(thisReqid);
			if (chkresp ==  -1)
				return null;
			else if (chkresp > 0) {
				 resp = deQ(responseList, thisReqid);
				 break;
			}

			else if (System.currentTimeMillis() > endAt + 1000) {
				return null;
			}
		}

		return resp;

	}

	/**
	 * Returns 1 once the reqid is in the response queue, -1 if it has been reported as timed out,
	 * otherwise 0 after waiting up to one second. The wait releases the session monitor and is cut
	 * short by the notifyAll in enQ and deQ.
	 */
	synchronized int checkSyncResponse(int reqid) throws SnmpException {

		int[] curResponses = checkResponses();
			if (curResponses != null) {
				for (int i = 0; i < curResponses.length; i += 1) {
					if (reqid == curResponses[i])
						return 1;
				}
			}

		// checkTimeout removes the reqid when it reports it, so the timeout is seen here only
		// once.
		if (checkTimeout(reqid)) {
			return -1;
		}
		else {
			try {
				wait( 1000);
			} 
			catch (InterruptedException e) {}
		}
		return 0; 

	}

	/**
	 * Obtain the value of an MIB variable.
	 * @param oid is the OID of the MIB.
	 * @exception SnmpException 
	 * @return a SnmpVar object, or null if the request timed out.
	 */

	public SnmpVar get(String oid) throws SnmpException {
		SnmpOID askoid = new SnmpOID(oid,API);

		// An OID string that does not resolve to a value is rejected before anything is sent.
		if (askoid.toValue() == null)
			throw new SnmpException("Invalid OID String: "+oid);

		return(snmpRequest((byte) -96, askoid, null));
	}

	/**
	 * Obtain the value of an MIB variable.
	 * @param oid is the SnmpOID of the MIB.
	 * @return a SnmpVar object, or null if the request timed out.
	 * @exception SnmpException 
	 */
	public SnmpVar get(SnmpOID oid) throws SnmpException {

		return(snmpRequest((byte) -96, oid, null));
	}

	/**
	 * Does the GETNEXT primitive.  See <CODE>get</CODE> for arguments and return values.
	 */
	public SnmpVar getnext(String oid) throws SnmpException {
		SnmpOID askoid = new 	SnmpOID(oid,API);

		if (askoid.toValue() == null)
			throw new SnmpException("Invalid OID String: "+oid);

		return(snmpRequest((byte) -95, askoid, null));
	}

public SnmpVar getnext(SnmpOID oid) throws SnmpException {
		return(snmpRequest((byte) -95, oid, null));
	}


	/**
	 * Does the SET primitive.  See <CODE>get</CODE> for arguments and return values.
	 */
	public SnmpVar set(String oid,String iValue) throws SnmpException {
		
	
	
		SnmpOID askoid = new SnmpOID(oid,API);
	
		if (askoid.toValue() == null)
			throw new SnmpException("Invalid OID String: "+oid);

		// Converting the value string needs the OID's MIB node and its syntax. Without them no
		// SnmpVar can be built.
		if (askoid.node == null)
			throw new SnmpException("No MIB node for OID. Cannot convert set value string to SnmpVar");
		if (askoid.node.syntax == null)
			throw new SnmpException("Not leaf node. Cannot perform set operation");

		
		SnmpVar var = askoid.node.syntax.createVariable(iValue);

		return(snmpRequest((byte) -93, askoid, var));
	}

public SnmpVar set(SnmpOID oid, SnmpVar var) throws SnmpException {
		return(snmpRequest((byte) -93, oid, var));
	}


	SnmpVar snmpRequest(byte opCode, SnmpOID oid, SnmpVar var) throws SnmpException {

		SnmpPDU pdu = new SnmpPDU(API);

		pdu.command = opCode;

		// Set carries the given value. Get and getnext send the OID with a null value.
		if (opCode == -93) {
			SnmpVarBind oidVar = new SnmpVarBind();
			oidVar.oid = oid;
			oidVar.variable = var;
			pdu.variables.addElement(oidVar);
		}
		else
			pdu.addNull(oid);

		SnmpPDU respPdu = syncSend(pdu);
		if (respPdu == null)
            
        {
            return null;}
		else if (respPdu.version == SnmpAPI.SNMP_VERSION_1) 
        {
		// Version 1: a nonzero error status becomes an exception. A response with no variables
		// returns null.
		if (respPdu.errstat != 0) 
            {
			throw new SnmpException(SnmpException.exceptionString((byte)respPdu.errstat));
            }
		try {
			return(((SnmpVarBind)respPdu.variables.firstElement()).variable);
		}
        	catch (NoSuchElementException e) {return null;}
	}
        else if (respPdu.version == SnmpAPI.SNMP_VERSION_2C)
        {
		if (respPdu.errstat != 0)
        {
        	throw new SnmpException(SnmpException.exceptionString((byte)respPdu.errstat));
        }
            SnmpVarBind var_bnd = (SnmpVarBind)respPdu.variables.firstElement();
            // Version 2c: a per-varbind error index on the first binding is also raised as an
            // exception.
            if (var_bnd.varbindErrindex != 0) 
                throw new SnmpException(SnmpException.exceptionString((byte)var_bnd.varbindErrindex));
            else
                return(var_bnd.variable);
        }
        else
        {
            // Any other response version gives null, the same as a timeout.
            System.err.println("Invalid Version Number");
            return null;
        }
        
    }
	
	/**
	 * Checks if a response has been received from a remote host, and returns
	 * it if available.
	 * <P>
	 * Note: normally an application will receive responses via the SnmpClient interface.
	 *
	 * @param reqid is a unique number to identify the request/response pair.  If this
	 * argument is set to 0, then the first response packet in the received queue is returned.
	 * @return a SnmpPDU object is returned if a response is available in the receive
	 * queue of the SnmpSession object.  A <CODE>null</CODE> value is
	 * returned if no response is available.
	 */
	public SnmpPDU receive (int reqid) {
		// A reqid of 0 takes the first queued response. null means nothing matched yet.
		Thread.yield(); 
		return(deQ(responseList, reqid));
	}



	/**
	 * Check to see if the given reqid has timed out.
	 * <P>
	 * Timed out reqids are cached by the SnmpSession object, up to TIMEOUT_QUEUE_SIZE
	 * entries; the oldest entry is dropped when the cache is full.  A reqid is removed
	 * from the cache once it has been reported here.
	 *
	 * @param reqid is a unique number to identify the request/response pair.  .
	 * @return TRUE is timed out, FALSE if not.

	 */
	public boolean checkTimeout (int reqid) {

		// Each timeout is reported once. The entry is removed on the first match, so a second call
		// returns false.
		for (Enumeration e = timeouts.elements() ; e.hasMoreElements() ;) {
	     		Integer timedOutId = (Integer)e.nextElement();
		   	if (reqid == timedOutId.intValue()) {
				// Take this ID out of the timed out list since we've already
				// told the user
				timeouts.removeElement(timedOutId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Obtain list of request IDs for which responses have been recevied.
	 *
	 * @return The Request IDs of the PDUs in the receive queue are returned as an int array.
	 * If the receive queue is empty, <CODE>null</CODE> is returned.
	 */

	public synchronized int[] checkResponses() {
		int qsize = responseList.size();
		// An empty queue gives null, not an empty array.
		if (qsize == 0)
			return null;

		int[] reqids = new int[qsize];
		
		for (int i = 0; i < reqids.length; i++) 
			reqids[i] = ((SnmpPDU)responseList.elementAt(i)).reqid;

		return(reqids);

	}

	/**
	 * notifyAll wakes threads waiting in checkSyncResponse.
	 */
	synchronized void enQ(Vector queue, SnmpPDU pdu) {
		queue.addElement(pdu);
		notifyAll();
	}

	/**
	 * Removes and returns the first PDU matching reqid, or the first PDU at all when reqid is 0. A
	 * null queue or no match gives null.
	 */
	synchronized SnmpPDU deQ(Vector queue, int reqid) {
		SnmpPDU pdu;

		if (queue == null)
			return null;

		for (Enumeration e = queue.elements() ; e.hasMoreElements() ;) {
			pdu = (SnmpPDU)e.nextElement();
			if (reqid == 0 || pdu.reqid == reqid) {
				queue.removeElement(pdu);
				// We want to wakeAll sync'd threads
				notifyAll();
				return pdu;
			}
		}

		return null;

	}

	synchronized void monitorRequests() {

		// Check if we need to resend any PDUs, or get rid of expired ones
	for (Enumeration e = requestList.elements() ; e.hasMoreElements() ;) {
            SnmpPDU pdu = (SnmpPDU)e.nextElement();
 


		if (System.currentTimeMillis() > pdu.time_expires) {

			// PDU has expired, do we resend or delete?

			if (pdu.retries <= 0) {
			     deQ(requestList, pdu.reqid);
                
				if (client == null) {
					// An SnmpAPI acting as its own client gets no callback. Only the timeouts list
					// records the failure, and syncSend polls that list.
					if (API.client != null && !(API.client instanceof SnmpAPI)) {
						if (CALLBACK_THREAD) {
							if (snmpcallback == null) {
								snmpcallback = new SnmpCallback(protocol);
								snmpcallback.start();
							}
							snmpcallback.enQ(API.client, this, null, pdu.reqid);
						} else
							API.client.callback(this, null, pdu.reqid);
					}
				}
				else {
					if (CALLBACK_THREAD) {
						if (snmpcallback == null) {
							snmpcallback = new SnmpCallback(protocol);
							snmpcallback.start();
						}
						snmpcallback.enQ(client, this, null, pdu.reqid);
					} else
						client.callback(this, null, pdu.reqid);
				}

				// Cache the reqid of the timed out PDU
				if (timeouts.size() >= TIMEOUT_QUEUE_SIZE)
					timeouts.removeElementAt(0);
				timeouts.addElement(Integer.valueOf(pdu.reqid));
				if (API.DEBUG)
					if (client == null)
						API.client.debugPrint("Timed out: no more retries to "+(pdu.remoteHost == null?pdu.address.toString():pdu.remoteHost)+"  : "+pdu.remotePort+"  ReqID: "+pdu.reqid);
					else
						client.debugPrint("Timed out: no more retries to "+(pdu.remoteHost == null?pdu.address.toString():pdu.remoteHost)+"  : "+pdu.remotePort+"  ReqID: "+pdu.reqid);

			}
			else 
            		{
				// Resend and double the timeout period
				pdu.retries -= 1;
				try {
					if (sasclient != null)
						sasclient.send(pdu.remoteHost,pdu.remotePort,pdu.data);
					else if (protocol == IPX)
						ipxSock.send(new IpxDatagramPacket(pdu.data, pdu.data.length, pdu.ipxAddress, pdu.remotePort));
					else
                	synchronized (sendLock) {
						sock.send(new DatagramPacket(pdu.data, pdu.data.length, pdu.address, pdu.remotePort));
                    		}
			    }
				catch (IOException ioe) {
					if (sasclient != null)
						System.err.println("IO error resending to "+pdu.remoteHost+"  : "+Integer.toString(pdu.remotePort));
					else
						System.err.println("IO error resending to "+pdu.address.toString()+"  : "+Integer.toString(pdu.remotePort));
					ioe.printStackTrace();

				}
				if (API.DEBUG)
					if (client == null)
						API.client.debugPrint("Timed out: Resent to "+pdu.address.toString()+"  : "+pdu.remotePort+"  ReqID: "+pdu.reqid);
					else
						client.debugPrint("Timed out: Resent to "+pdu.address.toString()+"  : "+pdu.remotePort+"  ReqID: "+pdu.reqid);
                		long timeout_period = pdu.time_expires - pdu.time_sent;
                		pdu.time_sent = System.currentTimeMillis();
                		// Each resend doubles the period the PDU had before. A 5000 ms timeout
                		// expires 5000, then 10000, then 20000 ms after each send, which is the
                		// growth syncSend's deadline allows for.
                		pdu.time_expires = pdu.time_sent + 2 * timeout_period;

			} // If retries remaining

		} // If PDU expired

              }
		// Make sure response queue does not exceed defined size
        int qsize = responseList.size() - RESP_QUEUE_SIZE ;

		// qsize is negative or zero when the queue is within RESP_QUEUE_SIZE, so nothing is
		// bumped. Each bumped response is the oldest one, and its reqid is recorded as timed out
		// so a waiting syncSend returns null for it.
		for (int i = 0; i < qsize; i++) {
			SnmpPDU pdu = deQ(responseList, 0);
			// Cache the reqid of the bumped PDU
			if (timeouts.size() >= TIMEOUT_QUEUE_SIZE)
				timeouts.removeElementAt(0);
			timeouts.addElement(Integer.valueOf(pdu.reqid));
			if (API.DEBUG)
			if (client == null)
					API.client.debugPrint("Resp Queue full: bumped reqid "+pdu.reqid);
				else
					client.debugPrint("Resp Queue full: bumped reqid "+pdu.reqid);
		}

	}

	Vector requestList = new Vector();
	Vector responseList = new Vector();
	// The reqids for which a request timed out or a response was bumped
	Vector timeouts = new Vector();
	int reqListBegin;
	int respListBegin;
	int timeoutListBegin;
	int RESP_QUEUE_SIZE = 100;

	// Max number of cached timed-out reqids
	int TIMEOUT_QUEUE_SIZE = 50;
	SnmpCallback snmpcallback;

   	int socketTimeout;
   	int socketDelay;
   	protected int maxDatagramReceiveBuffer = 8000;
   	public String writeCommunity;

	private Object sendLock;


	// Runs until the socket is closed, receiving packets and handing them on
	private void receiver() {

		if (API.DEBUG) {
			if (client == null)
				API.client.debugPrint("Starting Receiver on this session");
			else
				client.debugPrint("Starting Receiver on this session");
		}
		// The buffer is allocated once, with the size in effect when the receiver starts.
		byte[] data = new byte[maxDatagramReceiveBuffer];
		try
			{
				// A socketTimeout of 0 leaves receive blocking with no timeout. With a timeout
				// set, each expiry sleeps socketDelay and reads again until closeSocket is set.
				if (protocol == IP && sock != null) 
					sock.setSoTimeout(socketTimeout);
				if (protocol == IPX && ipxSock != null)
					ipxSock.setSoTimeout(socketTimeout);
			}
			catch (Exception e)
				{	System.err.println("Failed set timeout : "+ e.getMessage());	}
		while (true) { 
			if (sock == null && ipxSock == null && sasclient == null) {
				Thread.yield();	
				continue; 
			}

			DatagramPacket pack = null;
			IpxDatagramPacket ipxPack = null;
			if (protocol == IPX)
				ipxPack = new IpxDatagramPacket(data, maxDatagramReceiveBuffer);
			else 
				pack = new DatagramPacket(data, maxDatagramReceiveBuffer);
			try {
			         if(sasclient == null){
			               receiverStrt = true;
			               while(true) {
			                   try {
			                       if (protocol == IPX)
                                    ipxSock.receive(ipxPack);
			                       else
                                    sock.receive(pack);
			                       break;
			                   }
			                   // On a read timeout, wait and start receiving again
					   catch (InterruptedIOException iioe){
			                       if (!closeSocket) {
                                    try {
                                        sleep(socketDelay);
                                    }catch(InterruptedException ie){}
                                    continue;
                                } else break;
						   }
			               }
			         } else sasclient.receive();
			} catch (IOException ioe) {
			    // On the plain-socket path an IO error retries the receive unless the session is
			    // closing. On the SAS path it ends the receiver.
			    if(sasclient == null){
                   	if (closeSocket)
                        break;
                    else
						continue;
                } else {
            	    System.err.println("Receive error: Aborting session receiver");
                	return;
           	 	}		
			}
    		  catch(SnmpException senex) {
			     System.out.println("Receive error: Ignoring the Received message and starting receiver again");
			     continue;
            }
			if (closeSocket) {
				if (protocol == IPX)
					ipxSock.close();
				else 
					sock.close();

				if (API.DEBUG)
					if (client == null)
						API.client.debugPrint("Closed socket and stopping SnmpSession Receiver.");
					else
						client.debugPrint("Closed socket and stopping SnmpSession Receiver.");
				return;
			}
			
			SnmpPDU pdu = null;
			try 
			{
			 if ( sasclient != null ) {
			     pdu = new SnmpPDU(API,sasclient.data);
               	 	     pdu.time_received = System.currentTimeMillis();
			     SnmpPDU reqPdu = deQ(requestList, pdu.reqid);
			     if (reqPdu != null) { 
			         pdu.time_sent = reqPdu.time_sent;
				 // Replies to sets are flagged so processPacket checks them against
				 // writeCommunity.
				 if (reqPdu.command == -93 && writeCommunity != null) 
                                 	pdu.useWriteValidate = true;
                 	     } else if (pdu.command == -94)
                       			continue; // Drop responses that match no pending request
                        	   pdu.remoteHost = sasclient.remoteHost;
                        	   pdu.remotePort = sasclient.port;

			 } else if (protocol == IPX) {
					int packetlen = ipxPack.getLength();
					byte[] tmp_data = new byte[packetlen];
					// The received bytes are copied out because the shared receive buffer is
					// overwritten by the next packet.
					System.arraycopy(ipxPack.getData(), 0, tmp_data, 0, packetlen);
					pdu = new SnmpPDU(API,tmp_data);
               	 		pdu.time_received = System.currentTimeMillis();

					// Removing the matched request stops monitorRequests from resending or timing
					// it out. A reply to a set is validated against writeCommunity when one is
					// configured.
					SnmpPDU reqPdu = deQ(requestList, pdu.reqid);
					if (reqPdu != null) { 
						pdu.time_sent = reqPdu.time_sent;
						if (reqPdu.command == -93 && writeCommunity != null) 
						       pdu.useWriteValidate= true;
					} else if (pdu.command == -94)
						continue; // Drop responses that match no pending request

			 } else {
                         	int packetlen = pack.getLength();
                        	byte[] tmp_data = new byte[packetlen];
                        	System.arraycopy(pack.getData(), 0, tmp_data, 0, packetlen);
                        	pdu = new SnmpPDU(API,tmp_data);
               	 		pdu.time_received = System.currentTimeMillis();

				SnmpPDU reqPdu = deQ(requestList, pdu.reqid);
				if (reqPdu != null) { 
					pdu.time_sent = reqPdu.time_sent;
				if (reqPdu.command == -93 && writeCommunity != null) 
                                	pdu.useWriteValidate= true;
                	} else if (pdu.command == -94)
						continue; // Drop responses that match no pending request
			 }
		
				if (CALLBACK_THREAD) {
					if (snmpcallback == null) {
						snmpcallback = new SnmpCallback(protocol);
						snmpcallback.start();
					}
					if (protocol == IPX)
						snmpcallback.enQ(ipxPack, this, pdu);
					else if (protocol == IP)
						snmpcallback.enQ(pack, this, pdu);
				} else 
					if (protocol == IPX)
						processPacket(ipxPack,pdu);
					else 
						processPacket(pack,pdu);
			}
			catch (SnmpException e) {
				System.err.println ("Error decoding Packet: " + e);
				continue;
			}

		} // while 
	} // receiver

	void processPacket(DatagramPacket pack, SnmpPDU pdu) {
		int packetlen = pdu.data.length;
		int	reqid = pdu.reqid;
		// With a SAS client, remoteHost and remotePort are already set by the receiver from the
		// SAS client, and pack is empty.
		if (sasclient == null) {
			pdu.address = pack.getAddress();	
			pdu.remotePort = pack.getPort();
			pdu.remoteHost = SnmpIpAddress.netbToString(pdu.address.getAddress());
		}

		// Can see the packets coming if required
		if (API.DEBUG) {
			String packetPrint = printOctets(pdu.data,packetlen);
		if (client == null)
				API.client.debugPrint("Packet from: "+pdu.remoteHost+"  : "+pdu.remotePort+"\nDATA:\n"+packetPrint+"\n");
			else
				client.debugPrint("Packet from: "+pdu.remoteHost+"  : "+pdu.remotePort+"\nDATA:\n"+packetPrint+"\n");
				
		}

		try {
			pdu.decode();

		}

		catch (SnmpException e) {
				String packetPrint = printOctets(pdu.data,packetlen);
				System.err.println ("Error decoding Packet: " + e);	
				System.err.println ("Packet from: "+pdu.remoteHost+"  : "+pdu.remotePort+"\nDATA:\n"+packetPrint+"\n");
				pdu = null;
		}
		if (pdu != null) {

			if (API.DEBUG)
				if (client == null)
					API.client.debugPrint("Packet ReqID: "+reqid);
				else
					client.debugPrint("Packet ReqID: "+reqid);
			boolean useWriteCommunity = false;  
                        if (pdu.command == -93 && writeCommunity != null)
                             useWriteCommunity = true;
                        if (pdu.useWriteValidate)
                             useWriteCommunity = true;
			// Authentication uses writeCommunity for set PDUs and for replies to sets, and
			// community otherwise. With community null and no write case, packets are not
			// authenticated.
			if (community != null || useWriteCommunity) {

				if (client == null) {
					if (API.client != null && !(API.client.authenticate(pdu, (useWriteCommunity ? writeCommunity : community))))  {
						API.client.debugPrint("Authentication failure: Our Community: "+community+", Received: "+pdu.community);
						// A PDU that fails to decode or authenticate becomes null, and the null is
						// still passed on to a client below with its original reqid.
						pdu = null;
					}
				}
				else if (! client.authenticate(pdu, (useWriteCommunity ? writeCommunity : community))) {
					client.debugPrint("Authentication failure: Our Community: "+community+", Received: "+pdu.community);
					pdu = null;
				}
			}
		}

		//		
		// Send data to client for callback
		//
		if (client == null) {
			if (API.client != null && !(API.client instanceof SnmpAPI)) {
				if (CALLBACK_THREAD) {
					if (snmpcallback == null) {
						snmpcallback = new SnmpCallback(protocol);
						snmpcallback.start();
					}
					// With a callback thread the PDU is handed off and never placed in the
					// response queue.
					snmpcallback.enQ(API.client, this, pdu, reqid);
					return;
				} else {
					// A callback that returns true consumes the PDU. Otherwise it falls through to
					// the response queue, where syncSend and receive look for it.
					if (API.client.callback(this, pdu, reqid))
						return;
				}
			}
		}
		else {
			if (CALLBACK_THREAD) {
				if (snmpcallback == null) {
					snmpcallback = new SnmpCallback(protocol);
					snmpcallback.start();
				}
				snmpcallback.enQ(client, this, pdu, reqid);
				return;
			} else {
				if (client.callback(this, pdu, reqid))
					return;
			}
		}

		// If the client does not handle the message, place it in the
		// response queue and notify any threads doing an wait
		if (pdu != null)
			enQ(responseList, pdu);
	}


	void processPacket(IpxDatagramPacket pack, SnmpPDU pdu) {
		int packetlen = pdu.data.length;
		int	reqid = pdu.reqid;

		// With a SAS client, remoteHost and remotePort are already set by the receiver, and pack is empty.
		if (sasclient == null) {
			pdu.ipxAddress = pack.getAddress();	
			pdu.remotePort = pack.getPort();
			pdu.remoteHost = SnmpIpAddress.netbToString(pdu.ipxAddress.getAddress());
		}

		// Can see the packets coming if required
		if (API.DEBUG) {
			String packetPrint = printOctets(pdu.data,packetlen);
		if (client == null)
				API.client.debugPrint("Packet from: "+pdu.remoteHost+"  : "+pdu.remotePort+"\nDATA:\n"+packetPrint+"\n");
			else
				client.debugPrint("Packet from: "+pdu.remoteHost+"  : "+pdu.remotePort+"\nDATA:\n"+packetPrint+"\n");
				
		}

		try {
			pdu.decode();

		}

		catch (SnmpException e) {
				String packetPrint = printOctets(pdu.data,packetlen);
				System.err.println ("Error decoding Packet: " + e);	
				System.err.println ("Packet from: "+pdu.remoteHost+"  : "+pdu.remotePort+"\nDATA:\n"+packetPrint+"\n");
				pdu = null;
		}
		if (pdu != null) {

			if (API.DEBUG)
				if (client == null)
					API.client.debugPrint("Packet ReqID: "+reqid);
				else
					client.debugPrint("Packet ReqID: "+reqid);
			// IPX packets are authenticated with community only. writeCommunity is not applied
			// here.
			if (community != null) {

				if (client == null) {
					if (API.client != null && !(API.client.authenticate(pdu, community)))  {
						API.client.debugPrint("Authentication failure: Our Community: "+community+", Received: "+pdu.community);
						pdu = null;
					}
				}
				else if (! client.authenticate(pdu, community)) {
					client.debugPrint("Authentication failure: Our Community: "+community+", Received: "+pdu.community);
					pdu = null;
				}
			}
		}

		//		
		// Send data to client for callback
		//
		if (client == null) {
			if (API.client != null && !(API.client instanceof SnmpAPI)) {
				if (CALLBACK_THREAD) {
					if (snmpcallback == null) {
						snmpcallback = new SnmpCallback(protocol);
						snmpcallback.start();
					}
					snmpcallback.enQ(API.client, this, pdu, reqid);
					return;
				} else {
					if (API.client.callback(this, pdu, reqid))
						return;
				}
			}
		}
		else {
			if (CALLBACK_THREAD) {
				if (snmpcallback == null) {
					snmpcallback = new SnmpCallback(protocol);
					snmpcallback.start();
				}
				snmpcallback.enQ(client, this, pdu, reqid);
				return;
			} else {
				if (client.callback(this, pdu, reqid))
					return;
			}
		}

		// If the client does not handle the message, place it in the
		// response queue and notify any threads doing an wait
		if (pdu != null)
			enQ(responseList, pdu);
	}

	/**
	 * Hex dump with 20 bytes per line, each byte as two lowercase digits and a space. For example,
	 * 25 bytes give a line of 20 and a line of 5. length is clamped to the array size.
	 */
	String printOctets(byte[] data,int length) {
		StringBuffer retVal = new StringBuffer();
		String tmp;
		int cnt = 0;
		if (data.length < length)
			length = data.length;
		for (int i = 0; i < length; i++) {
			// cnt restarts at 1 because the byte being printed is the first of the new line.
			if (cnt++ > 19) {
				retVal.append("\n");
				cnt = 1;
			}
			if ((tmp = Integer.toString((ASNTypes.byteToInt(data[i])),16)).length() < 2)
				tmp = "0"+tmp;
			retVal.append(tmp+" ");
		}
		return(retVal.toString());
	}

}
