/*
 * Lists the columns a track table can show, each with a header text or icon path, a default width
 * and whether it starts hidden. Each column also supplies the chain of columns that orders rows
 * when it is the sort key, plus right alignment and a readable description. fromID maps a stored
 * number back to a column by declaration order.
 */
package ss.gui.tables;

/**
 * Declaration order defines the ordinal used by fromID, so inserting or reordering constants
 * changes what stored ids mean.
 */
public enum TrackColumn {
	/**
	 * The header text here is an icon path; getDescription supplies readable names for this column
	 * and kFlags.
	 */
	kSource( "flags10/source.gif",24),
	kFlags("flags10/flags.gif",80),
	kTitle("Title",200),
	kArtist( "Artist" ,200),
	kComposer("Composer",150,true),
	kAlbum("Album",150),
	kAlbumArtist("Album Artist",150),
	kCloudStatus("Cloud Status",80,true),
	kGrouping("Grouping",80,true),
	kTrackInfo("Track",50),
	kTrackNum("Track",50,true),
	kDiscNum("Disc",120,true),
	kGenre("Genre",60),
	kSize("Size",60),
	/**
	 * One-argument constants get width 40 and start visible.
	 */
	kTime("Time"),
	kBitrate("BR"),
	kFormat("Kind"),
	kRating("Rating",80),
	kYear("Year",50),
	kCRC("CRC",40),
	kEQ("EQ",40,true),
	kLastPlayed("Last Played",80,true),
	kDateAdded("Date Added",80,true),
	kFileDateModified("Date Modified",80,true),
	kComment("Comment",60,true),
	kDestPath("Dest Path",200,true),
	kFilePath("File Path",200,true),
	kMetaUpdates("Meta Updates",90,true),
	kPlayCount("Play Count",24,false),
	kUnplayed("Unplayed",24,false),
	kDebug("Debug");
	
	/**
	 * name stores the display name of this column. 
	 */
	final public String name;
	/**
	 * offByDefault marks columns that start hidden; defWidth is the starting width.
	 */
	final public boolean offByDefault;
	
	final public int defWidth;
	
	/**
	 * Per-constant comparison chain: the static block presets it for nine columns, and getSort
	 * creates it lazily for the rest.
	 */
	private TrackColumn sort[];

	public String getColumnName() {
		return name;
	}

	TrackColumn(String n,int w,boolean offByDef){
		name=n;
		defWidth = w;
		offByDefault = offByDef;

	}
	
	static final TrackColumn kDefaultSort=null;
	static final TrackColumn[] defaultCompare;
	
	/**
	 * Columns without a preset chain get themselves, then kSource, then kTitle. The stored array
	 * itself is returned, so every caller shares it.
	 */
	public TrackColumn[] getSort() {

		if (sort == null) {
			sort = new TrackColumn[3];
			sort[0]=this;
			sort[1]=kSource;
			sort[2]=kTitle;
		}
		return sort;

	}
	
	static {
		// The static block runs after all constants exist, so the chains can refer to any of them;
		// defaultCompare is the artist-first order.
		defaultCompare = new TrackColumn[] {
				kArtist, kAlbum, kTrackInfo, kTitle, 
				kGenre, kSize ,kSource
		};
		TrackColumn[] sourceCompare =new TrackColumn[] {
				kSource, kArtist, kAlbum, kTrackInfo, 
				kTitle, kGenre, kSize 
		};
		TrackColumn[] flagsCompare =new TrackColumn[] {
				kFlags, kSource,kArtist,kGenre, 
				kAlbum, kTrackInfo, kTitle, 
				kSize 
		};
		TrackColumn[] titleCompare =new TrackColumn[] {
				kTitle, kArtist, kAlbum, kTrackInfo, 
				kGenre, kSize,kSource
		};
		TrackColumn[] artistCompare =new TrackColumn[] {
				kArtist, kAlbum, kTrackInfo, kTitle, 
				kGenre, kSize,kSource
		};
		TrackColumn[] albumCompare =new TrackColumn[] {
				kAlbum, kTrackInfo, kArtist, kTitle, 
				kGenre, kSize,kSource
		};
		TrackColumn[] trackInfoCompare =new TrackColumn[] {
				kTrackInfo, kSource, kTitle
		};
		TrackColumn[] discCompare =new TrackColumn[] {
				kDiscNum, kTrackNum, kSource, kTitle
		};
		TrackColumn[] genreCompare =new TrackColumn[] {
				kGenre, kArtist,kAlbum, kTrackInfo, 
				kTitle, kSize, kSource
		};
		TrackColumn[] metaUpdatesCompare =new TrackColumn[] {
				kMetaUpdates, kArtist,kAlbum, kTrackInfo, 
				kTitle, kGenre, kSize, kSource
		};
		kSource.sort=sourceCompare;
		kMetaUpdates.sort=metaUpdatesCompare;
		kGenre.sort=genreCompare;
		kFlags.sort=flagsCompare;
		kArtist.sort=artistCompare;
		kAlbum.sort=albumCompare;
		kDiscNum.sort=discCompare;
		kTrackInfo.sort=trackInfoCompare;
		kTitle.sort=titleCompare;
	}

	TrackColumn(String n,int w) {
		this(n,w,false);
	}

	TrackColumn(String n) {
		this(n,40,false);
	}

	/**
	 * Only size, time and bitrate are right-aligned.
	 */
	public boolean rightAligned() {
		switch (this) {
		case kSize:
		case kTime:
		case kBitrate:
			return true;
		default:
			return false;
		}
	}
	/**
	 * kTrackInfo and kTrackNum share the header Track, and kSource and kFlags have icon paths as
	 * names, so these get explicit descriptions.
	 */
	public String getDescription() {
		switch (this) {
		case kSource:
			return "Source icon";
		case kFlags:
			return "Flag icons";
		case kTrackInfo:
			return "Track info";
		case kTrackNum:
			return "Track number";
		case kDiscNum:
			return "Disc number";
		}
		return getColumnName();
	}
	/**
	 * Indexes values() directly, so an id outside 0 to 30 throws ArrayIndexOutOfBoundsException.
	 */
	public static TrackColumn fromID(int i) {
		return values()[i];
	}

}
