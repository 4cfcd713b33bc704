/*
 * Indexes tracks by a lossy key derived from their file path, so one key can hold several tracks
 * whose paths differ. Lookups find the candidate list by key, retrying with the canonical path on
 * a miss. They then pick the track whose File equals the query, first as given and then
 * canonicalized. An optional set of files from setCache changes how add treats paths.
 */
package ss.tracks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ss.sources.Source;
import ss.supersync.SuperSyncConstants;
import ss.util.shop.FileShop;

public class TrackFileMap {

	HashMap<String, ArrayList<Track>> map = new HashMap<String, ArrayList<Track>>();
	HashSet<File> cache = null;
	
	public TrackFileMap() {
	}
	
	public String key(File f) {
		String in = f.getAbsolutePath();
		StringBuffer out = new StringBuffer(in.length());
		char[] c = in.toCharArray();
		for (int x = 0; x < c.length; x++) {
			if (c[x] == '\u00cc') {
				x++;
			} else {
				if (c[x] <= 128) {
					out.append(c[x]);
				}
			}
		}
		return out.toString();
	}
	
	/**
	 * Canonicalizes only when a cache is set and does not contain the file. If that fails, the
	 * message is printed and the raw file is used. Returns the file that was keyed, which callers
	 * may keep.
	 */
	public File add(Track t) {
		File f = t.getFile();
		if (f != null) {
			if (cache != null) {
				if (!cache.contains(f)) {
					try { f = f.getCanonicalFile(); } 
					catch (Throwable th) { 
						System.err.println(th+" for "+f.getAbsolutePath()); 
					}
				}
			}
			String key = key(f);
			if (t.debugTrack()) {
				try {
					File f2 = f.getCanonicalFile();
					String key2 = key(f2);
					System.err.println(key + "\n" + key2);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			ArrayList<Track> tl = map.get(key);
			if (tl == null) {
				tl = new ArrayList<Track>(1);
				map.put(key, tl);
			}
			if (SuperSyncConstants.supersync_dev_only) {
				assert(!tl.contains(t));
				// TODO: check if file uncanonicalized is a cheaper check.
			}
			tl.add(t);
		}
		return f;
	}
	
	public void addAll(Source src) {
		for (Track t : src.getAllTracks()) {
			add(t);
		}
	}
	
	/**
	 * Leaves any cache set through setCache in place.
	 */
	public void clear() {
		map.clear();
	}
	
	/**
	 * Tries the raw path's key first, then the canonical one. A list that becomes empty is
	 * dropped, so the map never holds empty lists.
	 */
	public void remove(Track t) {
		File f = t.getFile();
		if (f != null) {
			String key = key(f);
			ArrayList<Track> tl = map.get(key);
			if (tl == null) {
				try {
					key = key(f.getCanonicalFile());
					tl = map.get(key);
				} catch (Throwable e) {}
			}
			if (tl == null)
				return;
			boolean ok = tl.remove(t);
			assert(ok);
			if (tl.size() == 0)
				map.remove(key);
		}
	}

	/**
	 * Returns null if neither key finds a list or no track's file matches. During the canonical
	 * pass, a path comparison is printed for each candidate.
	 */
	public Track find(File f) {
		// TODO: do "canonicalize" exception checks really speed us up or not?
		String key = key(f);
		ArrayList<Track> l = map.get(key);
		if (l == null) {
			try { 
				key = key(f.getCanonicalFile());
				l = map.get(key);
			} catch (Throwable e) {}
		}
		
		if (l != null) {
			for (Track t : l) {
				if (f.equals(t.getFile()))
					return t;
			}
			try {
				f = f.getCanonicalFile();
				for (Track t : l) {
					File f2 = t.getFile().getCanonicalFile();
					{
						String diff = FileShop.compareFilePaths(f, f2);
						System.err.println(diff);
					}
					if (f.equals(f2)) {
						return t;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public Collection<ArrayList<Track>> values() {
		return map.values();
	}

	public void setCache(HashSet<File> all) {
		cache = all;
	}
}
