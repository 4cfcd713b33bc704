/*
 * Holds the application's fixed settings: feature switches, limits, time units, connection result
 * codes, numeric command ids and event categories, plus string tables that give a label for each
 * code. A few switches are not literals but follow supersync_dev_only or Version.isBeta, so
 * changing one of those changes several features together. Command ids double as positions in
 * menuNames, connection codes as positions in kConnectErrors, and event types as positions in
 * kEventNames and kEventShortNames, so each code and its string must keep the same index. Nothing
 * here runs logic beyond field initialisation.
 */
package ss.supersync;

/**
 * Every field in an interface is implicitly public, static and final, so any class implementing
 * this interface can use these names without qualifying them.
 */
public interface SuperSyncConstants {
  /**
   * The && with a literal false makes the condition false whatever Version.isBeta holds, so this
   * switch is false. The flags derived from it below are settled by that: kEnableSearchPath,
   * kAllowCloud, kAllowReplaceTracks and kAllowOrganizeTracks are false, and kSkipITunesCheck is
   * true.
   */
  public static final boolean supersync_dev_only  = (Version.isBeta && false) ? true : false;
  /**
   * Plain literals like this one do not depend on Version.isBeta or the development switch, so
   * they keep the value written here in every build of this interface.
   */
  public static final boolean kRingtonesEnabled   = false;
  public static final boolean kITLPEnabled        = false;
  public static final boolean kAllowRemoveFromLibrary = true;
  public static final boolean kEnablePlayerPause = true;
  public static final boolean kAllowFileDelete = true;
  public static final boolean kProxyWorking = false;
  public static final boolean kCheckModDate = true;
  public static final boolean kOneDirOnly = true;
  public static final boolean kAllowDemoToRegistered = true;
  public static final boolean kEnableRescanTrial = true;
  public static final boolean kForceTrialForDemo = true;
  /**
   * Takes Version.isBeta directly, as requireLatestVersion does further down and
   * kAllowTranscodeVideo does through a conditional that yields the same value.
   */
  public static final boolean kAllowAutoSync = Version.isBeta;
  public static final int kMaxSources = 2;
  public static final int kMaxDemoTransfers = 25;
  public static final int kMaxFileNameLength = 250;
  public static final boolean kAllowWebMovies = true;
  public static final boolean kAllowTranscodeAudio = true;
  /**
   * The ternary returns true exactly when Version.isBeta is true and false otherwise, so it
   * behaves the same as a plain reference to Version.isBeta.
   */
  public static final boolean kAllowTranscodeVideo = Version.isBeta ? true : false;
  public static final boolean kEnableRescanArtwork = false;
  public static final boolean kEnableAutoSync = false;
  public static final boolean kEnableArtworkPanel = true;
  public static final boolean kEnableDeleteEmptyDirs = true;
  public static final boolean kAllowAlternateITunes = true;
  public static final boolean kAllowAdditionalFileTypes = false;
  public static final boolean kEnableXMLExport = false;
  /**
   * Bound to supersync_dev_only, so it is false while that switch evaluates to false; kAllowCloud,
   * kAllowReplaceTracks and kAllowOrganizeTracks below are bound the same way.
   */
  public static final boolean kEnableSearchPath = supersync_dev_only;
  
  public static final boolean kOneClickPlaylistSync = true;
  public static final boolean kAllowCloud = supersync_dev_only;
  public static final boolean kDemoAndReg = true;
  public static final boolean kAllowIPhoneSource = true;
  public static final boolean kAllowWebAccess = true;
  public static final boolean kAllowReplaceTracks = supersync_dev_only;
  public static  final boolean kAllowOrganizeTracks = supersync_dev_only;
  public static final boolean kOnlineHelpOnly = true;
  public static final boolean kLargeToolbar = true;
  
  public static final int kDemoWrapChars             = 70;

  /**
   * 24*60*60 gives 86,400 seconds.
   */
  public static final long kSecondsInADay = 24*60*60;
  /**
   * The product is computed in int arithmetic as 86,400,000, which is below the int limit of about
   * 2.1 billion, and is only widened to long afterwards. Extending the expression, for example to
   * 30 days (2,592,000,000), would overflow int before the widening unless one factor is written
   * as a long literal.
   */
  public static final long kMSInADay = 24*60*60*1000;
  /**
   * 60*1000 gives 60,000 milliseconds; the hour constant below works out to 3,600,000.
   */
  public static final long kMSInAMinute = 60*1000;
  public static final long kMSInAnHour = 60*60*1000;
  
