/*
 * Base for a named grouping of tracks, such as a genre, album or artist. It counts member tracks
 * and synced tracks per source and keeps the set of member tracks. The set also serves as the lock
 * for counter updates. getPercents turns the counters into a local/remote/synced percentage split.
 * Identity comes from a per-instance number, with an optional alias map consulted when items are
 * merged.
 */
package ss.tracks;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import ss.filters.TrackFilter;
import ss.sources.Source;
import ss.supersync.SuperSyncConstants;
import ss.util.NuUtils;
import ss.util.log.Log;

public abstract class TrackItem extends TrackFilter {
	/**
	 * Key for getHashKey and the similarity tests; the one-argument constructor derives it with
	 * toLowerCase, but the two-argument form lets callers supply any value.
	 */
	public final String lowercaseName; 
	/**
	 * Two-element arrays indexed by Track.sourceID, so sourceID must be 0 or 1; counts tracks
	 * members, synced is moved only through adjustSync.
	 */
	private int[] counts, synced;
	
	/**
	 * True when Source.validName returns the name unchanged.
	 */
	public final boolean validName;
	
	@Override public String getFilterImage() { return ""; }
	
	public boolean error = false;
	private static int uidGen = 1000;
	/**
	 * Each instance takes the next number from 1000 upward; equals and the alias tests use it as
	 * identity.
	 */
	public final int uniqueID = uidGen++;
	/**
	 * Becomes false for an empty name, or when the lowercase name is "unknown " followed by
	 * getType().
	 */
	public boolean hasName;
	
	/**
	 * Set after the first negative-percent log line, so each item logs that at most once.
	 */
	boolean err = false;
	public double[] percents;
	
	static Log log = Log.getLog("GUI TrackItem");
	static Collator collator = Collator.getInstance();
	
	// map to support merging
	public Hashtable<String, TrackItem> aliases;
	
	/**
	 * Also the monitor for counts updates in incrementCounter and decrementCounter.
	 */
	private HashSet<Track> tracks = new HashSet<Track>(1);	
	
	public TrackItem(String casename) {
		// Lowercases with the default locale.
		this(casename, casename.toLowerCase());
	}
	
	public Object clone() {
		// Returns this same instance rather than a copy.
		return this;
	}

	public TrackItem(String casename, String lcName) {
		super(casename);		
		hasName = casename.length() > 0;
		lowercaseName = lcName;
		counts = new int[2];
		synced = new int[2];
		percents = new double[3];
		
		// U+FFFD is the Unicode replacement character, so its presence means the name lost
		// characters in decoding; a hex dump is logged.
		if (name.indexOf((char)0xFFFD) != -1) {
			log.println("Track item- char 0xFFFd found for :" + getType() + " " + toString() + " " + NuUtils.debugHexString(name));
		}
				
		String temp = Source.validName(name);		
		validName = name.equals(temp);
		// getType() runs during construction, so subclass implementations must not rely on their
		// own fields.
		if (lcName.equals("unknown "+getType()))
		hasName = false;		
	}
	
	private TrackItem() {
		super(null);
		lowercaseName = null;
		hasName = false;
		validName = true;				
	}

	public abstract String getType();
	
	
	public String getHashKey() {
		return lowercaseName;
	}
	
	
	public int getCount(int i) { return counts[i]; }
	public int getTotal() { return counts[0] + counts[1]; }
	public int getSynced(int i) { return synced[i]; }
	public int numSynced() { return synced[0] + synced[1]; }
	
	
	/**
	 * Bumps the count for the track's source and records the track; the assert expects each track
	 * to be added once.
	 */
	public void incrementCounter(Track t) {
		synchronized (tracks) {
			counts[t.sourceID]++;
			check();
			assert !tracks.contains(t);
			tracks.add(t);
		}
	}
	
	/**
	 * Returns whatever check reports, which is false in this class unless a subclass overrides it.
	 */
	public boolean decrementCounter(Track t) {
		synchronized (tracks) {
			counts[t.sourceID]--;		
			boolean ok = tracks.remove(t);
			assert ok; // correct counter..
		}
		return check();
	}
	
	/**
	 * Items match by uniqueID, and in dev-only builds also by lowercase name; a String is compared
	 * against the case-sensitive name.
	 */
	public boolean equals(Object t) {
		if (t == null)
			return false;
		if (t instanceof TrackItem) {
			if (((TrackItem)t).uniqueID == uniqueID)
				return true;
			if (SuperSyncConstants.supersync_dev_only) {
				String s1 = lowercaseName;
				String s2 = ((TrackItem)t).lowercaseName;
				if (s1.equals(s2))
					return true;
			}					
			return false;
		} else if (t instanceof String) {
			return name.equals((String)t);
		} else {
			return false;
		}
	}
	
	/**
	 * Callers must pass an item of the same class; two unnamed items count as similar even when
	 * their names differ.
	 */
	public boolean isSimilar(TrackItem t){
		assert t.getClass().equals(getClass());
		if (lowercaseName.equals(t.lowercaseName))
			return true;
		if (!hasName && !t.hasName)
			return true;
		return false;
	}

	public boolean similar(String t) {
		if (lowercaseName.equalsIgnoreCase(t))
			return true;
		if (!hasName && lowercaseName.equalsIgnoreCase("unknown "+getType()))
			return true;		
		return false;
	}	
	
