/*
 * Runs the embedded HTTP server that serves sync, web and DAAP servlets plus static pages, and
 * advertises it over Bonjour. init builds one servlet context at "/", installs the security
 * handler, adds a resource handler for the html directory, binds a listener on the port, starts
 * the server and then publishes it. The status string records each startup phase for the GUI, and
 * resetBonjour only re-publishes once it reads "Running". registerIf and quit use lastRegister and
 * background threads to keep the Bonjour registration current or remove it.
 */
package ss.server;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.mortbay.util.InetAddrPort;

import ss.net.Bonjour;
import ss.server.credentials.SuperSyncServerSecurityHandler;
import ss.servlet.CheckServer;
import ss.servlet.DaapServlet;
import ss.servlet.HandlePost;
import ss.servlet.SyncCGI;
import ss.servlet.WebAccess;
import ss.supersync.Directories;
import ss.supersync.Version;
import ss.util.log.DebugLog;
import ss.util.log.Log;

/**
 * A minimal web server implementation, serving pages, sync requests and daap content.
 */

public class SuperSyncServer extends HttpServer implements Version, NetworkConstants {
    private static final long serialVersionUID = 1L;
    final boolean verbose = false; 
    int port = 5360;
    String name = "SuperSync Server";
    public static SuperSyncServer instance;
    static Log log = Log.getLog("DaapServer");
    /**
     * Upper-case hex of the epoch milliseconds at class load, published as SS_ID; destroy replaces
     * it, so a restarted server advertises a new id.
     */
    public static String uid = resetUID();
    ServletHttpContext servletContext = null;
    public SuperSyncServerSecurityHandler authorizedUsers = null;
    NCSARequestLog requestLog = null;
    InetAddrPort address = null;
    SocketListener listener = null;
    /**
     * Moves through "Server Starting", "Registering", "Publishing" (set inside register) and ends
     * at "Running" once init completes.
     */
    String status = ""; // for GUI
    public static Throwable fatalErr = null;
    private boolean maxDebug = false;

    /**
     * Only the servlet's class name and info string are handed to the context, so servletContext
     * must already exist, which means calling this from init after it is created; any failure is
     * reported rather than thrown.
     */
    public void addServlet(String pathSpec, HttpServlet servlet) {	
	try {
		Class<? extends HttpServlet >c = servlet.getClass();
	    String className = c.getName();
	    String name = servlet.getServletInfo();
	    servletContext.addServlet(name,pathSpec,className);
	} catch (Exception e) {
	    DebugLog.report(e);
	}
    }

    public boolean resetHttpLog() {
    	return false;
    }
    
    /**
     * Returns null until a request log has been set up.
     */
    public File getCurHTTPLogFile() {
    	if (requestLog != null) {
    		return new File(requestLog.getDatedFilename());
    	}
    	return null;
    }
    /**
     * Requires local application and startBonjour started
     */
    public void init(String libraryName, int listenPort) throws Exception {
	assert listenPort > 20;

	this.port = listenPort;
	this.name = libraryName;

		    
	// Directories.instance must already be initialised, or this dereference fails before anything
	// is configured.
	File path = Directories.instance.html;
	String absoluteHtmlRoot = path.getAbsolutePath();	
	
	String host = null;
	setStatsOn(true);
	
	servletContext = new ServletHttpContext();  
	servletContext.setContextPath("/");	    
	servletContext.setClassLoader(Thread.currentThread().getClass().getClassLoader());
	if (Version.isBeta) {
		DebugLog.println("TODO: setErrorPage");
	}
	// Jetty looks up the context's error handler under this attribute key.
	servletContext.setAttribute("org.mortbay.http.ErrorHandler", new ErrorHandler());
	
	DaapServlet daap = new DaapServlet();
	addServlet("/post.cgi",new HandlePost());
	addServlet("/sync.cgi",new SyncCGI());
	WebAccess web = new WebAccess();
	addServlet("/web.cgi", web);
	// The same DaapServlet object is mapped to both "/server-info" and "/login".
	addServlet("/server-info",daap);
	addServlet("/login",daap);
	addServlet("/check-server",new CheckServer());
			    
	// Enable password support
	HttpContext http = servletContext;	
	authorizedUsers = new SuperSyncServerSecurityHandler();
	// The security handler is installed on the context before the context is added to the server.
	authorizedUsers.install(http);			
	
	addContext(http);
	
	// With a null host this fetches the "/" context that was just added, so the resource base and
	// handler below attach to that context.
	http = getContext(host,"/");				
		
	resetHttpLog();
	
	/* Resources are located in html directory */
	http.setResourceBase(absoluteHtmlRoot);
	
	SSResourceHandler r = new SSResourceHandler();
	// Directory listings are disabled, so only files under the html root are served.
	r.setDirAllowed(false);
	
	http.addHandler(r);
		
	try {
	    address = new InetAddrPort(port);
	} catch (Exception e) {
	    DebugLog.println(address.toString());
	}
	
	// Global tracker for status of daap server
	listener = (SocketListener) addListener(address);
	instance = this;

	setStatus("Server Starting");
	// The server starts before registration, so the advertised port is already accepting
	// connections.
	start();
	setStatus("Registering");
	register();
	
	setStatus("Running");
    }

    private void setStatus(String s) {
	status = s;
	if (maxDebug) {
		println("daap" + ":" + s );
	}
    }

