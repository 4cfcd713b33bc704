/*
 * Shared constants for the server's HTTP side: names of upload post requests, CGI paths and
 * command strings for the sync protocol, authentication kinds, the web directory and realm, the
 * network service type and the library lock file name. As interface fields they are implicitly
 * public, static and final, so classes read them directly.
 */
package ss.server;

public interface NetworkConstants {

    String[] kPostRequestKind =
    {  "Upload Tracks", "Upload Playlist", "Change Tracks", "Delete Tracks",
      "Modify Playlist"
    };
    String[] kPostRequest = {
        "upload", "upload-playlist",
        "modify-tracks",
        "delete-tracks",
        "modify-playlist",
        "upload-art"
    };

	boolean kAllowWebCGI = true;

	/** the sub directory containing our web pages.
	 */
	String kSuperSyncWebDirectory = "html";

	String kSuperSyncRealm = "SuperSync";

	 /**
	  * Numbers for the three authentication kinds: DAAP, upload and web.
	  */
	 int kAuthDAAP = 0;
	 int kAuthUpload = 1;
	 int kAuthWeb = 2;

  int kSyncCGIVersion = 9;

	String kSyncCGICmdGetArtworkCache = "GetArtworkCache";
  String kSyncCGICmdGetArtwork = "GetArtwork";
  String kSyncCGICmdGetTrackArt = "GetTrackArt";
  String kSyncCGICmdGetPlaylists = "GetPlaylists";
  String kSyncCGICmdGetTracks = "GetTracks";
  String kSyncCGICmdGetMoviePoster = "GetMoviePoster";  
	String kSyncCGICmdGetTrack = "GetTrack";
	String kSyncCGICmdCheckLocks = "CheckLocks";
	String kSyncCGICmdGetTrackPID = "GetTrackPID";

	String kSyncCGICmdServerInfo = "ServerInfo";
	String kSyncCGICmdWait = "Wait";

  String kGetTrackInfo = "GetTrackInfo";
  String kGetPlaylistInfo = "GetPlaylistInfo";



	String kSyncCGIPost = "/post.cgi";
	String kSyncCGIGet = "/sync.cgi";
  String kManageCGI = "/manage/";

  /**
   * SSResourceHandler builds paths starting with this value when a request URI contains ?web.cgi.
   */
  String kSyncCGIWeb = "/web.cgi";

	// variants (for commands):
	String kSyncTakeTrack = "TakeTrack";
	String kSyncTakePlaylist = "TakePlaylist";
  String kSyncDeletePlaylist = "DeletePlaylist";
  String kSyncTakeTrackMeta = "TakeTrackMeta";

  String kSyncGetInfo = "GetInfo";
  String kSyncPutInTrash = "PutInTrash";
  String kSyncEmptyTrash = "EmptyTrash";

  String kSyncCGICmdUploadArt = "PostArtwork";

  String kSyncReplaceTrack = "ReplaceTrack";

    // rescan
    String kSyncRescanProgress = "RescanProgress";
    String kSyncRescanCancel = "RescanCancel";
    String kSyncRescanStart = "RescanStart";

	/**
	 * Follows the DNS service-discovery form of service name, transport and domain.
	 */
	String kSuperSyncServiceType = "_supersync._tcp.local.";
	/** Name of the lock file created within a library. */
	String kLockFileName = ".supersync.lock";

  String kDebugCommand = "Command";

}
