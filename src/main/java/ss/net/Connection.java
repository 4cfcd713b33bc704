/*
 * An abstract HTTP connection bound to one DaapSite, with a proxy setting shared by all instances
 * through a static field. Subclasses implement requests and reply access. Callers in this package
 * first issue doGet or doPost, then read the status, headers or body, then close.
 */
package ss.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

import ss.server.DaapSite;
import ss.util.shop.ProxyShop;

public abstract class Connection {
	final DaapSite site;
	protected static ProxyShop proxy = null;

	/**
	 * Being private, the no-argument constructor cannot be used, so subclasses must supply a site.
	 */
	@SuppressWarnings("unused")
	private Connection() {
		this.site = null;
	}

	public Connection(DaapSite s) {
		this.site = s;
	}

	public abstract void stop();

	public static void setupProxy(ProxyShop ps) {
		proxy = ps;
	}

	public abstract void setTimeout(int timeout);

	public abstract void addBasicAuthorization(String host, String user, String password);

	public abstract void doPost(String url, NameValuePair[] params) throws IOException;

	public abstract void doPost(String url, List<?> params) throws IOException;

	public abstract void doPost(String url, byte[] body) throws IOException;

	public abstract void doPost(String url, InputStream body) throws IOException;

	public abstract void doGet(String request, NameValuePair[] headers, NameValuePair[] params) throws IOException;

	/**
	 * Same as the three-argument form with no parameters.
	 */
	public void doGet(String request, NameValuePair[] headers) throws IOException {
		doGet(request, headers, null);
	}

	public abstract void setRetries(int retries);

	public abstract InputStream getInputStream() throws IOException;

	public abstract int getStatusCode();

	public abstract long getContentLength();



	public abstract String getReasonLine();

	public abstract String getHeader(String name);

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void close(){}
	
	public abstract String getText() throws IOException;

}