	// Return a 4 byte representation of the string 's'
	static int stringToLC4(String s) {
		// Packs the first four bytes big-endian and zero-fills the rest: "ab" gives 0x61620000 and
		// "abcde" gives 0x61626364. The masks stop negative bytes from sign-extending into higher
		// bytes; getBytes uses the platform charset.
		byte[] b = s.getBytes();
		
		int c4; 
		switch (b.length) {
		case 0: 
			c4 = 0; break;
		case 1: 
			c4 = (b[0] << 24) & 0xff000000; break;
		case 2: 
			c4 = ((b[0] << 24) & 0xff000000) | ((b[1] << 16) & 0xff0000);
			break;
		case 3:
			c4 = ((b[0] << 24) & 0xff000000) | ((b[1] << 16) & 0xff0000) |  ((b[2] << 8) & 0xff00); break;
		default:
			c4 = ((b[0] << 24) & 0xff000000) | ((b[1] << 16) & 0xff0000) |  ((b[2]<<8) & 0xff00) | (b[3] & 0xff);
		}
		return  c4;
	}
	
	public String inspect() {
		String out = "";
		out += getType() + "Item:" + name;
		out += " [" + "uid="+uniqueID+", c=" + counts[0] + ", " + counts[1] + "; s="+synced[0]+","+synced[1]+"]";
		out+= " percents={"+percents[0]+", "+ percents[1]+", "+percents[2]+ "}";		
		
		if (name.indexOf((char)0xFFFD) != -1) {
			out += " 0xFFFD hex:"+NuUtils.debugHexString(name);
		}
		return  out;
	}
	
	
	/**
	 * amt may be negative; unlike the count updates, this runs outside the tracks lock.
	 */
	public boolean adjustSync(int src, int amt) {
		synced[src] += amt;
		return check();		
	}	
	
	public String toString() {
		return name;
	}
	
	public String getName() { return name; }
	

	/// Aliases
	
	public boolean containsAlias(TrackItem t) {
		if (t.uniqueID == uniqueID)
			return true;
		Hashtable<String, TrackItem> m = aliases;
		if (m != null) {			
			for (Iterator<?> i = m.keySet().iterator(); i.hasNext(); ) {
				String k = (String)i.next();				
				TrackItem test = m.get(k);				
				if (test != null && test.uniqueID == t.uniqueID)
					return true;
			}
		} 
		return false;
	}	
	public boolean aliasMatch(TrackItem t) {
		if (t==null)
			return false;
		if (containsAlias(t) || t.containsAlias(this))
			return true;
		return false;
	}
	
		
	public Set<?> aliasKeySet() {
		if (aliases !=null) {
			return aliases.keySet();
		}
		return null;
	}
	
	
	static int[] singleCheck = new int[2];
	static int failCount = 0;
	/**
	 * Performs no validation here and reports false.
	 */
	public boolean check() {
		return false;
	}
	
	/**
	 * Uses the default-locale Collator on display names; t must be a TrackItem or the cast throws.
	 */
	public int compareTo(TrackFilter t) {		
		return collator.compare(name, ((TrackItem)t).name);
	}
	
	
	/**
	 * These arrays are returned directly by getPercents, so a caller that writes into the result
	 * changes them for every item.
	 */
	final double[] pureLocal = { 100.0,  0, 0};
	final double[] pureRemote = { 0,  100.0, 0};
	final double[] none = {0, 0, 0};
	

	/**
	 * Splits counts into unsynced local, unsynced remote and synced. With counts {3,2} and synced
	 * {1,1}: l=2, r=1, s=2, total 5, giving {40,20,40}. Rounding means the three parts need not
	 * add up to 100, and the percents array is reused on every call.
	 */
	public double[] getPercents() {
		check();

		if (counts[0] == 0 && counts[1] == 0) {
			return none;
		}
		
		// A negative count on either side falls through to the general calculation.
		if (counts[0] == 0) {
			if (counts[1] > 0) 
				return pureRemote;
			else
				System.err.println("not pure remote..");
		}

		if (counts[1] == 0) {
			if (counts[0] > 0) 
				return pureLocal;
			else
				System.err.println("not pure local..");
		}
		
		int i = counts[0];
		int i1 =   counts[1];
		
		double l = (double)counts[0];
		double r = (double)counts[1];
		double s = (double)(synced[0] + synced[1]);
		l -= synced[0];
		r -= synced[1];
		
		double total = l + r + s;
		

		double lp = (double)l/total*100.0; 
		double rp = (double)r/total*100.0;	 
		double sp = (double)s/total*100.0;
		

		percents[0] = (int) Math.round(lp);
		percents[1] = (int) Math.round(rp);
		percents[2] = (int) Math.round(sp);
		
		
		// A part goes negative when synced exceeds counts for a source.
		if ((percents[0] < 0 || percents[1] < 0 || percents[2]<0) && !err ) {
			err = true;
			log.println(name +" percents Err.." + percents[0] +"," + percents[1]+","+percents[2] + " [" +l+","+r+","+s+"]"+" "+ getClass().getName());			
		}

		return percents;
	}
	
	public ArrayList<Track> getTracks() {
		// Copies under the lock so the caller can iterate without holding it.
		ArrayList<Track> list = new ArrayList<Track>();
		synchronized (tracks) {
			list.addAll(tracks);
		}
		return list;
	}
	
	public void addTracksTo(Collection<Track> collection) {
		synchronized (tracks) {
			collection.addAll(tracks);
		}
	}
}
