/*
 * Wraps one Track as a row of the track table, giving its display text per column and its sort
 * order per column. Text comes from getTextForID, which switches on the TrackColumn whose ordinal
 * is the column ID. compareTo sorts by numeric or collated values for some columns and falls back
 * to comparing that display text for the rest. Both compareTo(SuperTableData) and the artist rule
 * read currentSort from the shared TrackTable.instance. The row also keeps its sort and list
 * positions, a filter flag and a flag-image cache that setFlags rebuilds only when the track's
 * flag string changes.
 */
package ss.gui.tables;

import java.text.Collator;

import ss.sources.Source;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementFormatter;
import ss.tracks.TrackManager;
import ss.util.log.DebugLog;

//------------------------------------------------
// TrackData
//------------------------------------------------

public class TrackData implements SuperTableData<Track>
{
    /**
     * Set through setFiltered; isFiltered also reports true for a disposed track even when this is
     * false.
     */
    boolean				filtered = false;
    /**
     * Both indices stay at -1 until the table assigns them; the title column shows them when the
     * show-IDs setting is on.
     */
    int					sortIndex = -1;
    int					listIndex = -1;
    
    public Track	track;

    /**
     * Collator for the default locale, used for titles and for the fallback text comparison.
     */
    private static final Collator collator = Collator.getInstance();
    private static final TrackElementFormatter fmt = TrackElementFormatter.instance;

    /**
     * Built by setFlags from the flag string held in flagCache; flagsChanged resets both together.
     */
    public FlagImage[] 	flagImages = null;		// set lazily
    /**
     * A constant switch that turns the bitrate and rating columns into a developer view, for both
     * text and sorting.
     */
    static final boolean debugIDs = false;
    public String		flagCache = "";

    //------------------------------------------------
    // Methods
    //------------------------------------------------

    public Track getTrack()
    {
    	return track;
    }
    
    /**
     * Always returns the singleton table rather than the table passed to the other methods.
     */
    TrackTable getParentTable()
    {
    	return TrackTable.instance;
    }
    
    public TrackData()
    {
    }
    
    public TrackData(Track track)
    {
        this.track = track;
    }
    
    /**
     * Maps a 0–100 rating in steps of 20 to a star count, so 60 gives "3" and 0 gives an empty
     * string; any other value, such as 50, is shown as the number itself.
     */
    public static String ratingString(int rating)
    {
        switch (rating)
        {
            case 0:   return "";
            case 20:  return "1";
            case 40:  return "2";
            case 60:  return "3";
            case 80:  return "4";
            case 100: return "5";
            default:  return "" + rating;
        }
    }
    
    public String getTextValue(SuperTable table, int col)
    {
    	TrackTable trackTable = (TrackTable)table;
    	// Maps the visible column to a column ID; -1 means the column has no ID and yields empty
    	// text.
    	int id = trackTable.stm.columnToID(col);
    	
    	if (id == -1)
    	{
    		if (SuperSyncConstants.supersync_dev_only)
    			DebugLog.report("bad getTextValue id=" + id);
    		return "";
    	}
    	
    	return getTextForID(id);
    }

	public String getTextForID(int id)
	{
		// The ID is a TrackColumn ordinal; an ID outside that range throws
		// ArrayIndexOutOfBoundsException.
		return getTextForID(TrackColumn.values()[id]);
	}

