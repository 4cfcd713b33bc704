// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the server's name, address, limits and login method.
package de.kapsi.net.daap;

import java.net.InetSocketAddress;

public class DaapConfig {
	/** Clients log in with a password (checked by the DaapAuthenticator, when it requires one). */
	public static final int PASSWORD = 1;
	/** HTTP Basic authentication, the only scheme served. */
	public static final int BASIC_SCHEME = 0;

	private String serverName = "DAAP server";
	private InetSocketAddress address = new InetSocketAddress(3689);
	private int maxConnections = 10;
	private int backlog = 0;
	private int authenticationMethod = 0;
	private int authenticationScheme = BASIC_SCHEME;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public InetSocketAddress getInetSocketAddress() {
		return address;
	}

	public void setInetSocketAddress(int port) {
		address = new InetSocketAddress(port);
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	/** The listen backlog of the server socket, 0 for the system's default. */
	public int getBacklog() {
		return backlog;
	}

	int getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(int method) {
		authenticationMethod = method;
	}

	public void setAuthenticationScheme(int scheme) {
		authenticationScheme = scheme;
	}

	@Override
	public String toString() {
		return "DaapConfig(" + serverName + ", " + address + ", max " + maxConnections + ", auth " + authenticationMethod + "/" + authenticationScheme + ")";
	}
}
