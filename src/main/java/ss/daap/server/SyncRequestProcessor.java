/*
 * A request processor that leaves processing to the base class but keeps its own reference to the
 * response factory, so not-found responses are built straight from that factory.
 */
package ss.daap.server;

import de.kapsi.net.daap.DaapRequest;
import de.kapsi.net.daap.DaapRequestProcessor;
import de.kapsi.net.daap.DaapResponse;
import de.kapsi.net.daap.DaapResponseFactory;

import java.io.IOException;

import ss.util.log.Log;

public class SyncRequestProcessor extends DaapRequestProcessor
{
	DaapResponseFactory factoryCopy;

	static Log log = Log.getLog("DaapServer - SyncRequestProcessor");

	public SyncRequestProcessor(DaapResponseFactory factory)
	{
		super(factory);
		// Kept so that createNotFoundResponse can reach the same factory.
		factoryCopy = factory;
	}

	public DaapResponse process(DaapRequest request) throws IOException
	{
		DaapResponse r = super.process(request);
		return r;
	}

	public DaapResponse createNotFoundResponse(DaapRequest request)
			throws IOException
	{
		// Uses the factory passed to the constructor.
		return factoryCopy.createNotFoundResponse(request);
	}

}
