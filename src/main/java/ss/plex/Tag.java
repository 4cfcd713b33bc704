/*
 * Wraps one tag entry keyed by "id", giving access to its "tag" and "id" values.
 */
package ss.plex;

import org.json.JSONObject;

public class Tag extends JSONWrapper {

	public Tag(JSONObject j) {
		super(j);
	}

	@Override
	public String primaryKey() {
		return "id";
	}

	public String tag() {
		return getString("tag");
	}
	public String id() {
		return getString("id");
	}
}