	public String getTextForID(TrackColumn id)
	{
		switch (id)
		{
			// The source and flags columns produce no text.
			case kSource:
				return "";
				
			case kFlags:
				return "";

			case kTitle:
				// For example, sortIndex 3, listIndex 7 and title "Song" give "3 - 7 Song".
				if (SuperSync.instance.getGlobals().getShowIDs())		// a setting that shows the track's sort-index / list-index
					return sortIndex + " - " + listIndex + " " + track.getTitle();
				else
					return track.getTitle();
				
			case kArtist:
				return track.getArtist();
				
			case kComposer:
				return track.getComposer();

			case kAlbum:
				{
					// for multi-disc albums, append the disc number unless the album name already shows it
					
					String out = track.getAlbum();
					
					int dn = track.getDiscNum();
					if (dn > 0)
					{
						if (track.getDiscCount() > 1)
						{
							String test = " " + dn;

							// Album "Hits" on disc 2 of 2 becomes "Hits [disc 2]", but "Hits Disc
							// 2" stays as is because its lower-cased form contains " 2". Any " 2"
							// anywhere in the name has the same effect.
							if (out.toLowerCase().indexOf(test) == -1)		// (context free check)
							{
								out += " [disc " + dn + "]";
							}
						}
					}
						
					return out;
				}
				
			case kAlbumArtist:
				return track.getMeta(TrackElement.kAlbumArtist);

			case kCloudStatus:
				String out = track.getCloudStatusString() + " ";
				return out;
		        
			case kGrouping:
				return track.getGrouping();

			case kTrackInfo:
				return track.longTrackNumberString(true);
					
			case kTrackNum:
				// Track 3 of 12 gives "3 of 12"; an unknown count of 0 gives "3 of -".
				out = "";
				if (track.getTrackNumber() > 0)
					out += track.getTrackNumber();
				else
					out += "-";
				out += " of ";
				if (track.getTrackCount() > 0)
					out += track.getTrackCount();
				else
					out += "-";
	    		return out;
					
			case kDiscNum:
				out = "";
				if (track.getDiscNum() > 0)
					out += track.getDiscNum();
				else
					out += "-";
				out += " of ";
				if (track.getDiscCount() > 0)
					out += track.getDiscCount();
				else
					out += "-";
	    		return out;

			case kGenre:
				return track.getGenre();
					
			case kSize:
				return track.format(TrackElement.kSize);

			case kTime:
				out = track.format(TrackElement.kTime);
				// A time string exactly five characters long gets three leading spaces.
				if (out.length() == 5)
					return "   " + out;
				return out;
				
			case kBitrate:
				if (debugIDs)
		        {
					// for developer view
					
		        	Track synced = track.getFirstSynchronizedTrack();
		        	String out2 = track.key() + "/" + track.getITunesID();
		        	if (synced != null)
		        		out2 += " " + (synced.isLocal() ? "L" : "R") + " " + (synced.key() + "/" + synced.getITunesID());
		    		return out2;
		        }
		        else 
		        {
		        	// A bitrate of zero or less shows as blank.
		        	int br = track.getBitRate();
		    		if (br <= 0)
		    			return "";
		    		else
		    			return "" + br;
		        }

			case kFormat:
				return track.getFormat();
					
			case kRating:
				int rating = track.getRating();

	             if (debugIDs)
	             {
	            	 // for developer view
	            	 
	            	 return ratingString(rating) + " " +
	            			"" + rating + " " +
	            			track.format(TrackElement.kAlbumRating) + " " +
	            			track.format(TrackElement.kAlbumRatingComputed);
	             }
	             else if (track.isSynchronized())
	             {
	            	 Track synced = track.getFirstSynchronizedTrack();
	            	 if (synced != null)
	            	 {
			        	 int syncRating = synced.getRating();
			        	 if (rating != syncRating)
			        		 return ratingString(rating) + "/" + ratingString(syncRating);
	            	 }
	             }

	             return ratingString(rating);
					
			case kYear:
				return track.format(TrackElement.kYear);

			case kCRC:
				return track.crcString();
					
			case kEQ:
				return track.getEQ();
					
			case kLastPlayed: 
				return track.format(TrackElement.kPlayDateUTC);
					
			case kDateAdded: 
				return track.format(TrackElement.kDateAdded);
				
			case kFileDateModified: 
				return track.format(TrackElement.kFileDateModified);

			case kComment:
				return track.getComment();

			case kDestPath:
				return Source.copyPath(track);

			case kFilePath:
				return track.getFilePath();
					
			case kMetaUpdates:
				return TrackManager.instance.metaUpdateText(track);
				
			case kPlayCount:
				return track.format(TrackElement.kPlayCount);

			case kUnplayed:
				return track.getMetaBoolean(TrackElement.kUnplayed) ? "Y" : "N";
				
			case kDebug:
		        String wh = "";
		        // Tracks with video are prefixed with their size, as in "[1920,1080] ".
		        if (track.hasVideo())
		        	wh = "[" + track.getVideoWidth() + "," + track.getVideoHeight() + "] ";
		        wh += track.getMeta(TrackElement.kDebugStr);
		        return wh;
		    
        // Unhandled columns give empty text and are reported only in dev builds.
        default:
        	if (SuperSyncConstants.supersync_dev_only)
        		DebugLog.report("bad trackdata id=" + id);
        	return "";
		}
	}
    
