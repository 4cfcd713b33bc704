/*
 * Base for the servlets here: GET and POST both go to process(req, resp), which builds a new
 * subclass object through newInstance, gives it the request and response, and runs its process().
 * A non-empty string returned by the subclass becomes a ServletException, and on success the
 * response stream is closed. The remaining methods are helpers for reading parameters and writing
 * files, HTML or raw bytes.
 */
package ss.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ss.util.ContentType;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

/* base class for SuperSync servlets */

public abstract class ServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * These are per-object fields set by init, which is why each request gets its own object.
     */
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    static final boolean moreDebug = false;
    static final String CR = "\r\n";
    
	protected abstract ServletBase newInstance();
	protected abstract String process() throws Exception;
	/**
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(
		HttpServletRequest req,
		HttpServletResponse resp)
		throws ServletException, IOException {
	 process(req,resp);
	}
	/**
	 * The container shares one servlet object across requests, so request state is kept on a fresh
	 * object from newInstance instead of on this one.
	 */
	protected void process(HttpServletRequest req,HttpServletResponse resp)
	throws ServletException, IOException {
		ServletBase b = newInstance();
		b.init(req,resp);
		try {
		    String s = b.process();
		    // null or "" means success; any other text is thrown and then wrapped as a
		    // ServletException below.
		    if (s != null && s.length() != 0) throw new Exception(s);
		    OutputStream os = resp.getOutputStream();
		    if (os != null) os.close();
		} catch (ServletException se) {
		    throw se;
		} catch (IOException ioe) {
		    throw ioe;
		} catch (Throwable e) {
		    throw new ServletException(e);
		}    		
	}
	/**
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(
		HttpServletRequest req,
		HttpServletResponse resp)
		throws ServletException, IOException {
	    process(req,resp);
	}
	public abstract String getServletInfo();
    protected void init(HttpServletRequest req,HttpServletResponse resp) {
        request = req; response=resp;
    }
    public void error(String e) { DebugLog.println(e); }
    public void println(String e) { DebugLog.println(e); }
    public void report(Exception e,String p) { DebugLog.report(e,p); }
    /**
     * Parameter names are lower-cased before the lookup, so getArgument("TrackID") reads the
     * parameter "trackid".
     */
    protected String getArgument(String arg) { return request.getParameter(arg.toLowerCase());  } 	// hack servlet arguments to always be lower case
    boolean isGZIPSupported() { return false; }

	/**
	 * A missing parameter gives default_value. Text that is not a number maps "none" to 0 and
	 * "any" to -1 in any letter case, and anything else gives default_value.
	 */
	protected int getArgumentInt(String arg,int default_value) {
		String v = getArgument(arg);
		if (v == null) return default_value;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ee) {
			if ("NONE".equalsIgnoreCase(v)) return 0;
			if ("ANY".equalsIgnoreCase(v)) return -1;
			return default_value;
		}
	}	
	/**
	 * A missing parameter throws NumberFormatException with the message "NULL", the same exception
	 * type as bad digits.
	 */
	protected int getArgumentInt(String arg) throws NumberFormatException {
		String v = getArgument(arg);
		if (v == null) throw new NumberFormatException("NULL");
		return Integer.parseInt(v);
	}
	/* send the file back to the client */
	protected long returnFile(File f) throws IOException {
		long len = f.length(); 
		FileInputStream fis = new FileInputStream(f);
	    response.setContentType(ContentType.guessContentType(f.getName()));	
	    response.setContentLength((int) len);
	    OutputStream out = response.getOutputStream();
		FileShop.copy(fis, out, len, true, true);
		return len;
	}
	protected String returnHTML(String h) throws IOException {
		returnData(h.getBytes(),ContentType.texthtml,true);
		return "";
	}
	protected String returnHTML(String title,String body) throws IOException {
	    String page = "<html><header><title>" + title + "</title><body>" + body + "</body></html>";
		return returnHTML(page);
	}
    protected void returnData(byte[] data,String fileType,boolean noCache) throws IOException {
        response.setContentType(fileType);
		if (noCache) {
			response.setHeader("Pragma","no-cache");
			response.setHeader("Cache-Control","no-cache,no-store");
		}
		response.setContentLength(data.length);
		ServletOutputStream out = response.getOutputStream();
		out.write(data);
		out.flush();
	}	
	
	protected void returnNotAllowed() throws IOException {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
	protected void returnNotFound() throws IOException {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * Any lookup failure gives null instead of an exception.
	 */
	protected InetAddress getInetAddress() {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(request.getRemoteAddr());
		} catch (Exception e) {
			addr=null;
		}
		return addr;
	}

}
