/*
 * Wraps one "Directory" entry of a container listing and reads its fields from the JSON when
 * asked. Plex.loadRecursive sets the resolved request path on it.
 */
package ss.plex;

import java.util.ArrayList;

import org.json.JSONObject;

public class Directory extends JSONWrapper{

	static String[] keys = new String[] {
		 "art",			 "platforms",			 "protocols",			 "thumb",				 "type",
		 "key",			 "title",				 "share",				 "identifier",			 "lastAccessedAt",
		};
	
	String path;
	public Directory(JSONObject o) {
		super(o);
	}
	@Override
	public String[] getKnownKeys() {
		return keys;
	}
	/**
	 * Reads "key" directly. primaryKey stays null here, so inspect prints no leading value.
	 */
	@Override
	public String key() {
		return getString("key");
	}
	
	public String title() {
		return getString("title");
	}
	@Override
	public String toString() {
		return "Directory " + inspect();
	}
	/**
	 * Wraps each object in list order.
	 */
	public static ArrayList<Directory> toArray(ArrayList<JSONObject> list) {
		ArrayList<Directory> l = new ArrayList<>();
		for (JSONObject j : list) {
			l.add(new Directory(j));
		}
		return l;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
