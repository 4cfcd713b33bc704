/*
 * Wraps one "Video" entry with "key" as its primary key, which Plex.loadVideo compares against the
 * requested key. getMedia wraps its "Media" children, whether there is one or several, and
 * toString shows the key and title.
 */
package ss.plex;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends JSONWrapper {

	public Video(JSONObject j) {
		super(j);
	}
	/**
	 * Known field names, including child element names such as "Media" and "Role".
	 */
	static String[] keys = new String[] {
		"Country",	       "Director",			  "Genre",			 "Media",			 "Producer",
		"Role",			   "Writer",		      "addedAt",  		 "art",				 "contentRating",
		"duration",		   "grandparentKey",	  "grandparentRatingKey", "grandparentTheme", "grandparentThumb",
		"grandparentTitle", "guid", 			  "index",			 "key",				 "lastViewedAt",
		"originalTitle",	"originallyAvailableAt", "parentIndex",  "parentKey", 		"parentRatingKey",
		"parentThumb",		"rating", 			  "ratingKey",		 "studio",		 	 "summary",
		"tagline",			"thumb",			  "title",			 "titleSort",		 "type",
		"updatedAt",		"viewCount",			 "viewOffset",		 "year",
	};
	
	@Override
	public String toString() {
		return getString("key")
			+ " "
			+ getString("title");
	}

	@Override
	public String[] getKnownKeys() {
		return keys;
	}
	@Override
	public String primaryKey() {
		return "key";
	}
	public ArrayList<Media> getMedia() throws JSONException {
		return Media.toArray(getList("Media"));
	}
}
