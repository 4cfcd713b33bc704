/*
 * Defines the status flags a track can carry, each with a display label and a displayable bit that
 * defaults to true. The five constants from kAccountedFor onward pass false. After every constant
 * exists, a static block marks six media-kind constants as depreciated. numFlags and isDisplayable
 * depend on declaration order, so where a new constant is inserted changes their results.
 */
package ss.tracks;

public  enum TrackFlag {
	kIncompleteAlbum("Incomplete Album"),
	kFileDuplicate("File Duplicate"),
	kPossibleDuplicateSameSource("Possible Duplicate"),
	kPossibleDuplicateDifferentSource("Possible Sync"),	
	kSynchronized("Synchronized"),
	kNotFound("Not found"),
	kCopyInProgress("To be copied"),
	kInIgnoreList("Ignore"),
	kMissingTags("Missing Tags"),
	kCorruptFile("Corrupt"),
	kOrganized("Organized"),
	kModifiedTags("Modified Tags"),
	kParseError("Parse error"),
	kPlayError("Play error"),
	kCopySkipped("Copy Skipped"),
	kCopyError("Copy Error"),	
	kCopySuccess("Copy OK"),
	kNewUpload("New Upload"),
	
	kInTrash("In Trash"),
	kOutsideLibrary("Outside Music Directory"),		
	kNotInITunes("Not in iTunes"),
	kIncompatibleFilePath("File Path Warning"),	
	kMetaDataMismatch("Meta Data Mismatch"),
	kMarked("Marked"), kCompilation("Compilation"),

	kLossless("Lossless"),
	kPurchased("Purchased"),
	kFlagHasVideo("Has Video"), 
	kHighDef("HD"), 
	kHasArtwork("Has Artwork"),	
	kMatched("iTunes Matched"),
	kExplicit("Explicit"),
	kRatingComputed("Rating Computed"),
	kAlbumRatingComputed("Album Rating Computed"),
	kClean("Clean"),
	kRingtone("Ringtone"),
	kUnchecked("Unchecked"),	
	kOnCloud("On Cloud"), 
	kFormatDuplicate("Format Duplicate"),
	kGapless("Part Of Gapless Album"),
	kProtected("Protected"),
	kUnplayed("Unplayed"),
	kURLTrack("URL"),
	kUnableToSync("Unable to Sync"),
	// These can be moved into common attribute...
	kTVShow("TV Show"), 
	kMusicVideo("Music Video"),
	kMovie("Movie"),
	kPodcast("Podcast"),
	kITunesU("iTunes U"),
	kAudioBook("Audio Book"),
	kVoiceMemo("Voice Memo"),
	
	kMarkForRemoval("Mark for Removal"),
	kAccountedFor("Accounted For", false),
	kRemoveFromITunes("PosDel", false),	
	kAdded("Added", false),
	kModifiedFlags("Modified", false),
	kRemoved("Removed", false);	
	
	/**
	 * Label returned by toString, getName and flagName in place of the enum constant's own
	 * identifier.
	 */
	final String name;
	final boolean displayable;
	/**
	 * Mutable state held on a singleton constant, so a change is seen everywhere that flag is
	 * used.
	 */
	boolean depreciated = false;
	static {
		kTVShow.setDepreciated();
		kMusicVideo.setDepreciated();
		kMovie.setDepreciated();
		kITunesU.setDepreciated();
		kAudioBook.setDepreciated();
		kVoiceMemo.setDepreciated();
	}
	public boolean isDepreciated() { return depreciated; }
	
	private void setDepreciated() { depreciated = true; }
	
	/**
	 * Returns its argument unchanged.
	 */
	static String determineName(String s) {
		return s;
	}
	
	TrackFlag(String n) { 
		this(n,true);
	}
	
	TrackFlag(String n, boolean displayable) { 
		name = n; 
		this.displayable = displayable; 
	}

	/**
	 * Derived from the last constant's position: with kRemoved at ordinal N-1 this gives N, so a
	 * constant declared after kRemoved would not be counted.
	 */
	public static final int numFlags() {
		return TrackFlag.kRemoved.ordinal()+1;
	}
	/**
	 * Decides by position rather than the displayable field: every constant declared before
	 * kAccountedFor counts as displayable, so a non-displayable flag has to be declared after it.
	 */
	public static boolean isDisplayable(TrackFlag f) {
		if (f.ordinal() < TrackFlag.kAccountedFor.ordinal())
			return true;
		return false;
	}
	
	/**
	 * A null flag yields an empty string instead of throwing.
	 */
	public static final String flagName(TrackFlag flag) {
		if (flag != null)
			return flag.name;
		return "";
	}

	public String toString() {
		return name;
	}

	public  String getName() {
		return name;
	}
}
