/*
 * A library subclass that post-processes two kinds of select results. Server-info responses gain
 * extra fields when a SyncDaap instance is running. Content-codes responses pass through an
 * overridable hook, which is empty here. Other requests go to the base class unchanged.
 */
package ss.daap.server;

import de.kapsi.net.daap.DaapRequest;
import de.kapsi.net.daap.Library;
import de.kapsi.net.daap.chunks.ContentCodesResponseImpl;
import de.kapsi.net.daap.chunks.impl.ServerInfoResponse;

import ss.daap.FieldPair;

public class SyncLibrary extends Library {

	public SyncLibrary(String name) {
		super(name);
	}

	/**
	 * Hook called with each content-codes response so subclasses can append codes; here it adds
	 * nothing.
	 */
	protected void appendContentCodes(ContentCodesResponseImpl response) {
	}

	public synchronized Object select(DaapRequest request) {
		if (request.isServerInfoRequest()) {
			ServerInfoResponse r = (ServerInfoResponse) super.select(request);
			// Fields are added only when the base returned a response and SyncDaap.instance is
			// set; otherwise r is returned as is, possibly null.
			if (r != null && SyncDaap.instance != null) {
				r.add(new FieldPair("mspi", false));
				r.add(new FieldPair("msex", false));
				r.add(new FieldPair("msix", false));
				r.add(new FieldPair("msbr", false));

				// The msau field carries a one-byte value of 2.
				byte[] authMethod = new byte[1];
				authMethod[0] = 2;
				r.add(new FieldPair("msau", authMethod));
			}
			return r;
		}
		if (request.isContentCodesRequest()) {
			ContentCodesResponseImpl r = (ContentCodesResponseImpl) super
					.select(request);
			appendContentCodes(r);
			return r;
		}
		return super.select(request);
	}
}
