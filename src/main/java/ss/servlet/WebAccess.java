/*
 * Serves web access requests: copies the query parameters into a map and passes them, with the URI
 * and the Host and User-Agent headers, to WebAccessCGI, which returns a file to send. Without a
 * "transcode" parameter, that file is streamed back. With one, the track named by persistentID is
 * transcoded to the requested type, and an existing cached result is served when there is one.
 */
package ss.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import ss.server.WebAccessCGI;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.transcoder.Transcoder;
import ss.util.ContentType;
import ss.util.shop.FileShop;

public class WebAccess extends ServletBase {
	private static final long serialVersionUID = 1L;

	public ServletBase newInstance() {
		return new WebAccess();
	}
 	/**
 	 * With setLength, the content length comes from the file. Otherwise len stays Long.MAX_VALUE
 	 * as the copy limit and the stream is closed afterwards. erase deletes the file only when it
 	 * sits directly in the temp directory.
 	 */
 	private void respond(File f,boolean setLength,boolean erase) throws Exception{
 	    println("respond: " + f.getAbsolutePath() + " f=" + f.length());
 	    assert setLength;
	    response.setContentType(ContentType.guessContentType(f.getName()));	
	    response.addHeader("Cache-Control","no-cache");
	    long len = Long.MAX_VALUE;
	    if (setLength)  response.setContentLength((int) (len = f.length()));
	    try {
	        FileInputStream fis = new FileInputStream(f);
	        ServletOutputStream os = response.getOutputStream();
		    FileShop.copy(fis, os, len, true, false);
		    os.flush();
		    if (!setLength) os.close();
	    } finally {
	        if (f != null && erase && Globals.getTempDir().equals(f.getParentFile())) 
	            f.delete();
	    }
	}
	private void sendAJax(HttpServletResponse response, String typ, String data) throws IOException {
		response.setContentLength(data.length());
		response.setContentType(typ);
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter w = response.getWriter();
		w.write(data);
		w.flush();
		response.flushBuffer();
	}

    protected String process() throws Exception {	 
	    String r = request.getRequestURI();
	    HashMap<String,String> m = new HashMap<String,String>();
	    // getParameter returns only the first value of a parameter sent more than once.
	    for (Iterator<?> i = request.getParameterMap().keySet().iterator(); i.hasNext(); ) {
	        Object key = i.next();
	        String val = request.getParameter(key.toString());
	        m.put(key.toString(),val);
	    }
   		WebAccessCGI cgi = WebAccessCGI.getWebAccessCGIInstance();
   		File f = cgi.process(r, m, request.getHeader("Host"), request.getHeader("User-Agent"));
   		if (f == null) throw new ServletException("Unable to process");
   		// In this branch the file from cgi.process is not sent; the track is found by the
   		// persistentID parameter.
   		if (m.containsKey("transcode")) {
   			Track t = TrackManager.instance.findByPersistentID(0,m.get("persistentID"));
   			transcode(m, t);
   		} else respond(f,true,false);
   		return "";
    }
	/**
	 * Static, so it numbers transcodes across all requests; it is only used in log lines.
	 */
	static int transcodeCount = 0;

    private void transcode(HashMap<String,String> m, Track t) throws Exception {
    	int id = ++transcodeCount;
    	String typ =  m.get("transcode");
    	if (typ == null) throw new Exception("no transcode type specified");
    	// For example transcode=mp3 gives the extension ".mp3", which is used for the cache file
    	// name.
    	String extension = "." + typ;
 		println(id + ". Transcode " + t);        
    	Source s = Source.getSource(t);    	 
 		File cache = s.getTranscodeFileDest(t, extension);
 		// A finished cache file is served as is, with no transcoding.
 		if (cache.exists()) {
			println("Using cached transcoded file " + cache.getAbsolutePath() + " len=" + cache.length());
 			respond(cache,true,false);
			return;
		}
 		// The in-progress ".part" path and the final cache path are both given to
 		// transcodeToStream, together with the response stream.
 		File cacheInProgress = new File(cache.getAbsolutePath() + ".part");
        File f = t.getFileExists();    
        if (f == null) throw new Exception ("Unable to transcode, no track file: " + t);    		        
 		Transcoder.transcodeToStream(f,  cacheInProgress, cache, response.getOutputStream());    		
    }
    
    public String getServletInfo() {
    	return "WebAccessServlet";
    }

}
