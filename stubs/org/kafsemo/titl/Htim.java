// Stand-in for org.kafsemo.titl's Htim (a track record of an iTunes .itl file, not served by any registry).
package org.kafsemo.titl;

import java.util.LinkedHashMap;
import java.util.Map;

public class Htim {
	/** The track's field records by type. */
	public final Map<Integer, Hohm> children = new LinkedHashMap<Integer, Hohm>();
	private int id, rating, trackNumber, discNumber, discCount, trackCount, bitrate, playcount;
	private long dateAdded, fileSize, time;

	public int id() { return id; }
	public int rating() { return rating; }
	public int trackNumber() { return trackNumber; }
	public int discNumber() { return discNumber; }
	public int discCount() { return discCount; }
	public int trackCount() { return trackCount; }
	public int bitrate() { return bitrate; }
	public int playcount() { return playcount; }
	public long dateAdded() { return dateAdded; }
	public long fileSize() { return fileSize; }
	public long time() { return time; }

	/** The value of the field record of that type, or null. */
	public Comparable<?> get(int type) {
		Hohm h = children.get(type);
		return h == null ? null : h.value();
	}

	public void inspect(int indent, boolean toErr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++)
			sb.append(' ');
		String pad = sb.toString();
		StringBuilder out = new StringBuilder(pad + "htim " + id + "\n");
		for (Map.Entry<Integer, Hohm> e : children.entrySet())
			out.append(pad).append("  ").append(e.getKey()).append(": ").append(e.getValue().value()).append('\n');
		(toErr ? System.err : System.out).print(out);
	}
}