  /**
   * Message order follows the result codes declared next, so kConnectErrors[kExpiredServer] (index
   * 1) is the expired-server text and kConnectErrors[kIncompatibleServer] (index 3) is the
   * unknown-incompatibility text. A new code needs its message at the matching position.
   */
  public static final String[] kConnectErrors = {"Success",
  		"Cannot connect to expired server",
  		"Can not connect to a server with the same license code.",
  		"Can not connect to this server--unknown incompatibility."
  };

  
  /**
   * Connection result codes run 0 to 3 without gaps, which keeps each one a valid index into the
   * four-entry kConnectErrors array.
   */
  public static final int kSuccess  = 0;
  public static final int kExpiredServer = 1;
  public static final int kDuplicateServer = 2;
  public static final int kIncompatibleServer = 3;
  
  public static final String verifySuperSyncClassesCommand = "verify";
  
  public static final String BUG_REPORT_URL = "http://www.app-vendor.example/bugreport.php";
  
  public static final boolean kCanSyncRatings = true;
  
  public static final boolean requireUpdateCheck = false;
	public static final boolean requireLatestVersion =  Version.isBeta;	
	public static final boolean kAllowBonjourDisable = false;
	public static final  boolean kTivoAccess = false;
	public static final  boolean kAllowDND = false;
	public static final  boolean PLOK = true;

  // try not to have number conflicts in different constant classes- duplicate ids will be a problem
	public static final int kOpen                 = 0;
	/**
	 * From here on each command id equals the position of its label in menuNames, for example
	 * kSyncTracks is 6 and menuNames[6] is "Sync". Reordering either list without the other would
	 * make an id show the wrong label.
	 */
	public static final int kPreferences          = 1;
	public static final int kStatusWindow         = 2;
	public static final int kExit                 = 3;
	public static final int kSelectAll            = 4;
	public static final int kPlay                 = 5;
	public static final int kSyncTracks           = 6;
	public static final int kRemoveFromSyncQueue  = 7;
	public static final int kIgnore               = 8;
	public static final int kUnignore             = 9;
	public static final int kQuit                 = 10;
	public static final int kConnectToIPod        = 11;
	public static final int kViewWebInterface     = 12;
	public static final int kRescanRemoteLibrary  = 13;
	