    public int compareTo(SuperTable table, SuperTableData that, int id)
    {
        Track thisTrack = track;
        Track thatTrack = ((TrackData)that).track;
        
        // An ID of -1 means no sort column, so the Track's own ordering is used.
        if (id == -1)
        	return thisTrack.compareTo(thatTrack);
        
        TrackColumn tc = TrackColumn.values()[id];

        switch (tc)
        {
        case kSource:
        	// first compare source IDs
        	int v = thisTrack.sourceID - thatTrack.sourceID;
        	if (v == 0)
        	{
        		// same source: unsynchronized tracks sort before synchronized ones
        		
        		boolean b1 = thisTrack.isSynchronized();
        		boolean b2 = thatTrack.isSynchronized();
        		if (b1 == b2)
        			return 0;

        		if (b1)	// this one is sync'd and the other one is not
        			return 1;
        		else
        			return -1;
        	}

        	return v;

        case kFlags:
        	// The long difference is reduced to -1, 0 or 1 because the method returns an int.
        	long l = thisTrack.flagHash() - thatTrack.flagHash();
        	if (l == 0)
        		return 0;
        	else if (l < 0)
        		return -1;
        	else
        		return 1;

        case kTitle:
            return collator.compare(thisTrack.getTitle(), thatTrack.getTitle());

        case kArtist:
        	// in the default sort, compilation tracks are placed by album
        	boolean defaultSort = getParentTable().currentSort == -1;
            if (defaultSort && (thisTrack.isCompilation() || thatTrack.isCompilation()))
            	return thisTrack.albumItem.compareTo(thatTrack.albumItem);
            else
            	return thisTrack.artistItem.compareTo(thatTrack.artistItem);

        case kAlbum:
            return thisTrack.albumItem.compareTo(thatTrack.albumItem);
            
        case kTrackInfo:
        	// Disc number is compared before track number, so disc 1 track 9 sorts before disc 2
        	// track 1.
        	int dc = thisTrack.getDiscNum() - thatTrack.getDiscNum();
        	if (dc != 0)
        		return dc;
        	
        	return thisTrack.getTrackNumber() - thatTrack.getTrackNumber();

        case kGenre:
        	return thisTrack.genreItem.compareTo(thatTrack.genreItem);
       
        case kSize:
            return Long.compare(thisTrack.getSize(), thatTrack.getSize());
            
        case kTime: 
            return thisTrack.getTime() - thatTrack.getTime();

        case kBitrate:  
        	if (debugIDs)
        		return thisTrack.getUID() - thatTrack.getUID();
        	else
        		return thisTrack.getBitRate() - thatTrack.getBitRate();

        case kFormat:
        	// A plain String comparison, so it is case-sensitive, unlike the collated columns.
        	return thisTrack.getFormat().compareTo(thatTrack.getFormat());
        			
        case kRating: 
            return thisTrack.getRating() - thatTrack.getRating();
		        	
        case kCRC: 
            l = (thisTrack.getCRCValue() - thatTrack.getCRCValue());
            if (l == 0)
            	return 0;
        	else if (l < 0)
        		return -1;
        	else
        		return 1;
        	
        // Columns such as the track number compare as display text, so "10 of 12" sorts before "9
        // of 12".
        default:
        	// for everything else compare strings
        	return collator.compare(getTextForID(id), ((TrackData)that).getTextForID(id));
        }
    }
    
	// compares using the parent table's current sort column
	
    public int compareTo(SuperTableData other)
    {
    	TrackTable trackTable = getParentTable();
		// currentSort is the column ID; -1 makes the three-argument compareTo fall back to Track
		// ordering.
		int result = compareTo(trackTable, (TrackData)other, trackTable.currentSort);
		return result;
    }
    
    public void setSortIndex(int index)
    {
    	sortIndex = index;
    }

    public void setListIndex(int index)
    {
    	listIndex = index;
    }

    //------------------------------------------------
    // Accessors
    //------------------------------------------------

    public int getListIndex()
    {
    	return listIndex;
    }
    
    public void setFiltered(boolean value)
    {
        filtered = value;
    }
    
    public int getSortIndex()
    {
    	return sortIndex;
    }
    
    public boolean isFiltered()
    {
    	if (filtered || track.isDisposed())
    		return true;
        return false;
    }
    
    @Override
	public String toString()
    {
    	return "TD" + " filt=" + filtered + " sort=" + sortIndex + " list=" + listIndex + " tr=" + track.toString();
    }
    
	/**
	 * Clears the cache only when images were already built; otherwise flagCache is left as it was.
	 */
	public void flagsChanged()
	{
		// clear the cached flags so they are rebuilt on the next setFlags()
		
		if (flagImages != null)
		{
			flagCache = "";
			flagImages = null;
		}
	}
	
	public boolean setFlags()
	{
		// Returns true only when the flag string differs from the cached one, after rebuilding the
		// images; an unchanged string keeps the existing images and returns false.
		String f = FlagImageManager.instance.trackFlags(track, false);
		if (!f.equals(flagCache))
		{
			flagImages = FlagImageManager.instance.flagsImageArray(f);
			flagCache = f;
			return true;
		}
		
		return false;
	}
	
	public Track getObject()
	{
		return track;
	}

}
