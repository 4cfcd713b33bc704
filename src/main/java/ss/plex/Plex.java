/*
 * Crawls the media server's library over HTTP. Each page is fetched, its XML is converted to JSON,
 * and the result is wrapped as a MediaContainer cached by path. loadRecursive walks "Directory"
 * children depth-first, and getVideos records or loads the "Video" entries of each container.
 * clear empties the container and video maps, and main prints a summary.
 */
package ss.plex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import ss.util.EventTimer;

public class Plex {
	String host = "192.168.0.101";
	int port = 32400;
	String user, password;
	HttpClient client = new HttpClient();
	/**
	 * Cap on the size of the videos map. With this default, the checks below trip only at a size
	 * of Integer.MAX_VALUE.
	 */
	int maxVideos = Integer.MAX_VALUE -1;
	/**
	 * Keyed by request path. getMediaContainer and getMediaContainers lock on it.
	 */
	HashMap<String, MediaContainer> mediaContainers = new HashMap<>();
	/**
	 * Maps a video key to its Video, or to null when loadVideos was false, so the map size still
	 * counts every key seen.
	 */
	HashMap<String, Video> videos = new HashMap<>();
	HashMap<String, Directory> directories = new HashMap<>();
	
	public void clear() {
		mediaContainers.clear();
		videos.clear();
	}
	/**
	 * The shared client is pointed at host and port before each request. The finally block
	 * releases the connection whether parsing succeeds or throws.
	 */
	public JSONObject getPage(String path) throws JSONException, HttpException, IOException {

		GetMethod method = new GetMethod(path);
        try {
            client.getHostConfiguration().setHost(host, port, "http");
            client.executeMethod(method);
            String content = method.getResponseBodyAsString();
            // The body length is counted in characters, and only bodies above 100000 are logged.
            if (content.length() > 100000) {
            	println("Got " + content.length() + " bytes");
            }
    		JSONObject xmlJSONObj = XML.toJSONObject(content);
    	    return xmlJSONObj;
        }
        finally
        {
            method.releaseConnection();
        }
	}
	public Collection<MediaContainer> getMediaContainers() {
		// Copies under the lock so callers can iterate without holding it.
		ArrayList<MediaContainer> list = new ArrayList<>();  
		synchronized(mediaContainers) {
			list.addAll(mediaContainers.values());
		}
		return list;
	}
	public ArrayList<Video> getVideos(MediaContainer mc) {
		ArrayList<Video> list = new ArrayList<>();
		for (JSONObject j:mc.getList("Video")) {
	    	try {
	    		String key = j.getString("key");
	    		// A key already in the map, whether loaded or a placeholder, is not fetched again.
	    		if (videos.containsKey(key)) {
	    			list.add(videos.get(key));
	    			continue;
	    		}
	    		// With loading off, the null placeholder records the key without sending a
	    		// request.
	    		if (!loadVideos) {
    				videos.put(key, null);
	    			continue;
	    		}
	    		Video v = loadVideos ? loadVideo(key):null;
				
	    		if (v != null) {
					list.add(v);
	    		}
	    		if (videos.size() > maxVideos) {
					return list;
	    		}
	    	} catch (Exception e) {
		    	e.printStackTrace();
			}
		}
		return list;
	}
	private Video loadVideo(String key) {
		assert key.startsWith("/");
		assert key.startsWith("/library/metadata/");
		assert !videos.containsKey(key);

		// The video's own key names a page holding exactly that video. A null container raises
		// NullPointerException here, which getVideos catches and prints.
		MediaContainer mc = getMediaContainer(key); 
		ArrayList<JSONObject> list = mc.getList("Video");
		assert list.size() == 1;
		for (JSONObject j:list) {
	    	try {
	    		if (j.getString("key").equals(key)) {
		    		Video v = new Video(j);
		    		String key2 = v.key();
		    		assert(key2.equals(key));
					videos.put(key, v);
					return v;
	    		}
	    	} catch (JSONException e) {
		    	e.printStackTrace();
			}
		}
		assert false;
		return null;
	}
	public MediaContainer loadMediaContainer(String path) {

		MediaContainer out = null;
		try {
			JSONObject mediaContainer = getPage(path);
			// Unwraps the root element. A page without a "size" attribute, or any failure, yields
			// null.
			if (mediaContainer.has("MediaContainer")) {
				mediaContainer = mediaContainer.getJSONObject("MediaContainer");
				
			}
			if (!mediaContainer.has("size")) {
				return null;
			}
			out = new MediaContainer(path, mediaContainer);
			
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return out;
	}
	public MediaContainer getMediaContainer(String path) {
		assert path.length() > 0;
		MediaContainer out = null;
		synchronized(mediaContainers) {
			out = mediaContainers.get(path);
			if (out != null) {
				return out;
			}
		}
		// The fetch runs outside the lock. A null result is not cached, so a later call retries
		// the path.
		out = loadMediaContainer(path);
		if (out != null) {
			synchronized (mediaContainers) {
				mediaContainers.put(path, out);
			}
		}
		return out;
	}
	

	public MediaContainer getRoot() {
		MediaContainer root = getMediaContainer("/");
		return root;
	}
	private ArrayList<MediaContainer> getMediaContainers(Directory dir) {
		ArrayList<MediaContainer> list = new ArrayList<>();
		
		return list;
	}
	public void loadRecursive(MediaContainer mediaContainer) throws JSONException {
		int startVideo = videos.size();

		println("Loading container " + mediaContainer + " videos=" + videos.size());
		ArrayList<Video> list = getVideos(mediaContainer);
		for (Directory dir:mediaContainer.getDirectories()) {
			if (videos.size() > maxVideos) {
				return;
			}
			
			println(dir);
			String key = dir.key();
			// Absolute keys are used as is, and relative ones are joined to the parent path:
			// "/library/sections" and "1" give "/library/sections/1".
			String path = key.startsWith("/") ? key : (mediaContainer.path + "/" + dir.key());
			dir.setPath(path);
			
			directories.put(path, dir);
			// Paths already cached are not descended into again, so a container reached twice is
			// walked once.
			if (!mediaContainers.containsKey(path)) {
				println("path=" + path);
				MediaContainer mc = getMediaContainer(path);
				assert(mc != null);
				if (mc != null) {
					loadRecursive(mc);
				}
			}
		}
		// start and end show how many video entries this container and its subtree added.
		int endVideo = videos.size();
		println("Loaded container " + mediaContainer + " start=" + startVideo + " end=" + endVideo + " list=" + list.size());
	}
	boolean loadVideos = true;
	public static void main(String args[]) {
		Plex plex = new Plex();
		try {
			// Video keys are only recorded, so the walk fetches container pages alone.
			plex.loadVideos = false;
			EventTimer evt = new EventTimer();
			MediaContainer root = plex.getMediaContainer("/library/sections");
			println("Root: " + root.inspect());
			plex.loadRecursive(root);
			plex.inspect();
			println("Done " + evt.reportString("Parse library"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void inspect() {
		println("MediaContainers: " + mediaContainers.size());
		println("knownMediaContainerKeys:" + Video.inspectAllKeys(mediaContainers.values()));
		for (MediaContainer m: mediaContainers.values()) {
			println("  " + m.inspect());
			for (Directory d:m.getDirectories()) {
				println("  \t\t" + d.toString());
			}
		}
		println("Videos: " + videos.size());
		
		for (Video v: getVideos()) {
			
			println(v);
		}

		
		println("MediaContainers: " + mediaContainers.size());
		println("Videos: " + videos.size());
		println("Directories: " + directories.size());
	}
	/**
	 * Skips the null placeholders left when loadVideos was false.
	 */
	private ArrayList<Video> getVideos() {
		ArrayList<Video> list = new ArrayList<>();
		for (Video v:videos.values()) {
			if (v!=null) {
				list.add(v);
			}
		}
		return list;
	}
	private static void println(Object o) {
		System.out.println(o);
	}
	
}
