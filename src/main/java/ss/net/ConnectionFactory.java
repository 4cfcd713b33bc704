/*
 * Creates an AConnection for a site, or for an address and port wrapped in a new DaapSite built
 * from them.
 */
package ss.net;

import ss.server.DaapSite;
import ss.util.shop.ProxyShop;

public class ConnectionFactory {
	
	public static void setupProxy (ProxyShop ps){
	}

	public static void initNetworkTimeoutSeconds(int seconds){
	}
	
	public static Connection newConnection(DaapSite site){
		return new AConnection(site);
	}

	public static Connection newConnection(String address, int port){
		return new AConnection(new DaapSite(address,address,port,0));
	}

}
