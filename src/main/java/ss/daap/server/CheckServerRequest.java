/*
 * Builds a DAAP request that logs each arrival and stamps its construction time into a shared
 * static field, which other code can read to see when the last check came in.
 */
package ss.daap.server;

import de.kapsi.net.daap.DaapConnection;
import de.kapsi.net.daap.DaapRequest;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckServerRequest extends DaapRequest {
	static private final Log LOG = LogFactory.getLog(CheckServerRequest.class);
	
	String requestLine = "";
	
	public static long lastHit = 0;
	
	public CheckServerRequest(DaapConnection connection,String str) throws URIException {
		super(connection, str);
		// Every new instance overwrites this, so it holds only the latest time, in milliseconds
		// since the epoch.
		lastHit = System.currentTimeMillis();
		LOG.info("Receieved ping from IP check...");
	}

	/**
	 * Always reports the request as known, whatever its request line.
	 */
	public boolean isUnknownRequest() {
		return false;
	}
}
