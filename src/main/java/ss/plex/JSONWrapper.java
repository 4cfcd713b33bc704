/*
 * Base for typed views over org.json objects. Its accessors read fields on demand and return
 * defaults instead of throwing. Subclasses choose a primary key, which key() and inspect read
 * first, and they list their known keys.
 */
package ss.plex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWrapper {

	protected final JSONObject json;
	public String[] getKnownKeys() {
		return new String[] {};
	}
	public JSONWrapper(JSONObject j) {
		this.json = j;
	}
	public String primaryKey() {
		return null;
	}
	public String key() {
		String key = primaryKey();
		// The check runs only with assertions enabled. Subclasses must override primaryKey with a
		// field name.
		assert key != null && key.length() > 0;
		return getString(key);
	}
	/**
	 * Returns "" both when the field is absent and when reading it as a string throws
	 * JSONException.
	 */
	String getString(String key) {
		try {
			if (!json.has(key)) {
				return "";
			}
			return json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	public int getInt(String key, int i) {
		if (json.has(key)) {
    		try {
				return json.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return i;
			}
		}
		return i;
	}
	public ArrayList<String> getKeys(boolean sort) {
		ArrayList<String> k = new ArrayList<String>();
		k.addAll(json.keySet());
		if (sort) {
			Collections.sort(k);
		}
		return k;
	}
	/**
	 * Builds a one-line summary: the primary-key value comes first with no separator, then every
	 * other field as key=value in sorted key order, each pair followed by a comma.
	 */
	public String inspect() {
		String out = "";

		String pk = primaryKey();
		if (pk != null) {
			out += (getString(pk));   
		} 
		
    	try {
			for (String k: getKeys(true)) {
				if (json.has(k) && k.equals(pk)) {
					continue;
				} else if (json.has(k)) {
				} else {
					continue;
				}
				String v = json.get(k).toString();
				// Values longer than 25 characters are cut to their first 24, while a value of
				// exactly 25 is kept whole.
				if (v.length() > 25) {
					v = v.substring(0, 24);
				}
				out += (k + "=" + v + ",");
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return out;
	}
	public boolean has(String key) {
		return json.has(key);
	}
	/**
	 * XML conversion turns a single child into an object and repeated children into an array, so
	 * both cases become a list. A missing key or any other type gives an empty list.
	 */
	public ArrayList<JSONObject> getList(String key) {
		ArrayList<JSONObject> list = new ArrayList<>();
		try {

			if (json.has(key)) {
		    	Object t = json.get(key);
		    	if (t instanceof JSONArray) {
			        JSONArray dirs = (JSONArray) t;
			        for (int x=0;x<dirs.length(); x++ ) {
			        	list.add(dirs.getJSONObject(x));
			        }		    	
			        return list;
		    	} else if (t instanceof JSONObject) {
		    		list.add((JSONObject) t);
		    	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return list;
	}
	/**
	 * Example: wrappers whose keys are b and a give "a", "b", with each name quoted and followed
	 * by a comma and a space.
	 */
	public static String inspectAllKeys(Collection<? extends JSONWrapper> list) {
		ArrayList<String> out = new ArrayList<>();
		
		out.addAll(getAllKeys(list));
		Collections.sort(out);
		
		String test = "";
		for (String k:out) {
			test += "\"" + k + "\"" + ", ";
		}
		return test;
	}
	public static HashSet<String> getAllKeys(Collection<? extends JSONWrapper> list) {
		HashSet<String> s = new HashSet<>();
		for (Object o: list) {
			s.addAll(((JSONWrapper) o).json.keySet());
		}
		return s;
	}
}
