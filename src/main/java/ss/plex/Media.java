/*
 * Wraps one "Media" entry of a video, with "id" as the primary key so inspect starts with it.
 * toArray wraps each object of a list, such as the one Video.getMedia passes in.
 */
package ss.plex;

import java.util.ArrayList;

import org.json.JSONObject;

public class Media extends JSONWrapper {

	public Media(JSONObject j) {
		super(j);
	}

	static String[] keys = new String[] {
		 "id",								 "duration",			 "bitrate",				 "width",				 "height",
		 "aspectRatio",				  	 "audioChannels",	 	 "audioCodec",			 "videoCodec",			 "mpeg4",
		 "videoResolution",			     "container",			 "videoFrameRate",		 "Part"
		};
	@Override
	public String[] getKnownKeys() {
		return keys;
	}
	@Override
	public String primaryKey() {
		return "id";
	}
	public static ArrayList<Media> toArray(ArrayList<JSONObject> list) {
		ArrayList<Media> l = new ArrayList<>();
		for (JSONObject j : list) {
			l.add(new Media(j));
		}
		return l;
	}

}
