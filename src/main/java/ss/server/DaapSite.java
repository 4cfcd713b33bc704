/*
 * Stores the settings for one remote server: address, port, protocol version, user name and
 * encrypted password, plus flags about how it was found and when it was last connected and
 * checked. Settings persist through SimplePrefs: save writes the fields as keys, and load reads
 * them back and reparses the url with setURL. Identity, hashing and ordering use only host and
 * port, so sites with different names but the same host:port are equal. check forces fixed
 * credentials for the demo host and runs after setUserName and setEncryptedPass, except while load
 * is restoring fields.
 */
package ss.server;

import ss.util.SimplePrefs;

/** the preferences associated with a direct connection. <BR>
A DaapSite is a single server URL.  It provides a
constructor that parses a url (setURL), and holds the
    user and encrypted passwords.<br>
    <br>
toString is the name followed by the server URL.<br>
<br>
decryptedPass is transient.

 */

public class DaapSite extends SimplePrefs  implements Comparable<DaapSite>, Cloneable {
    public long    lastConnected= 0;
  protected  String     passwordEncoding = "BF_1";
  private String        encryptedPass = "";
  private String        userName = "";
  /**
   * Cache filled by getDecryptedPass; an empty value means it must be recomputed.
   */
  private transient String        decryptedPass = "";
  private boolean       local = false; // not saved, determined at runtime.
  private String              _address;
  private int _port;
  // 1 = legacy
  // 2 = itunes 4
  // 3 = itunes 4.5
  // 4 = itunes 7
  private int _version = 3;
  private String               serverName;
  private boolean       isVisible;
  public static final int LEGACY = 1;
  public static final int ITUNES_4 = 2;
  public static final int ITUNES_45 = 3;
  public static final int ITUNES_7 = 4;

  public java.lang.String fileName = null;

  public boolean savePassword = false;
  private boolean	isOnlineBonjour = false;

    /** true if this site was discovered on the network via bonjour
     */
    public boolean isBonjour = false;

  public long lastCheckExceptionTime;
  public Throwable lastCheckException;
  public int checksNumber = 0;
  public long lastVisitTime = 0 ;
  public long lastCheckTime = 0;

  public String _serverID = "";

  /** true if we are checking this site right now. */
  public boolean checking = false;

  /**
   * uid starts at 1 and is incremented before use, so the first site gets id 2.
   */
  private int id = ++DaapSite.uid;
  static int uid = 1; // don't let 0.
  
  boolean canConnect = true;
  
  public DaapSite(){
  	super();
  	// 5360 is the port used whenever none is given; setURL falls back to the same value.
  	_address = ""; _port = 5360;
  	serverName = "";
  	_version = ITUNES_7;
  }

  public DaapSite(String addr, String name, int port,
    int version ){
      super();
      isVisible = true;
      _address = addr;
      serverName = name;
      _port = port;
      // These checks run only when assertions are enabled.
      assert _port > 0 ;
      assert _address != null ;
      assert !_address.contains(" ");
      _version = version;
  }

  public DaapSite(String url  ){
    super();
    setURL(url);
    isVisible = true;
    serverName = "";
    _version = ITUNES_45 ;
  }

  public Object clone(){
  	try{
  		// Object.clone gives a shallow field copy; if cloning fails, the fallback is a fresh
  		// default site, not a copy.
  		return super.clone();
  	} catch (CloneNotSupportedException f){
  		f.printStackTrace();
  		return new DaapSite();
  	}
  }

  /** sets the pref file, the header comment and fileName (f.getAbsolutePath).
  */ public void setFile (java.io.File f){
  	super.setPrefFile(f);
  	setHeaderComment(
  			"# Created with SuperSync. For more information, visit www.mediashare.example.");
  	fileName = f.getAbsolutePath();
  }

  public DaapSite(java.io.File f){
  	super(f);
  	setFile(f);
  }

  public String getEncryptedPass(){
    if ( encryptedPass == null ) encryptedPass = "";
    return encryptedPass;
  }
  /** causes a recompute of the decrypted password next time getDecryptedPass is called.
   */
  public void setEncryptedPass( String inPass ){
    if (inPass == null) inPass = "";
    if (!inPass.equals(this.encryptedPass)){
    	if (encryptedPass == null) encryptedPass = "";
        else {
            encryptedPass = inPass;
        }
        // Only a changed value clears the cache, which makes getDecryptedPass decrypt again.
        decryptedPass = "";
    }
    check();
  }

  public void check(){
  	if (runcheck){
	    // For the demo host, user and password are forced to demo and savePassword is turned on;
	    // load turns runcheck off so this waits until all fields are read.
	    if (isDemoSite() && (!getDecryptedPass().equals("demo") || !getUserName().equals("demo"))){
	        userName = "demo";
	        setDecryptedPassword("demo");
	        savePassword = true;
	    }
  	}
  }

  public long getLastVisited(){
    return lastConnected;
  }

  public void setConnected(){
    lastConnected = System.currentTimeMillis();
  }

  public String getPasswordEncoding(){
    return passwordEncoding;
  }

  public void setPasswordEncoding(String passwordEncoding){
    this.passwordEncoding = passwordEncoding;
  }

  public static String getURL(String host, int port){
    return "supersync://" + host + ":" + port;
  }

  public String getURL(){
  	return getURL(_address, _port);
  }

