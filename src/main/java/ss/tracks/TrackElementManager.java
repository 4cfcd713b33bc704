/*
 * Builds the lookup tables and category lists for every TrackElement value, once, when the class
 * loads. Loading the class runs the field initializers in order: the empty maps and sets, then the
 * singleton, whose constructor applies per-element overrides and then registers each element by
 * id, XML name, lowercased XML name and name. The static arrays list elements by role. Lookups on
 * the singleton read the shared static maps. The maps are filled only by that constructor, so they
 * hold entries only once `instance` exists.
 */
package ss.tracks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ss.supersync.Version;

public final class TrackElementManager {

	// ORDER IS IMPORTANT: these must be initialized before instance
	static HashMap<Integer, TrackElement> idMap = new HashMap<Integer, TrackElement>();
	/**
	 * Keyed by xmlName() as it stands after the constructor's overrides, so an element whose XML
	 * name was overridden is found only under the new name.
	 */
	static HashMap<String, TrackElement> xmlMap = new HashMap<String, TrackElement>();
	static HashMap<String, TrackElement> lowerMap = new HashMap<String, TrackElement>();
	static HashMap<String, TrackElement> nameMap = new HashMap<String, TrackElement>();
	static HashSet<TrackElement> softMetaSet = new HashSet<TrackElement>();
	/**
	 * Filled only through markUnused. Being a set, each element appears in it at most once.
	 */
	public static HashSet<TrackElement> notProcessedList = new HashSet<TrackElement>();
	public static ArrayList<TrackElement> elements = new ArrayList<TrackElement>();
	public static ArrayList<TrackElement> xmlFlagBooleans = new ArrayList<TrackElement>();	

	
	/**
	 * Instance field, so it is set before the constructor body runs. The constructor flags each
	 * listed element as ignored, which keeps it out of `elements`.
	 */
	private TrackElement[] ignored = new TrackElement[] {
		TrackElement.kFileType,
		TrackElement.kSkipDate, 
		TrackElement.kSkipCount,
		TrackElement.kUnimplemented
	};
    
	/**
	 * Must stay below the static maps above. A singleton declared earlier would run its
	 * constructor while those fields were still null.
	 */
	public static final TrackElementManager instance = 
		new TrackElementManager();

    /**
     * Returns true only the first time a given element is recorded, and false on every later call
     * with the same element.
     */
    private static boolean markUnused(TrackElement t) {
        if (!notProcessedList.contains(t)) {
            notProcessedList.add(t);
            return true;
        }
        return false;
    }
    
	public static final TrackElement metaWeCanChange[] = {
		TrackElement.kTitle,        TrackElement.kGenre,
	    TrackElement.kArtist,       TrackElement.kAlbum,
	    TrackElement.kTrackNumber,  TrackElement.kDiscNumber,
	    TrackElement.kDiscCount,    TrackElement.kTrackCount,
	    TrackElement.kComposer,     TrackElement.kGrouping,
	    TrackElement.kYear,			TrackElement.kAlbumArtist,
        TrackElement.kRating,		TrackElement.kAlbumRating, 
        TrackElement.kComments,		TrackElement.kEqualizer,
        TrackElement.kBPM,
        
        TrackElement.kPlayCount,
        TrackElement.kVolumeAdjustment,
        
        TrackElement.kUnchecked,
        TrackElement.kUnplayed,
	};
	
	public static final TrackElement macMetaWeCanAlsoChange[] = {
	    TrackElement.kEpisodeOrder,
	    TrackElement.kSeason,
	    TrackElement.kSortAlbum,
	    TrackElement.kSortArtist,
	    TrackElement.kSortComposer,
	    TrackElement.kSortShow,
	};
	
	/**
	 * Shares its first eight entries with metaWeCanChange. minorMetaDifference holds a further
	 * group from the same list.
	 */
	public static final TrackElement[] majorMetaDifference = {
		TrackElement.kTitle,        TrackElement.kGenre,
	    TrackElement.kArtist,       TrackElement.kAlbum,
	    TrackElement.kTrackNumber,  TrackElement.kDiscNumber,
	    TrackElement.kDiscCount,    TrackElement.kTrackCount,
	};

