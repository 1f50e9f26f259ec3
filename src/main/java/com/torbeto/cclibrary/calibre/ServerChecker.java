package com.torbeto.cclibrary.calibre;

import com.torbeto.cclibrary.AppUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Iterator;

/**
 * Checks certain characteristics of a server address.
 *
 */
public class ServerChecker {

	/**
	 * For each element of servers1 check if a server with the same host and port is in servers2.
	 * If it is not there, add it to servers2.
	 * 
	 * @param servers1 the servers to add
	 * @param servers2 the list the new servers are added to
	 */
	public static void mergeServers(ServerList servers1, ServerList servers2) {
		// servers2 keeps its existing entries, and the first entry seen for a host and port wins.
		for (ServerAddress server1 : servers1) {
			boolean duplicate_found = false;
			Iterator<ServerAddress> iterator = servers2.iterator();
			while (iterator.hasNext()) {
				ServerAddress server2 = iterator.next();
				// Duplicates are matched on host and port only. Names are ignored.
				if (server1.getHost().equals(server2.getHost()) && server1.getPort() == server2.getPort()) {
					duplicate_found = true;
					AppUtils.logAtLevelFormatted(10, "Networking: identical mdns & broadcast host %s %d", server2.getHost(), server2.getPort());
					break;
				}
			}
			if (!duplicate_found) {
				servers2.add(server1);
			}
		}
		
	}
	
	/**
	 * Check if can connect to ip_address:port.
	 * If is_url == true then ignores port
	 * If is_url == false and port == 0 then returns false
	 * @param ip_address to test as String
	 * @param port may not be 0 if !is_url
	 * @return true if a connection can be made.
	 */
	public static boolean canConnect(String ip_address, int port, boolean is_url) {
		// A non-URL entry with port 0 counts as unset and is not tried.
		if (!is_url && (port == 0)) {
			return false;
		}
		AppUtils.logAtLevelFormatted(10, "Networking: checking if connect possible to ip:port %s:%d", ip_address, port);

		if (is_url) {
			try {
				URI uri = new URI(ip_address);
				// For a URL, the port argument is discarded and taken from the URI.
				ip_address = uri.getHost(); //strip host name out of the URI. 
				port = uri.getPort();
				if (port < 0) {		// no port given, use the default of the scheme
					if (uri.getScheme().equalsIgnoreCase("http")) {
						port = 80;
					} else 
					if (uri.getScheme().equalsIgnoreCase("https")) {
						port = 443;
					} else {
						// Other schemes report success without trying to connect.
						return true;// other schemes are not checked
					}
				}
			} catch (Throwable t) {
				//url not valid.
				AppUtils.logAtLevelFormatted(10, "Networking: Failed connect to %s:%d", ip_address, port);
				return false;
			}
		}
		try {
			Socket socket = new Socket();
			// Math.max(200, 2300) is always 2300 ms.
			socket.connect(new InetSocketAddress(ip_address, port), Math.max(200, 2300));
			socket.close();
			AppUtils.logAtLevelFormatted(10, "Networking: Can connect to %s:%d", ip_address, port);
		} catch (Throwable t) {
			AppUtils.logAtLevelFormatted(10, "Networking: Failed connect to %s:%d", ip_address, port);
			return false;
		}
		return true;
	}

}
