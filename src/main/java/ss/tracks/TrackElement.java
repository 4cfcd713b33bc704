/*
 * Enumerates every track attribute: an integer id from TrackElemConst, a name, the Java type of
 * its value and, for boolean attributes, a TrackFlag. Constructors chain to one master form: a
 * name alone means a String value, and a flag alone means a Boolean named after the flag. The
 * conversion helpers (toInt, toLong, toDateVal, toBoolean, cast) turn loose values such as parsed
 * strings into each element's type. Dates are handled as Long milliseconds. readMeta and writeMeta
 * store one value in a binary stream using the same type order, so whatever writeMeta writes for
 * an element, readMeta reads back for that same element.
 */
package ss.tracks;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ss.supersync.Version;

/**
 * Lists the properties and attributes associated with a music track.
 */
public enum TrackElement implements TrackElemConst
{

kPlayDateUTC(iPlayDateUTC,	"Play Date UTC",Date.class),
kPlayDate(iPlayDate,		"Play Date",	Date.class),
kTunesID(iTunesID,			"Track ID",		Integer.class),
kPersistentID(iPersistentID,"Persistent ID"),
kLocation(iLocation,		"Location"),
kSampleRate(iSampleRate,	"Sample Rate",	Integer.class),
kDateAdded(iDateAdded,		"Date Added",	Date.class),
kTrackDateModified(iTrackDateModified,"Date Modified", Date.class),
kTrackType(iTrackType,		"Track Type"),
kKind(iKind,				"Kind",			String.class),
kLibraryFolderCount(iLibraryFolderCount,	"Library Folder Count",Integer.class),
kFileFolderCount(iFileFolderCount,	"File Folder Count",Integer.class),
kAlbumArtist(iAlbumArtist,	"Album Artist"),
kAlbumRating(iAlbumRating,	"Album Rating",	Integer.class),
kBPM(iBPM,					"BPM",Integer.class),
kComments(iComments,		"Comments"),
kComposer(iComposer,		"Composer"),
kEqualizer(iEqualizer,		"Equalizer"),
kGrouping(iGrouping,		"Grouping"),
kMovie(iMovie,						TrackFlag.kMovie),
kMusicVideo(iMusicVideo,			TrackFlag.kMusicVideo),
kPodcast(iPodcast,					TrackFlag.kPodcast),
kAudioBook(iAudioBook,				TrackFlag.kAudioBook),
kVoiceMemo(iVoiceMemo,				TrackFlag.kVoiceMemo),
kTVShow(iTVShow,					TrackFlag.kTVShow),
kITunesU(iITunesUniversity,			TrackFlag.kITunesU),
kPurchased(iPurchased,				TrackFlag.kPurchased),

kRating(iRating,			"Rating", Integer.class),
kSeries(iSeries,			"Series", String.class),
kContentRating(iContentRating,"Content Rating"),
kNotOnDisk(iNotOnDisk,		TrackFlag.kNotFound),
kSeason(iSeason,			"Season", Integer.class),
kEpisodeOrder(iEpisodeOrder,"Episode Order", Integer.class),
kSortName(iSortName,		"Sort Name"),
kReleaseDate(iReleaseDate,	"Release Date"),
kGapless(iGapless,			TrackFlag.kGapless),
kProtected(iProtected,		TrackFlag.kProtected),
kSortArtist(iSortArtist,	"Sort Artist"),
kSortAlbum(iSortAlbum,		"Sort Album"),

kSortComposer(iSortComposer,"Sort Composer"),
kSortSeries(iSortSeries,	"Sort Series"),
kSortShow(iSortShow,		"Sort Show"),
kStartTime(iStartTime,		"Start Time"),
kStopTime(iStopTime,		"Stop Time"),
kOnCloud(iOnCloud,			TrackFlag.kOnCloud),
kMatched(iMatched,			TrackFlag.kMatched),
kHasVideo(iHasVideo,		TrackFlag.kFlagHasVideo),
kArtworkCount(iArtworkCount,"Artwork Count",Integer.class),
kEpisode(iEpisode,			"Episode"),
kUnplayed(iUnplayed,        TrackFlag.kUnplayed),
kVolumeAdjustment(iVolumeAdjustment,"Volume Adjustment", Integer.class),
kYear(iYear,				"Year",Integer.class),
kRingtone(iRingtone,        TrackFlag.kRingtone),
kTrackNumber(iTrackNumber,	"Track Number", Integer.class),
kDiscNumber(iDiscNumber,	"Disc Number", Integer.class),
kDiscCount(iDiscCount,		"Disc Count", Integer.class),
kTrackCount(iTrackCount,	"Track Count", Integer.class),

kTitle(iTitle,				"Title"),
kGenre(iGenre,				"Genre"),
kArtist(iArtist,			"Artist"),
kAlbum(iAlbum,				"Album"),
kBitrate(iBitrate,			"Bitrate",Integer.class),
kSize(iSize,				"Size",Long.class),
kPlayCount(iPlayCount,		"Playcount",Integer.class),
kCRC(iCRC,					"CRC", Long.class),
kFormat(iFormat,			"Format"),
kRelPath(iRelPath,			"Path"),
kTime(iTime,				"Time",Long.class),
kUID(iUID,					"uid", Integer.class),
kCompilation(iCompilation,			TrackFlag.kCompilation),
kHD(iHD,					TrackFlag.kHighDef),
kExplicit(iExplicit,		TrackFlag.kExplicit),
kClean(iClean,				TrackFlag.kClean),
kAlbumRatingComputed(iAlbumRatingComputed,TrackFlag.kAlbumRatingComputed),
kSkipCount(iSkipCount,      "Skip Count",Integer.class),
kVideoHeight(iVideoHeight,	"Video Height", Integer.class),
kVideoWidth(iVideoWidth,	"Video Width", Integer.class),
kSkipDate(iSkipDate,		"Skip Date", Date.class),
kFileType(iFileType,        "File Type", Integer.class),
kSortAlbumArtist(iSortAlbumArtist, "Sort Album Artist"),
kRatingComputed(iRatingComputed,TrackFlag.kRatingComputed),
kDebugStr(iDebugStr,        "Debug"),
kUnchecked(iDisabled,       TrackFlag.kUnchecked),
kExtension(iExtension,      "Extension"),
kMD5(iMD5,                 "MD5"),
kFilePath(iFilePath,        "FilePath"),
kFileDateModified(iFileDateModified, "File Modification Date",Date.class),
kICloudStatus(iCloudStatus, "CloudStatus"),

kUnimplemented(iUnimplemented,"-unimplemented-"),
kITunesMediaKind(iITunesMediaKind,	"Media Kind", ITunesMediaKind.class),
kITunesOwner(iITunesOwner,"iTunes Owner"),
;

public boolean readOnly() { return readOnly; }
public void setReadOnly() { readOnly = true; }
/**
 * setReadOnly and setCalculated both set this flag; no method shown clears it.
 */
private boolean readOnly = false;

private final int id;
public final  String name;
public final Class<?> typ;
public boolean videoAttribute = false;
String xmlName;
/**
 * For display in column header.
 */
String displayName;

/**
 * Parses timestamps such as "2010-01-02T03:04:05Z", where Z is literal text.
 */
static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
static
{
	// "Z" resolves to GMT, so parsed strings are read as UTC rather than the local zone.
	dateFormat.setTimeZone(TimeZone.getTimeZone("Z"));
}


boolean isIndex = false;
boolean isUnique= false;
boolean inXML = true;
public final TrackFlag flag;
boolean depreciated = false;
boolean isTransient = false;
boolean _ignore = false;  // use with dependent values.
boolean albumArtistInfo = false;

/**
 * Marks this element as read-only.
 */
public void setCalculated() { readOnly = true; }

TrackElement(int i, String name, Class<?> t)
	{
	this(i, name, t, null);
	}

/**
 * The master constructor: displayName and name start equal, and flag stays null for every non-flag
 * element.
 */
TrackElement(int i, String name, Class<?> t,  TrackFlag f)
   {
   displayName = name;
   this.name = name;
   typ = t;
   id = i;
   flag = f;
   if(flag == null)
	   {
	   if(t.equals(Boolean.class))
		   {
		   }
	   }
   }

/** A boolean type with given name */
TrackElement(int i, TrackFlag flag)
 { this(i, flag.getName(), Boolean.class, flag); }

public String comName()
  {
  return name;
  }

public String xmlName()
 {
 // Falls back to the common name when no separate XML name has been assigned.
 if(xmlName != null) return xmlName;
 return name;
 }


public String xmlType()
 {
 // Integer becomes "integer" once the java.lang. prefix is stripped; Date keeps its package and
 // gives "java.util.date".
 String t = typ.getName().toString().toLowerCase();
 int ch = t.lastIndexOf("java.lang.");
 if(ch != -1) t = t.substring(ch + "java.lang.".length(), t.length());
 return t;
 }

public static int count() { return TrackElement.values().length; }

TrackElement(int num, String name) { this(num, name, String.class); }

public String toString() { return name; }

public boolean isInteger() { return typ.equals(Integer.class); }
public boolean isBoolean() { return typ.equals(Boolean.class); }
public boolean isLong()    { return typ.equals(Long.class); }
public boolean isString()  { return typ.equals(String.class); }
public boolean isDate()    { return typ.equals(Date.class); }

public boolean isRating()
 {
 // A case-insensitive substring test, so "Album Rating" and the String-typed "Content Rating" both
 // match.
 if(name.toLowerCase().indexOf("rating") != -1)
	 {
	 return true;
	 }
 return false;
 }


public int toInt(Object t) {return toInt(t,0); }

/**
 * Converts only for Integer elements: kTitle.toInt(5) returns def. The string "12" parses to 12,
 * while "abc" prints a stack trace and returns def.
 */
public int toInt(Object t, int def)
	{
	if(isInteger() && t != null)
		 {
		 if(t instanceof Integer)
			 {
			 return ((Integer)t).intValue();
			 }
		 try {
			  int v = Integer.parseInt(t.toString());
			  return v;
			  }
		 catch(NumberFormatException nfe)
			   {
			   nfe.printStackTrace();
			   return def;
			   }
		 }
	return def;
	}


public long toLong(Object t) {return toLong(t, 0); }

/**
 * Unlike toInt, this ignores the element's type: Long, Integer and Date (as epoch ms) convert
 * directly, other values are parsed, and a failed parse quietly returns def.
 */
public long toLong(Object t, long def)
	{
	if(t != null)
		 {
		 if(t instanceof Long)
		     return (Long) t;
		 if(t instanceof Integer)
			     return ((Integer) t).intValue();

		 if(t instanceof Date)
		     return ((Date)t).getTime();

		 // this is getting expensive.
		 try {
			 long v = Long.parseLong(t.toString());
			 return v;
			 }
		 catch (NumberFormatException e)
		 {
		 }

		return def;
		 }
	return def;
	}


public Long dateToLong(Object t)
  {
  long l = toDateVal(t);
  return new Long(l);
  }



/**
 * A string with no colon is read as a plain number, so "123" gives 123. Anything else goes through
 * dateFormat, and a parsed time of one hour after the epoch or earlier becomes 0. Empty, null and
 * unparsable values also give 0.
 */
public long toDateVal(Object t)
  {
  if(t != null)
      {
      if(t instanceof Date)
		  {
		  return ((Date) t).getTime();
		  }

      if(t instanceof Long)
		  {
		  Long l = (Long) t;
		  return l;
		  }

      String value = t.toString();
      if(value.length() == 0) return 0;

      if(value.indexOf(":") == -1)
    	  {
    	  try {
    		  long v = Long.parseLong(value);
    		  return v;
    	  } catch (Throwable e)
    	  {
    		  if(Version.isBeta == true) ;
    	  }
    	  }

      Date d;
      try {
		d = dateFormat.parse(value);
	    long v = d.getTime();
        if(v > 60*60*1000)
  	      return v;
        return 0;
	} catch (ParseException pe) {
		pe.printStackTrace();
	}
      catch(NumberFormatException nfe)
      {
    	  nfe.printStackTrace();
      }
      catch (Throwable e)
      {
		  if(Version.isBeta == true) ;
      }
      System.err.println("Error parsing " + value);
      return 0;
      }
  return 0;
  }



public String toString(Object t)
	{
	if(t == null)
		{
		// A missing number displays as "0" rather than an empty string.
		if(isLong() || isInteger()) return "0";
		return "";
		}
	return t.toString();
	}



public String displayString(Object t)
    {
    // Formatting is delegated to the shared TrackElementFormatter instance.
    return TrackElementFormatter.instance.format(this, t);
    }


public String displayString(Track t)
{
	if(t == null) return "";
	Object o = t.getMetaObject(this);
	return displayString(o);
}

/**
 * @return null when not supported.
 */
public Comparable<?> getDefault()
{
if(isString()) return "";
if(isInteger()) return new Integer(0);
if(isLong()) return new Long(0);
if(isBoolean()) return Boolean.FALSE;
// Dates default to Long 0, since date values are carried and stored as epoch milliseconds.
if(isDate()) return new Long(0);
// Types with no default here, such as ITunesMediaKind, give null.
return null;
}



/**
 * Only the first character counts: t, T and 1 give true, while 0, F and f give false. Any other
 * text fails the assertion when assertions are on, and otherwise falls through to false, so "yes"
 * is false.
 */
public static boolean toBoolean(Object value)
{
if(value != null)
	{
	if(value instanceof Boolean) return ((Boolean)value).booleanValue();
	String s = value.toString();
	if(s.length() > 0)
		{
		char c = s.charAt(0);
		switch (c)
			{
			case 't' : // true
		    case 'T' : // True
		    case '1' : // 1
		    		   return true;
			case '0': // 0
			case 'F':// False
			case 'f':// false
					return false;
			default:
				assert false;
			}
		}
	}
return false;
}




public Integer toIntObj(Object t)
{
// A string that is not a number is logged and becomes 0.
if(!(t instanceof Integer))
  {
  try {
      Integer i = new Integer(Integer.parseInt(t.toString()));
      return i;
      }
  catch(NumberFormatException nfe)
        {
        System.err.println("toIntObj failed for " + "TrackElement:" + this +  " obj=" + t);
        nfe.printStackTrace();
        return new Integer(0);
        }
  }
return (Integer) t;
}


/**
 * Converts only when the value's class differs from typ, so kYear.cast("1999") gives Integer 1999.
 * A Date element gets Long epoch ms instead of a Date. A type with no branch, such as
 * ITunesMediaKind, is logged and the value is returned unchanged.
 */
public Object cast(Object value)
{
Object out = value;
if(value != null)
if(!value.getClass().equals(typ))
{
   if(isInteger())  return toIntObj(value);
   if(isString())   return value.toString();
   if(isLong())     return toLongObj(value);
   if(isBoolean())  return toBooleanObj(value);
   if(isDate())     return toDateVal(value);
   System.err.println("track elem cast err:" + this + ", " + value);
}
return out;
}

private Boolean toBooleanObj(Object value)
{
// Boolean.parseBoolean accepts only "true", ignoring case, so "1" becomes FALSE here, although
// toBoolean treats "1" as true.
return Boolean.parseBoolean(value.toString()) ? Boolean.TRUE : Boolean.FALSE;
}

private Long toLongObj(Object t)
{
if(!(t instanceof Long))
  {
  try {
      Long i = new Long(Long.parseLong(t.toString()));
      return i;
      }
  catch(NumberFormatException nfe)
        {
        nfe.printStackTrace();
        return new Long(0);
        }
  }
return (Long) t;
}


public Object readMeta(ObjectInputStream stream) throws IOException
  {
  Object t = null;
  // The branch order must match writeMeta: boolean, int, long for both Long and Date, and UTF for
  // everything else. Dates therefore come back as Long, not Date.
  if(isBoolean())
     t = new Boolean(stream.readBoolean());
  else
  if(isInteger())
     t = new Integer(stream.readInt());
  else
  if(isLong() || isDate())
     t = new Long(stream.readLong());
  else
  if(isString())
     t = stream.readUTF();
  else
     t = stream.readUTF();

  if(t == null)
	  t = getDefault();
  return t;
  }

public void writeMeta(ObjectOutputStream stream, Object t) throws IOException
  {
  // A String-or-other value is written with toString, so it must be non-null, or the write throws
  // NullPointerException.
  if(isBoolean())
      {
      stream.writeBoolean(toBoolean(t));
      }
    else
    if(isInteger())
     {
     stream.writeInt(toInt(t));
     }
    else
    if(isLong() || isDate())
     {
     stream.writeLong(toLong(t));
     }
    else
    if(isString())
    {
    if(this.equals(kRelPath) && t != null)
		{
		// Path separators are stored as '|', so the stored path does not depend on the platform;
		// readMeta does not turn them back.
		t = t.toString().replace(File.separatorChar, '|');
		}
    stream.writeUTF(t.toString());
    }
    else
     {
     stream.writeUTF(t.toString());
     }
  }


public boolean isBytePercent()
{
// Only the volume adjustment element reports true.
if(id == iVolumeAdjustment) return true;
return false;
}

public boolean isTransient() { return isTransient; }
public boolean ignore() { return _ignore; }

public int getID() { return id; }

}
