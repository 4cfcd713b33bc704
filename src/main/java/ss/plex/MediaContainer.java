/*
 * Wraps the "MediaContainer" object fetched from one request path and keeps that path. Plex caches
 * these by path, reads "size" as the entry count, and walks the "Directory" children that
 * getDirectories returns.
 */
package ss.plex;

import java.util.ArrayList;

import org.json.JSONObject;

public class MediaContainer extends JSONWrapper{

	String[] keys = new String[] {
		 "Directory",	 "Video",	 "allowSync",
		 "art",	 "banner",	 "content",
		 "grandparentContentRating", "grandparentStudio", "grandparentTheme",
		 "grandparentTitle",
		  "identifier", "key", "librarySectionID",
		  "librarySectionUUID",	 "mediaTagPrefix",	 "mediaTagVersion",
		  "mixedParents",	 "nocache",	 "parentIndex",
		  "parentTitle",	 "parentYear",	 "size",
		  "summary",	 "theme",	 "thumb",
		  "title1",	 "title2",	 "viewGroup",
		  "viewMode",

	};
	
	@Override
	public String[] getKnownKeys() {
		return keys;
	}
	final String path;
	public MediaContainer(String path, JSONObject json) {
		super(json);
		this.path = path;
	}
	/**
	 * Plex.loadMediaContainer rejects pages without "size", so cached containers have it. The
	 * default 0 covers a missing or non-integer value.
	 */
	public int size() {
		return getInt("size", 0);
	}
	public String title() {
		return getString("title1");
	}
	
	@Override
	public String toString() {
		return "MediaContainer: " + title() + " path=" + path + " directories " + size();
	}
	public String content() {
		return getString("content");

	}
	public String identifier() {
		return getString("identifier");
	}
	public String art() {
		return getString("art");
	}
	public String title1() {
		return getString("title1");
	}
	public String title2() {
		return getString("title2");
	}
	public String viewGroup() {
		return getString("viewGroup");
	}
	
	/**
	 * Returns the request path, not a field name. key() and inspect look it up as a field and get
	 * "" when no field has that name.
	 */
	@Override
	public String primaryKey() {
		return path;
	}
	public ArrayList<Directory> getDirectories() {
		return Directory.toArray(getList("Directory"));
	}
	
}