    public String toString() {
	if (address != null)
	    return "SuperSyncHttpServer " +address.getPort();
	return "SuperSyncHttpServer <not initialized>";
    }

    public void destroy() {
	super.destroy();	
	if (requestLog != null) {
	    // The log is detached from the server before it is stopped.
	    setRequestLog(null);
	    requestLog.stop();
	    requestLog = null;
	}

	listener = null;
	instance = null;
	uid = resetUID();
    }

    private static String resetUID() {
	return (Long.toHexString(System.currentTimeMillis()).toUpperCase());
    }

    /**
     * We can restart or not, depending on this
     */
    public boolean serverFailed() {
	if (listener != null) {
	    if (listener.isOutOfResources()) {
		return false;
	    }
	    if (!listener.isStarted()) {
		return true;
	    }
	}
	return false;
    }

    public InetAddrPort getAddress() {
	return address;
    }

    public int getPort() {
	return port;
    }

    public String getServerName() {
	return name;
    }
           
    public void quit() {
    	try {
    		// Unregister on a separate thread while the server stops
    	Thread th = new Thread("bonj unreg") {
    		public void run() 
        	{ 
    			unregister();
        	} 
    	};
    	th.start();
	 stop(false);
	 	th.join(30000);  // give some time to unregister
    	} catch (Throwable t) {
    	   DebugLog.report(t, "supersync-server: quit/unregister");
    	   t.printStackTrace();
    	}
    }

    public void println(Object t) {
	System.err.println(t);
    }

    public String getStatus1() {
	// for GUI
	StringBuffer buffer = new StringBuffer();
	buffer.append("SuperSync server ");
	buffer.append('"');
	buffer.append(getServerName());
	buffer.append('"');
	
	buffer.append(" port ");
	buffer.append(port);

	buffer.append(" " + status);
	return buffer.toString();
    }

    /**
     * A non-empty status wins, then running state, then the fatal error message, then "Server
     * offline"; the name is always appended, giving for example "Running SuperSync Server".
     */
    public String getFooterStatusText() {
	StringBuffer buffer = new StringBuffer();
	if (status.length() > 0) {
	    buffer.append(status);
	} else if (isRunning()) {
	    buffer.append("Server online");
	} else {
	    if (fatalErr  != null) {
		String er = fatalErr.getMessage();
		buffer.append("Server err:" + er);
	    } else {
		buffer.append("Server offline");
	    } 	    
	}
	buffer.append(" " + name);
	return buffer.toString();
    }

    public Throwable getFatalErr() {
	return fatalErr;
    }

    public String getStatus2() {
	// These counters come from the HttpServer statistics that init switches on with
	// setStatsOn(true).
	String out = "Hits: " + getConnections();
	out += " Connections: " + getConnectionsOpen();
	out += " IP's [";
	    out+= Bonjour.interfaceListString;
	out += "]";
	return out;
    }

    public boolean isRunning() {
	return isStarted();
    }
    
    public void unregister() {
    	if (Bonjour.instance != null) {
    		// Zeroing lastRegister stops registerIf from re-registering until register succeeds
    		// again.
    		lastRegister = 0;
    		Bonjour.instance.unregisterAllServices();
    	}
    }
    
    long lastRegister = 0;
    /**
     * Does nothing before the first registration, after unregister, or while the server is
     * stopped. It re-registers when more than 60000 ms have passed, e.g. last at t and called at
     * t+61000. lastRegister is updated before the thread starts, so further calls inside the next
     * minute start no second thread.
     */
    public void registerIf() {
    	if (lastRegister == 0) {
    		return;
    	}
    	if (!isRunning()) {
    		return;
    	}
    	boolean reg = false;
    	if (!reg) {
    		long delta = System.currentTimeMillis() - lastRegister;
	    	if (delta > 60000) {
	    		reg = true;	    		
	    	}
    	}
    	if (reg) {
	    	lastRegister = System.currentTimeMillis();    	
	    	new Thread("bonj register") {
		    	public void run() 
		    	{ 
		    		try {
		    			DebugLog.println("registerIf...");
		    			register();
		    		} catch (Throwable e) {    							    			
		    			DebugLog.report(e, "Error registering SuperSync with bonjour");
		    		}
		    	} 
		    }.start();
    	}
    	
    }
    
    int count = 0;
    /**
     * Builds the TXT properties for the service record; Password and UserPass are always
     * advertised as "true". lastRegister is only set when a Bonjour instance exists.
     */
    public void register() throws IOException {
	setStatus("Publishing");
	Hashtable<String, String> props = new Hashtable<String, String>();
	props.put("Machine Name", name);
			
	// Default is always locked
	props.put("Password", Boolean.toString(true));
	
	props.put("UserPass", Boolean.toString(true));
	props.put("SS_Vers", MAJOR_VERSION);
	props.put("SS_Build", "20150701");
	props.put("SS_ID", uid);

	if (Bonjour.instance != null) {
	    Bonjour.instance.addInterfaceList(props);
	    Bonjour.instance.registerService("_supersync._tcp.local.", name, port, 0, 0, props);
	    lastRegister = System.currentTimeMillis();
	}
    }

    /**
     * Publishes the service again if the server is running
     */
    public void resetBonjour(Bonjour b) throws IOException {
	// The Bonjour argument is not read; re-publishing happens only when status is exactly
	// "Running".
	if (status.equals("Running")) {
	    register();
	}
    }    
}