	public static final TrackElement[] minorMetaDifference = {
		TrackElement.kAlbumArtist,
		TrackElement.kComposer,     TrackElement.kComments,
		TrackElement.kEqualizer, 	
		TrackElement.kBPM,          TrackElement.kGrouping,
		TrackElement.kRating,		TrackElement.kVolumeAdjustment,
		TrackElement.kAlbumRating, 
		TrackElement.kYear,
	};
	
	public static final TrackElement probeTags[] = {
	    TrackElement.kTitle,
	    TrackElement.kBitrate,
	    TrackElement.kTime,
        TrackElement.kGenre,
        TrackElement.kArtist,
        TrackElement.kAlbum,
        TrackElement.kTrackNumber,
        TrackElement.kDiscNumber,
        TrackElement.kDiscCount,
        TrackElement.kTrackCount,
        TrackElement.kComposer,
        TrackElement.kGrouping,
        TrackElement.kYear,
        TrackElement.kAlbumArtist,
        TrackElement.kComments,
        TrackElement.kBPM,
        TrackElement.kVideoHeight,
        TrackElement.kVideoWidth,
	};

	/**
	 * Same entries, in the same order, as the first sixteen of probeTags, without the video height
	 * and width.
	 */
	public static final TrackElement syncTaggerTags[] = {
	    TrackElement.kTitle,
	    TrackElement.kBitrate, // for us (not tags);
	    TrackElement.kTime, 	// for us (not tags);
        TrackElement.kGenre,
        TrackElement.kArtist,
        TrackElement.kAlbum,
        TrackElement.kTrackNumber,
        TrackElement.kDiscNumber,
        TrackElement.kDiscCount,
        TrackElement.kTrackCount,
        TrackElement.kComposer,
        TrackElement.kGrouping,
        TrackElement.kYear,
        TrackElement.kAlbumArtist,
        TrackElement.kComments,
        TrackElement.kBPM,
	};

    private TrackElementManager() {
    	
        // These overrides must come before the registration loop, which keys xmlMap and lowerMap
        // by xmlName(). Moving them after it would leave the elements registered under their old
        // names.
        TrackElement.kTitle.xmlName = "Name";
        TrackElement.kPlayCount.xmlName = "Play Count";
        TrackElement.kBitrate.xmlName = "Bit Rate";
        TrackElement.kBitrate.setCalculated(); // do not allow Bitrate to be set by a match
        TrackElement.kTime.xmlName = "Total Time";
        TrackElement.kTime.setCalculated(); // do not allow Time to be set by a match
        TrackElement.kITunesU.xmlName = "iTunesU";
        TrackElement.kUnchecked.xmlName = "Disabled";
        TrackElement.kMatched.isTransient = true;
    	
    	for (TrackElement e : ignored)
    		e._ignore = true;
    	
    	// Replaces the list created at declaration, so it holds only what the loop below adds.
    	elements = new ArrayList<TrackElement>();
    	for (TrackElement e : TrackElement.values()) {
    		Integer ID = new Integer(e.getID());
    		// Checked only when assertions are enabled. Otherwise a duplicate id or XML name
    		// overwrites the earlier map entry without notice.
    		assert(!idMap.containsKey(ID)); // no duplicate ids
    		idMap.put(ID, e);
    		assert(xmlMap.get(e.xmlName()) == null); // no dupes.
    		xmlMap.put(e.xmlName(), e);
    		{
	    		// A duplicate name is only reported. The put below still replaces the earlier
	    		// element, so the last one in values() order wins.
	    		if (nameMap.get(e.name) != null)
	    			System.err.println("bad name");
    		}
    		lowerMap.put(lowerName(e), e);
    		nameMap.put(e.name, e);
    		
    		if (!e.ignore())
    			elements.add(e);
    		// Collects only XML booleans that carry a flag value. A boolean without a flag is left
    		// out.
    		if (e.inXML && e.isBoolean() && e.flag != null)
    			xmlFlagBooleans.add(e);
    		if (isSoft(e))
    			softMetaSet.add(e);
    	}
    	// TODO.. use better rules
    	TrackElement.kAlbum.albumArtistInfo = true;
    	TrackElement.kArtist.albumArtistInfo = true;
    	TrackElement.kAlbumArtist.albumArtistInfo = true;
    }

