/*
 * Holds the proxy host, port, credentials and an enabled flag, with one shared instance that the
 * static helpers consult. setUp applies the shared settings to a connection. When enabled, it
 * writes the host and port into the proxySet, proxyHost and proxyPort system properties and, if a
 * user or password is set, adds a Basic Proxy-Authorization header carrying the Base64 of
 * user:pass. When disabled, nothing is changed.
 */
package ss.util.shop;

import java.net.URLConnection;
import java.util.Properties;

import ss.supersync.SuperSyncConstants;

/**
 * Proxy settings used to enable access through proxy server.
 * */
public class ProxyShop implements Cloneable,SuperSyncConstants{
	/**
	 * Shared settings read by isUseProxy and setUp, and replaced by setInstance.
	 */
	static ProxyShop instance =  new ProxyShop();
	public static ProxyShop getInstance(){return instance;}
 	public static void setInstance(ProxyShop s){instance=s;}
	private String user = "";
	private String pass = "";
	private String host = "";
	private boolean enabled = false;
	private int port = 0;
	
	/**
	 * Every new instance clears the proxy system properties.
	 */
	public ProxyShop() {
		useProxy(false);
	}
	public void setUser(String s){
		// Null is stored as empty, so the credential check in setUpProxy never sees null.
		if ( s == null ) s = "";
		this.user = s;
	}
	public void setPass(String s){
		if ( s == null ) s = "";
		this.pass = s;
	}
	public void setHost(String s){
		if ( s == null ) s = "";
		this.host = s;
	}
	public String getHost(){
		if ( host == null ) return "";
		return this.host;
	}
	public String getUser(){
		if ( user == null ) return "";
		return this.user;
	}
	public int getPort(){
		return this.port;
	}
	public void setPort(int p){
		this.port=p;
	}
	public String getPass(){
		if ( pass == null ) return "";
		return this.pass;
	}
	public boolean getEnabled(){
		return this.enabled;
	}
	public void setEnabled(boolean b){
		this.enabled = b;
	}
	
	public static boolean isUseProxy(){
		if ( instance != null ){
			return instance.enabled;
		}
		return false;
	}
	
	public static void setUp(URLConnection urlConnection){
		if ( instance != null ){
			instance.setUpProxy(urlConnection);
		}
	}
	
	/**
	 * Add proxy credentials to the URLConnection for proxy
	 * */
	public void setUpProxy(URLConnection urlConnection){
		if ( !this.enabled ) return;
		useProxy(true);
		
		// A header is sent when either credential is non-empty.
		if ( !user.equals("") || !pass.equals("")){
			String encoded = StringShop.encodeBase64(user+":"+pass);
			urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}
	}
	
	/**
	 * Applies the shared instance's enabled flag, not this object's, with this object's host and
	 * port.
	 */
	public void useProxy(){
		useProxy(isUseProxy());
	}
	/**
	 * Set up the system properties to use a proxy
	 * */
	public void useProxy(boolean useProxy){
		Properties systemSettings = System.getProperties();
	
		if ( useProxy ){
			systemSettings.setProperty("proxySet", "true");
			systemSettings.setProperty("proxyHost", this.host);
			systemSettings.setProperty("proxyPort", ""+this.port);
		} else {
			systemSettings.remove("proxySet");
			systemSettings.remove("proxyHost");
			systemSettings.remove("proxyPort");
		}
		System.setProperties(systemSettings);
	}
	
	@Override
	public Object clone(){
		try {
			// A shallow field copy made without running the constructor, so the system properties
			// are left untouched.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString(){
		return "ProxySettings: enabled="+this.enabled;
	}
}