	public static final int kConfigureRemoteLibrary = 14;
	public static final int kCloseRemoteLibrary     = 15;
	public static final int kConnectToNetSource    = 16;
	public static final int kDebug1                = 17;
	public static final int kDebug2                = 18;
	public static final int kDebug3                = 19;
	public static final int kPausePlay             = 20;
	public static final int kUnpausePlay           = 21;
	/**
	 * No constant here has the value 22, but menuNames still holds an entry there ("Stop"), so
	 * kNext at 23 lines up with "Next Track".
	 */
	public static final int kNext                  = 23;
	public static final int kOpenXMLLibrary        = 24;
	public static final int kSearch                = 25;
	public static final int kPrev                  = 26;
	public static final int kAbout                 = 27;
	public static final int kHomePage              = 28;
	public static final int kTellAFriend           = 29;
	public static final int kFAQ                   = 30;
	public static final int kRegister              = 31;
	public static final int kHelp                  = 32;
	public static final int kCut                   = 33;
	public static final int kCopy                  = 34;
	public static final int kPaste                 = 35;
	public static final int kSplash                = 36;
	public static final int kLibraryOverview       = 37;
	public static final int kVolUp                 = 38;
	public static final int kVolDown               = 39;
	public static final int kDebugIDs              = 40;
	public static final int kDefaultSort           = 41;
	public static final int kOpenLicense           = 42;
	public static final int kGetInfo               = 43;
	public static final int kConfigureLocalLibrary = 44;
	public static final int kClearMusicLibrary     = 45;
	public static final int kRescanLocalLibrary    = 46;
	public static final int kRescanBonjour         = 47;
	public static final int kCredits               = 48;
	public static final int kOpenURL               = 49;
	public static final int kShowAll               = 50;
	public static final int kStatusPlayer          = 51;
	public static final int kStatusConnections     = 52;
	public static final int kStatusTransfers       = 53;
	public static final int kStatusSelection       = 54;
	public static final int kStatusLibrary         = 55;
	public static final int kStatusSystemInfo      = 56;
	public static final int kStatusITunes          = 57;
	public static final int kStatusFree1           = 58;
	public static final int kStatusFree2           = 59;
	public static final int kBugReport             = 60;
	public static final int kLockStatus            = 61;
	public static final int kDebugShowSleak        = 62;
	public static final int kCancelDownloads       = 63;
	public static final int kPauseDownloads        = 64;
	public static final int kResumeDownloads       = 65;
	public static final int kShowConsole           = 66;
	public static final int kCheckForUpdate        = 67;
	public static final int kFindMatchingArtist    = 68;
	public static final int kFindMatchingAlbum     = 69;
	public static final int kFindPossibleDuplicates= 70;
	public static final int kSetVolume             = 71;
	public static final int kDebugInspector        = 72;
	public static final int kImportITunesXML       = 73;
	public static final int kShowInFinder          = 74;
	public static final int kReplaceTrack          = 75;
	public static final int kReplaceLocal          = 76;
	public static final int kReplaceRemote         = 77;
	public static final int kCancelUploads         = 78;
	public static final int kPauseUploads          = 79;
	public static final int kResumeUploads         = 80;
	public static final int kShowTransferProgress  = 81;
	
	
	/**
	 * Value 82 is skipped, yet menuNames keeps an entry at position 82, so this id still reaches
	 * its own label at index 83.
	 */
	public static final int kRescanITunes          = 83;
	public static final int kCheckITunes           = 84;
	public static final int kPutInTrash            = 85;
	public static final int kRemoveFromTrash       = 86;
	public static final int kEmptyTrash            = 87;
	public static final int kShowIPAddress         = 88;
	public static final int kOpenInITunes          = 89;
	public static final int kPauseITunesUpdates    = 90;
	public static final int kRemoveFromLibrary     = 91;
	public static final int kSyncPlaylists         = 92;
	public static final int kMarkTracks            = 93;
	public static final int kUnmarkTracks          = 94;
	public static final int kUpdateMetaInfo        = 95;
	public static final int kUpdateServer          = 96;
	public static final int kLicenseInfo           = 97;
	public static final int kCompareTracks         = 98;
	public static final int kShowSettings          = 99;
	public static final int kShowPlaylists        = 100;
	public static final int kShowArtworkPanel     = 101;
	public static final int kMergePlaylists       = 102;
	/**
	 * Value 103 has no constant, though menuNames has "Show Flags" at that position, so
	 * kUpdateLocalMeta at 104 still matches "Update Local Meta Data".
	 */
	public static final int kUpdateLocalMeta      = 104;
	public static final int kUpdateRemoteMeta     = 105;
	public static final int kLocalLibraryInfo     = 106;
	public static final int kRemoteLibraryInfo    = 107;
	public static final int kRefreshPlaylists     = 108;
	public static final int kConnectToText        = 109;
	public static final int kShowArtwork          = 110;
	public static final int kScanArtwork          = 111;
	public static final int kCompareArtwork       = 112;
	public static final int kConnectToCloud       = 113;
    public static final int kComparePlaylists     = 114;
	public static final int kFindArtwork          = 115;
	public static final int kSyncArtwork          = 116;
	public static final int kExportSmartPlaylists = 117;
	public static final int kViewInBrowser        = 118;
	public static final int kGetTracks            = 119;
	public static final int kPutTracks            = 120;
	/**
	 * Its menuNames entry is the literal text "kFree121", and kFreeeeeee at 132 maps to "FREE".
	 */
	public static final int kFree121              = 121;
	public static final int kRemoteWebInterface   = 122;
	public static final int kToggleFilter         = 123;
	public static final int kTutorials            = 124;
	public static final int kDoWebSearch          = 125;
	public static final int kShareFacebook        = 126;
	public static final int kShowTracksInPopup    = 127;
	public static final int kShowFilters          = 128;
	public static final int kExploreLibrary       = 129;
	public static final int kConnectToMediaFolder = 130;
	public static final int kSelectInITunes       = 131;
	public static final int kFreeeeeee            = 132;
	
	public static final int kScanForPersonalization =133;	
	public static final int kShowCloudStatus = 134;
	
