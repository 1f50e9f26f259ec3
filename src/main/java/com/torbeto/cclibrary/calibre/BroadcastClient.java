package com.torbeto.cclibrary.calibre;

import com.torbeto.cclibrary.AppUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Object to send broadcast requests to all network addresses 
 * and then receive the responses from Calibre servers that are running.  
 * <p>
 * This works with any number of interfaces and multiple ports, so one response 
 * may be returned for two or more interfaces.
 * As a result the required call sequence is:
 * <ol><li>(optional) constructor</li>
 *     <li>broadcast()</li>
 *     <li>collectResponses()</li>
 *     <li>object disposed</li>
 * </ol>
 * Each call of broadcast() replaces the list of sockets, so only the sockets of the last
 * broadcast are read by collectResponses().
 */
public class BroadcastClient{

	/**
	 * Set once in the constructor and used by collectResponses() to choose where the port comes
	 * from.
	 */
	private boolean legacyFormat;		//true if the port is taken from after the comma of a response
	
	/**
	 * A socket is opened per interface address and per port. Replies are read from the same socket
	 * that sent the request.
	 */
	private static final int[] PORTS = new int[]{
		54982,
		48123,
		39001,
		44044,
		59678
	}; 
	
	/**
	 * Holds null where a socket could not be opened or was closed after a failed send.
	 * collectResponses() skips those.
	 */
	ArrayList<DatagramSocket> sockets; //broadcast opens a socket per interface address and port
	
	/**
	 * Create without broadcasting.
	 *@param legacyFormat_ if true, the port is taken from after the comma of a response, otherwise from the name;port part before it
	 */
	public BroadcastClient(boolean legacyFormat_) {
		legacyFormat = legacyFormat_;
	}

	/** 
	 * Broadcast a packet with the host name of this device as the payload
	 * on each IPv4 interface of the device, to each of the known ports.
	 */
	public void broadcast() {
		AppUtils.logAtLevel(10,"WDConnection: Broadcasting ...");
		ArrayList<InetAddress> addresses = getInterfaceAddresses();
		// Replaced on each call, so only the latest broadcast's sockets are read.
		sockets = new ArrayList<DatagramSocket>();
		boolean sent = false;
		for (InetAddress addr : addresses) {
			// Only non-loopback IPv4 addresses are used, because the target is the IPv4 limited
			// broadcast address.
			if (addr != null && !addr.isLoopbackAddress()) { // if not loopback
				if (addr instanceof Inet4Address) {
					sent |= sendBroadcastOn(addr);
				}
			}
		}
		// Also reached when the device has no usable interface address.
		if (!sent) { // no suitable addresses found or nothing could be sent, so try
						// without binding to an address
			sendBroadcastOn(null);
		}
	}

	private boolean sendBroadcastOn(InetAddress addr) { 
		boolean sent = false;
		for (int port : PORTS) {
			// The null slot is added before opening, so index last is valid in the catch blocks. A
			// socket that fails to open leaves null behind.
			sockets.add(null);
			int last = sockets.size() - 1;
			try {
				if (addr == null) {
					// not bound to a specific address
					sockets.set(last, new DatagramSocket(port));
				} else {
					sockets.set(last, new DatagramSocket(port, addr));
				}
				// the payload is the host name of this device
				byte[] buffer = InetAddress.getLocalHost().getHostName().getBytes();

				// Limited broadcast to the same port the socket is bound to.
				InetSocketAddress to_send_on = new InetSocketAddress("255.255.255.255", port);
				DatagramPacket udp_message = new DatagramPacket(buffer, buffer.length, to_send_on);
				sockets.get(last).send(udp_message);
				sent = true; // successful send on at least one socket
			} catch (SocketException e) { // failed to open socket, so skip it
			} catch (IOException e) {
				AppUtils.logDebugException("UDP Broadcast Exception", e);
				if (sockets.get(last) != null) {
					sockets.get(last).close(); // especially if send fails
					sockets.set(last, null);
				}
				try {
					// addr is null in the unbound fallback. The resulting exception is swallowed,
					// since this is only logging.
					AppUtils.logFormatted("IP address of exception: %s", addr.getHostAddress());
				} catch (Throwable t) {
					//this is just logging, trash it
				}
			} 
		}//for ports...
		return sent;
	}

	/**
	 * 
	 * @return all addresses of all interfaces of the device, not only the IPv4 ones we use
	 */
	public ArrayList<InetAddress> getInterfaceAddresses() {
		ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();
		try {
			for (Iterator<NetworkInterface> ifcs = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); ifcs
					.hasNext();) {
				NetworkInterface nif = ifcs.next();
				for (Iterator<InetAddress> ifcAddrs = Collections.list(nif.getInetAddresses()).iterator(); ifcAddrs.hasNext();) {
					addrs.add(ifcAddrs.next());
				}
			}
		} catch (Exception e) {
			//empty list is the answer
		}
		return addrs;
	}
	
	/**
	 * Store any replies received, then close the sockets.
	 * Each socket is read in a loop until it times out, so all waiting responses are collected. 
	 * There is no attempt to eliminate duplicates.
	 */
	public ServerList collectResponses() {
		ServerList addrs = new ServerList();
		for (DatagramSocket ds : sockets) {
			if (ds == null) {
				continue;// this socket could not be opened, try the next
			}
			// Reads until receive() times out, so every queued reply on this socket is taken. The
			// socket is closed on the way out.
			while (true) {// loop multiple times on this datagram socket
				try {
					// 500-byte buffer: a longer reply is cut to 500 bytes.
					DatagramPacket messageFromServer = new DatagramPacket(new byte[500], 500);
					// A 1 ms wait means only replies that have already arrived are collected.
					ds.setSoTimeout(1); // wait for up to this time for something to arrive, else
										// receive throws an exception
					ds.receive(messageFromServer);
					int length = messageFromServer.getLength();
					String response_from_server = new String(messageFromServer.getData(), 0, length);
					AppUtils.logAtLevelFormatted(10, "WDConnection: received broadcast response %s, address %s", response_from_server, messageFromServer.getAddress().getHostAddress());
					if (response_from_server.equals("localhost")) {
						continue;// discard rogue local server
					}
					// Example "name;23456,8080": the name is "name". In the default format the
					// port is 23456, in legacy format it is 8080.
					String[] response = response_from_server.split(","); // response would be eg:"name;23456,8080"
					if (response.length != 2) { // discard any strange responses
						continue;
					}
					String name = response[0]; // name;23456
					String[] parts = name.split(";"); // name;port
					if (parts.length == 2) {
						name = parts[0]; // name without the port number
					}
					int port;
					if (legacyFormat) {
						port = Integer.parseInt(response[1]); // this as the port
					} else {
						if (parts.length != 2) { // strange response, discard
							continue;
						}
						port = Integer.parseInt(parts[1]);
					}
					// The host is the sender's packet address, not anything taken from the
					// payload.
					addrs.add(new ServerAddress(messageFromServer.getAddress().getHostAddress(), port, name, false));
				} catch (IOException e) { // should be a socket timeout exception
					// no more messages available on this socket
					ds.close();
					break;
				} catch (Exception e) {
					// ignore malformed responses and keep reading
					continue;
				}

			}

		}
		return addrs;
	}

}
