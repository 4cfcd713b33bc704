// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): one client connection of a server.
package de.kapsi.net.daap;

public abstract class DaapConnection {
	final DaapServerBIO server;
	/** true while a song is streamed on this connection */
	volatile boolean audio;

	DaapConnection(DaapServerBIO server) {
		this.server = server;
	}
}