	public static final int kClearPlaylist = 135;
	public static final int kDeletePlaylist = 136;
	public static final int kStatusCloud = 137;
	public static final int kSetupCloudSupport = 138;
	public static final int kPutPlaylists = 139;
	public static final int kGetPlaylists = 140;
	public static final int kUncheckSelection = 141;
	public static final int kCheckSelection = 142;
	public static final int kCheckAllTracks = 143;
	public static final int kRepairDuplicates = 144;
	public static final int kRemoveAllFromTrash = 145;
	public static final int kViewTracks = 146;
	public static final int kViewPlaylists = 147;
	public static final int kOrganizeFile = 148;
	public static final int kRefreshLocalLibrary = 149;
	/**
	 * This is the highest id; menuNames has 151 entries, positions 0 to 150, and its last two
	 * entries both read "Refresh Library", one for this id and one for kRefreshLocalLibrary.
	 */
	public static final int kRefreshRemoteLibrary = 150;
	
	/**
	 * 32768 is 2 to the 15th power, far above the 0 to 150 range of the command ids, so it never
	 * equals any of them.
	 */
	public static final int kSynthetic          = 32768;
	
	/**
	 * Action codes start at 1, not 0, so 0 matches none of them.
	 */
	public static final int kActionGet  = 1;
	public static final int kActionPut  = 2;
	public static final int kActionSynchronize = 3;
	
	public static final int kFileModeSuperSync  = 1;
	public static final int kFileModeApple      = 2;
	public static final int kFileModeOlderApple = 3;
	/**
	 * Resolves to 2, the second of the three file modes numbered 1 to 3.
	 */
	public static final int kDefaultFileMode = kFileModeApple;
	
	  /**
	   * Lacking modifiers, this field is still implicitly public, static and final because it sits
	   * in an interface. The array has 151 entries, indexed by the command id of the same value,
	   * including positions 22, 82 and 103 that no constant here uses. Some entries are upper-case
	   * tokens such as MENU_OPEN rather than sentences, and several start with a space.
	   */
	  public String [] menuNames = {"MENU_OPEN",
	              "MENU_PREFERENCES",
	              "Status Window",
	              "Exit",
	              "MENU_EDIT_SELECT_ALL",
	              "Play in SuperSync",
	              "Sync",
	              "Cancel Sync",
	              "Add to Ignore List",
	              "Remove from Ignore List",
	              "Quit",
	              " iPod/iPhone/iPad",
	              "Open Personal Music Browser",
	              "Analyze and Repair Remote Library",
	              "Configure Remote Library...",
	              "Close Remote Library",
	              " SuperSync Server",
	              "Debug 1", "Debug 2", "Debug 3",
	              "Pause", "Unpause",
	              "Stop",
	              "Next Track",
	              " iTunes Library XML file...",
	              "Search Tracks...",
	              "Restart Track",
	              "MENU_ABOUT",
	              "SuperSync Web Site",
	              "MENU_TELL_FRIENDS",
	              "Online FAQ",
	              "Register",
	              "MENU_HELP",
	              "MENU_EDIT_CUT",
	              "MENU_EDIT_COPY",
	              "MENU_EDIT_PASTE",
	              "Splash",
	              "Library Overview",
	              "Volume Up",
	              "Volume Down",
	              "Show ID's",
	              "Default Sort",
	              "MENU_LICENSE",
	              "Get Info...",
	              "Configure Local Library...",
	              "Clear Library List",
	              "Analyze and Repair Library",
	              "Find LAN Servers...",
	              "Credits and Legal",
	              " SuperSync Server...",
	              "Show All and Resort",
	              "Player Status",
	              "Server Status",
	              "Transfer Status",
	              "Selection Status",
	              "Library Status",
	              "System Status",
	              "iTunes Status",
	              "Free Status 1",
	              "Free Status 2",
	              "Send us a Suggestion or Bug Report",
	              "Lock Status",
	              "GUI Memory Tracker",
	              "Cancel Downloads",
	              "Pause Downloads",
	              "Resume Downloads",
	              "Log Window",
	              "Check for update...",
	              "Show Matching Artist",
	              "Show Matching Album",
	              
	              "Show Track Duplicates",
	              "Set Volume",
	              "Debug Inspector",
	              "Import iTunes XML...",
	              "Show File",
	              "Replace Tracks",
	              "Local with Remote...",
	              "Remote with Local...",
	              "Cancel Uploads",
	              "Pause Uploads",
	              "Resume Uploads",
	              "Transfer Status",
	              "Sync All",
	              "Resync with iTunes XML",
	              "Check iTunes Connection...",
	              "Put in Trash",
	              "Remove from Trash",
	              "Empty Trash...",
	              "Check my IP Address...",
	              "Play in iTunes",
	              "Pause iTunes Updates",
	              "Remove From Library",
	              "Sync Playlist",
	              "Mark Tracks",
	              "Unmark Tracks",
	              "Update Meta Data",
	              "Update Server",
	              "License Info Page",
	              "Compare Tracks",
	              "Open Settings Directory",
	              "Show Playlists",
	              "Show Artwork",
	              "Merge Playlist",
	              "Show Flags",
	              "Update Local Meta Data",
	              "Update Remote Meta Data",
	              "Local Library Info...",
	              "Remote Library Info...",
	              "Refresh Playlists",
	              "Connect to:",
	              "Show Artwork",
	              "Scan Artwork",
	              "Compare Artwork",
	              " Amazon Cloud",
	              "Compare Playlists",
	              "Find Artwork",
	              "Sync Artwork...",
	              "Export Smart Playlists...",
	              "View in Browser",
	              "Get",
	              "Put",
	              "kFree121",
	              "Remote Web Interface",
	              "Filter On",
	              "Tutorials",
	              "Internet Search",
	              "Facebook",
	              "Show Tracks in",
	              "Show Filters",
	              "Explore",
	              " Media Folder...",
	              "Select In ITunes",
	              "FREE",
	              "Scan For Personalization",
	              "Cloud Overview",
	              "Clear Scratch Playlist",
	              "Delete Playlist",
	              "ITunes Match Status",
	              "Setup iCloud Support",
	              "Put Playlists",
	              "Get Playlists",
	              "Uncheck in iTunes",
	              "Check in iTunes",
	              "Set All Checked in iTunes",
	              "Remove Duplicates...",
	              "Remove all from Trash", 
	              "View Tracks",
	              "View Playlists",
	              "Organize File Location",
	              "Refresh Library",
	              "Refresh Library"
	           };

