/*
 * Holds icon paths for flags, sources, playlists and folders, plus one label. Interface fields are
 * implicitly public static final. Several paths repeat each other: kRemoteLibraryIcon and
 * kRemoteUnsynchronizedIcon share bullet_blue, and kCorruptIcon and kNotOnDiskIcon share
 * notondisk. FilterInTrash, FilterMarked, FilterRingtone, FilterLocalUnsynchronized and
 * FilterRemoteUnsynchronized write the same paths as literals, so renaming an icon here does not
 * reach them.
 */
package ss.filters;

public interface FlagImageConstants {
	
	/**
	 * These two bullets match the icons FilterLocalUnsynchronized and FilterRemoteUnsynchronized
	 * return.
	 */
	public static final String kLocalLibraryIcon                 = "flags10/bullet_gray.gif";
	public static final String kRemoteLibraryIcon                = "flags10/bullet_blue.gif";

	public static final String kAllLocalIcon                     = "flags10/all_local.png";
	public static final String kAllRemoteIcon                    = "flags10/all_remote.png";
	public static final String kAllUnsynchronizedIcon            = "flags10/all_unsynchronized.png";
	public static final String kAllTracksIcon                    = "flags10/all_tracks.png";
	public static final String kDefaultViewIcon 				 = "flags10/default_view.png";

	public static final String kRemoteSynchronizedIcon           = "flags10/bullet_cyan.gif";
	public static final String kRemoteUnsynchronizedIcon         = "flags10/bullet_blue.gif";
	public static final String kLocalSynchronizedIcon            = "flags10/bullet_green.gif";
	
	/**
	 * The four duplicate icons are kept separate so file, same-library possible, different-library
	 * possible and format duplicates can each be told apart.
	 */
	public static final String kFileDupIcon                     = "flags10/filedup.png";
	public static final String kPossibleSameLibDupIcon          = "flags10/posdupsame.png";
	public static final String kPossibleDifferentLibDupIcon     = "flags10/posdupdif.png";
	public static final String kFormatDuplicateIcon             = "flags10/formatduplicate.png";
	
	public static final String kMissingTagsIcon                 = "flags10/missing.gif";
	public static final String kNoTrackNumIcon                  = "flags10/notrack.png";
	public static final String kCompilationIcon                 = "flags10/compilation.png";
	public static final String kCorruptIcon                     = "flags10/notondisk.png";
	public static final String kIncompleteIcon                  = "flags10/incomplete.png";
	public static final String kNoArtworkIcon                   = "flags10/noartwork.png";
	public static final String kHasArtworkIcon                  = "flags10/hasart.png";
	
	public static final String kTransferQueueIcon               = "flags10/inqueue.png";
	public static final String kSkippedIcon                     = "flags10/copyskipped.png";
	public static final String kCopyErrorIcon                   = "flags10/puterr.png";
	
	/**
	 * kPodcastIcon, kMovieFileIcon and kRingtoneIcon are the same paths FilterITunesKind and
	 * FilterRingtone use.
	 */
	public static final String kPodcastIcon                     = "flags10/podcast.png";
	public static final String kPurchasedIcon                   = "flags10/purchased.png";
	public static final String kCloudIcon                       = "flags10/cloud.png";
	public static final String kGetQueueIcon                    = "flags10/getqueue.png";
	public static final String kPutQueueIcon                    = "flags10/putqueue.png";
	public static final String kRingtoneIcon                    = "files10/m4r.png";
	
	public static final String kNewUploadIcon                   = "flags10/newitems.png";
	public static final String kMovieFileIcon                   = "flags10/movie.png";
	public static final String kOutsideLibraryIcon              = "flags10/outsidelib.png";
	public static final String kNotInITunesIcon                 = "flags10/notinitunes.png";
	public static final String kUnableToSync                    = "flags10/unabletosync.png";
	public static final String kIncompatibleFileNameIcon        = "flags10/badfilepath.png";
	public static final String kMarkedIcon                      = "flags10/marked.png";
	public static final String kNotOnDiskIcon					= "flags10/notondisk.png";

	public static final String kUncheckedIcon   				= "flags10/disabled.png";	
	
	/**
	 * Only the synced playlist icon has the icons16 folder prefix, the same path
	 * FilterGroup.rPlaylists uses; the other playlist and folder icons are bare file names.
	 */
	public static final String kSyncedPlayListIcon              = "icons16/sync_playlist.gif";
	public static final String kLocalPlayListIcon               = "local_playlist.gif";
	public static final String kRemotePlayListIcon              = "remote_playlist.gif";
	
	public static final String kSyncedFolderIcon              = "sync_folder.gif";
	public static final String kLocalFolderIcon               = "local_folder.gif";
	public static final String kRemoteFolderIcon              = "remote_folder.gif";
	
	public static final String kMetaDataMismatchIcon            = "flags10/mismatch.gif";
	public static final String kMatchedIcon                     = "flags10/matched.png";
	public static final String kCloudDownloadableIcon           = "flags10/cloud_download.png";

	public static final String kLosslessIcon 			      = "flags10/lossless.png";
	public static final String kTrashIcon 			      ="flags10/trash.png";
	
	/**
	 * Unlike the other constants this is a display label, not an icon path.
	 */
	public static final String kIncompatibleFileName = "File Path Not Safe";

}