  public void setURL(String url){
    if ( url.startsWith("daap://") || url.startsWith("http://")){
      url = url.substring(7, url.length());
    }
    if (url.startsWith("supersync://")){
      // 12 is the length of this scheme prefix, including the colon and slashes.
      url = url.substring(12, url.length());
    }
    // strip any path
    int wh = url.indexOf('/');
    if (wh != -1 ) url = url.substring(0, wh);
    // now for port:
    wh = url.indexOf(":");
    if (wh != -1 ){
       String portStr = url.substring(wh + 1, url.length());
       url = url.substring(0, wh);
       try {
       	_port = Integer.parseInt(portStr);
       	} catch (Throwable t){
       		// A non-numeric port such as "host:abc" falls back to 5360, as does a url with no
       		// colon.
       		_port = 5360;
       	}
    } else{
      _port = 5360; // default.
    }
    _address = url;

  }

  public void save() throws java.io.IOException {
    set("url" , getURL());
    set("name", getName());
    set("date", lastConnected);
    set("encoding", passwordEncoding);
    // The encrypted password is written with an OBF: prefix only when saving is wanted and one
    // exists; otherwise an empty value is stored, which load ignores.
    if (savePassword && hasPassword()){
      set("password", "OBF:" + encryptedPass);
    } else {
      set("password", "");
    }
    set("save_password", savePassword);
    set("isBonjour", isBonjour);

    // extra stuff:
    set("user", getUserName());
    // check may change user and password for the demo host, but the keys were already set above,
    // so the file gets the values from before the check.
    check();
    super.save();
  } 
  public void load() throws java.io.IOException {
    super.load();
    // Turned off so setUserName and setEncryptedPass below do not run check on half-restored
    // fields; it is turned back on and check runs once at the end.
    runcheck = false;
    String u = getString("url");
    if (u == null){
      // A file without a url key is rejected before any field of this site changes.
      throw new java.io.IOException("Not a valid site file:" + pref_file );
    } 
    setURL(u);
    setName( getString("name"));
    setUserName( getString("user") );
    lastConnected = getLong("date", lastConnected);
    String t = getString("password");
    passwordEncoding = getString("encoding", passwordEncoding);

    savePassword = getBool("save_password", savePassword);
    isBonjour = getBool("isBonjour", isBonjour);

    // The 4-character OBF: prefix written by save is stripped; a stored value without it, or with
    // savePassword false, leaves the password unset.
    if (t != null && t.startsWith("OBF:") && savePassword){
        setEncryptedPass(t.substring(4, t.length()));
    }
    runcheck = true;
    check();
  }

  boolean runcheck  = true;

  public synchronized int getVersion(){
    return _version ;
  }
  public synchronized void setVersion( int v, double mpro, boolean isGoodSuperSync) {
    _version = v;
    canConnect = isGoodSuperSync;    
  }

  public synchronized String getName(){
  	if (serverName == null) return "";
    return serverName;
  }

  public synchronized void setName(String s){
    serverName = s;
  }

  public synchronized String getAddress(){
    return _address;
  }
  public synchronized int getPort(){
    return _port;
  }

  public synchronized void setPort(int p){
    _port = p;
  }

  public synchronized void setAddress(String address ){
    _address = address;
  }

  public boolean isLocal(){
    return local;
  }
  
  public boolean canConnect(){
  	return canConnect;
  }

  public boolean hasPassword(){
    if (encryptedPass.length() > 0){
      return true;
    }
    return false;
  }
  
  public void setLocal(boolean b){
    local = b;
  }

  public String hostAndPort(){
    return _address + ":" + _port;
  }

  public String key(){
    return _address + ":" + _port;
  }

  /**
   * returns the name and the URL, ie:  "My Server <supersync://host:port>"
   */
  public synchronized String toString(){
    return serverName + " <supersync://" + _address + ":" + _port + ">";
  }

	public boolean equals(DaapSite that){
    	// Only host:port is compared, so equals, hashCode and compareTo agree.
    	return this.hostAndPort().equals(that.hostAndPort());
    }

	@Override
	public boolean equals(Object o){
		return (o instanceof DaapSite) && equals((DaapSite) o);
	}

	@Override
	public int hashCode(){
		return hostAndPort().hashCode();
	}

    public synchronized void setVisible(boolean b){
    	isVisible = b;
    }

    public synchronized boolean getVisible(){
    	return isVisible;
    }

  	public void clearPassword() {
	      setEncryptedPass("");
	  }

	  public int compareTo( DaapSite that ){
	    // Lexical order of "host:port", so on one host "host:80" sorts after "host:5360" because
	    // '8' follows '5'.
	    return this.hostAndPort().compareTo(that.hostAndPort());
	  }

	public String inspect(){
		String out = this.toString();
		out += " pass:'" + this.getEncryptedPass() + "'  savePass:" + this.savePassword +
		" bonj=" + this.isBonjour + " isBonjOnline=" + this.isOnlineBonjour() + " " +
		super.inspect(",");
		return out;
	}

	public boolean isDemoSite(){
		return getURL().contains("demo.mediashare.example");
	}

	public String getWebURL(){
		String out =  "http://" + this._address + ":" + this._port ;
		assert !out.contains(" ");
		return out;
	}

	public boolean isOnlineBonjour(){
		return isOnlineBonjour;
	}
	public void setOnlineBonjour(boolean isOnlineBonjour){
		this.isOnlineBonjour = isOnlineBonjour;
	}

	/** the result is cached in decryptedPass until the encrypted password changes.
	 */
	public String getDecryptedPass(){
      // An empty cache triggers decryption through SiteManager, so a password that decrypts to an
      // empty string is decrypted again on each call.
      if(decryptedPass.length() == 0){
          decryptedPass = SiteManager.instance._decryptPassword(encryptedPass);
      }
      return decryptedPass;
    }

	public void setDecryptedPassword(String result) {
		// Goes through setEncryptedPass, which clears the cache and runs check.
		setEncryptedPass(SiteManager.instance._encryptPassword(result));
	}

	public String getUserName() {
		return userName ;
	}

	public void setUserName(String userName) {
		if (userName == null) userName = "";
		this.userName = userName;
		check();
	}

}