		/**
		 * Scheme ids 0 and 1 index kColorSchemeName, so kMetalicColorScheme maps to "Metalic".
		 */
		public static final int kBlueGreenColorScheme  = 0;
		public static final int kMetalicColorScheme    = 1;
		/**
		 * The count equals the length of kColorSchemeName; adding a scheme means raising this
		 * value and adding a name at the new index.
		 */
		public static final int kNumColorSchemes       = 2;
		public static final String [] kColorSchemeName = { "Cool", "Metalic"};
		public static final int MAX_ART_HW = 2800;


		/**
		 * Event type ids run 0 to 9 without gaps and serve as indexes into both name arrays below.
		 */
		public static final int kGeneral   = 0;
		public static final int kClient    = 1;
		public static final int kServer    = 2;
		public static final int kTransfer  = 3;
		public static final int kBonjour   = 4;
		public static final int kPlayer    = 5;
		public static final int kITunes    = 6;
		public static final int kTivo      = 7;
		public static final int kAppleScript = 8;
		public static final int kUnknown   = 9;
		/**
		 * Equals the length of kEventNames and kEventShortNames (ten each), so it can bound a loop
		 * over all event types.
		 */
		public static final int kNumEventTypes = 10;
		 
		/**
		 * Position matches the event id, so kTransfer (3) gives "Transfer", and kAppleScript (8)
		 * gives "Scripting" rather than its own name.
		 */
		public static final String [] kEventNames = { "General", "Client", "Server", "Transfer", "Bonjour", "Player", "iTunes", "Tivo", "Scripting", "Unknown"};
		/**
		 * One letter per event id in the same order, so kTransfer (3) maps to "X" and kUnknown (9)
		 * to "U".
		 */
		public static final String [] kEventShortNames = { "G", "C", "S", "X", "B", "P", "I", "T", "A", "U"};
		/**
		 * Inverts supersync_dev_only through the ternary; because that switch is false, this flag
		 * is true.
		 */
		public static final boolean kSkipITunesCheck = supersync_dev_only ? false :  true;
		public static final boolean kCalcETags = false;
}
