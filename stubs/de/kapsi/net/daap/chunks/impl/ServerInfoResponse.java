// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the /server-info answer (msrv); its fields are added by the library.
package de.kapsi.net.daap.chunks.impl;

import de.kapsi.net.daap.chunks.ContainerChunk;

public class ServerInfoResponse extends ContainerChunk {
	public ServerInfoResponse() {
		super("msrv", "dmap.serverinforesponse");
	}
}