    /**
     * Decides membership in softMetaSet. It is consulted once per element while the constructor
     * runs, and isSoftMeta reads the stored set afterwards.
     */
    private boolean isSoft(TrackElement e) {
    	switch (e) {
    		// TODO: unchecked, disabled has real data, length, and does not follow
    		// the /soft/ rules.
        case kPlayDateUTC:
        case kPlayDate:
        case kKind:
        case kAlbumRating:
        case kGrouping:
        case kMovie:
        case kAudioBook:
        case kTVShow:
        case kRating:
        case kSeries:
        case kContentRating:
        case kSortName:
        case kSortArtist:
        case kSortAlbum:
        case kSortComposer:
        case kSortSeries:
        case kSortShow:
        case kStartTime:
        case kStopTime:
        case kVolumeAdjustment:
        case kRingtone:
        case kPlayCount:
        case kClean:
        case kSkipCount:
        case kSkipDate:
        case kSortAlbumArtist:
        case kUnchecked:
    			return true;
    		default:
    			return false;
    	}
    }
    
	/**
	 * Returns null when the name is unknown and prints a message only in beta builds. Callers must
	 * handle null.
	 */
	public TrackElement findByXML(Object n) {
		TrackElement x = xmlMap.get(n);
		if (x == null && Version.isBeta)
			System.err.println("XML Name not found: " + n);
		return x;
	}

	public TrackElement findByLower(Object n) {
		TrackElement x = lowerMap.get(n);
		if (x == null && Version.isBeta)
			System.err.println("lowerMap Name not found: " + n);
		return x;
	}

	/**
	 * Unlike the XML and lowercase lookups, a miss here is always printed to stderr before null is
	 * returned.
	 */
	public TrackElement findByName(String n) {
		TrackElement x = nameMap.get(n);
		if (x == null)
			System.err.println("TrackElem Name not found: " + n);
		return x;
	}

	public TrackElement findByID(int i) {
		TrackElement x = idMap.get(new Integer(i));
		if (x == null)
			System.err.println("TrackElem id not found: " + i);
		return x;
	}

	/**
	 * An Integer is treated as an id. Anything else is turned into a string and looked up by name,
	 * so the Integer 5 goes to findByID(5) while the string "5" goes to findByName. A null
	 * argument throws NullPointerException at toString.
	 */
	public TrackElement findByObject(Object object) {
		if (object instanceof Integer)
			return findByID((Integer) object);
		String s = object.toString();
		TrackElement t = findByName(s);
		return t;
	}

	/**
	 * Same key scheme that lowerMap was built with. findByLower matches only if callers lowercase
	 * their input the same way.
	 */
	public static String lowerName(TrackElement te) {
		return te.xmlName().toLowerCase();
	}

	public static Collection<TrackElement> getList() {
		return elements;
	}

	public static Collection<TrackElement> metaWeCanChangeList;
	
	public static ArrayList<TrackElement> toList(TrackElement[] arr) {
		ArrayList<TrackElement>list = new ArrayList<TrackElement>(arr.length);
		for (TrackElement e : arr)
			list.add(e);
		return list;
	}
	
	/**
	 * Built on the first call. Every later call returns the same list object, so a change made by
	 * one caller is seen by all.
	 */
	public Collection<TrackElement> getMetaWeCanChange() {
		if (metaWeCanChangeList == null) 
			metaWeCanChangeList = toList(metaWeCanChange);
		return metaWeCanChangeList;
	}

	/**
	 * The array is sized exactly to the list, so toArray fills it in place rather than allocating
	 * a new one.
	 */
	public static TrackElement[] toArray(ArrayList<TrackElement> changes) {
		TrackElement[] arr = new TrackElement[changes.size()];
		changes.toArray(arr);
		return arr;
	}

	public boolean isSoftMeta(TrackElement e) {
		return softMetaSet.contains(e);
	}

}
