/*
 * Carries one playlist event: a kind from ID, plus, depending on the constructor, a single
 * playlist, a playlist array, a pair of tracks or integer arguments.
 */
package ss.playlists;

import ss.tracks.Track;

class PLEvent {
	final Playlist playlist;
	final PLEvent.ID kind;
	
	
	public enum ID
	{
		 kAddPlaylist
		,kPlaylistAdded
		,kPlaylistRemoved
		,kPlaylistChanged
		,kPlaylistSyncStateChanged
		,kResyncAll
		,kSetSyncTracks
		,kClearSyncTracks
		,kCheckPlaylist
		,kUpdate1
		,kRemovePlaylist
		,kRefresh
		,kCreateMirror
		,kCreatePlaylist
		,kRandomPlaylist
		,kPlaylistReplaced
		,kUpdateAll
		,kPlaylistTransferred
		,kIDChanged
		,kSourceClosed
		,kSourceOpened
		,kMarkForRemoved
		,kCheckForRemoved;
	}

	/**
	 * Stays -1 unless set by a caller; the array constructor stores its source id in intArgs
	 * instead.
	 */
	int src = -1;
	Track[] tracks;
	int intArgs;
	int intArgs2;

	Playlist[] playlists;
	Exception wh = null;

	PLEvent(Playlist p,PLEvent.ID kind)
	{
		this.kind = kind;
		playlist = p;
	}
	PLEvent(PLEvent.ID kind)
	{
		this(null,kind);
	}
	
	PLEvent(Playlist p,PLEvent.ID kind,int arg)
	{
		this(p,kind);
		intArgs = arg;
	}
	
	PLEvent(Track t1,Track t2,boolean set)
	{
		// set selects kSetSyncTracks, otherwise kClearSyncTracks, and the two tracks are kept in
		// that order.
		this(null,set ? ID.kSetSyncTracks : ID.kClearSyncTracks);
		tracks = new Track[2];
		tracks[0] = t1;
		tracks[1] = t2;
	}
	
	
	PLEvent(Playlist[] playlistsArray,PLEvent.ID k,int src)
	{
		this(null,k);
		playlists = playlistsArray;
		intArgs = src;
	}

	

	@Override
	public String toString() {
		String out =  "PLEvt " + kind.name();
		if (playlist != null)
			out += " pl=" + playlist;
		return out;
	}
	
	/**
	 * True if the single playlist or any array element is in debug mode; the array elements must
	 * be non-null.
	 */
	public boolean isDebug()
	{
		if (playlist != null && playlist.isDebug())
			return true;
		if (playlists != null)
		{
			for (Playlist p : playlists)
				if (p.isDebug())
					return true;
			return false;
		} 
		return false;
	}
}
