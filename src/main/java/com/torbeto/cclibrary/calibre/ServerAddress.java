package com.torbeto.cclibrary.calibre;

/**
 * Address of one Calibre server: host and port, the name to display for it, and whether it is the
 * address the user entered (fixed) rather than one found by broadcast or mdns.
 */
public class ServerAddress implements Comparable<ServerAddress> {
	private final String host;
	private final int port;
	private String name;
	private final boolean fixed;

	public ServerAddress(String host, int port, String name, boolean fixed) {
		this.host = host;
		this.port = port;
		this.name = name;
		this.fixed = fixed;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * @return host and port as "host:port", for the logs
	 */
	public String getAddress() {
		return host + ":" + port;
	}

	/**
	 * Servers are listed by the name shown to the user, ignoring case.
	 */
	@Override
	public int compareTo(ServerAddress other) {
		return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
	}
}
