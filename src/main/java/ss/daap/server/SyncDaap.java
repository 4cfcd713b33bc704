/*
 * Runs a DAAP music-sharing server that mirrors the application's local tracks and playlists. The
 * static start method builds the config and the single instance, then a minimum-priority thread
 * calls createServer, which builds the library, database and master playlist and starts the inner
 * DaapAddDelete queue. That queue's worker thread turns Tracks into Songs, keyed by track UID in
 * idMap, and playlists into DAAP Playlists and Folders, always inside a transaction. The first
 * time the queue runs its none hook, or at once when there are no tracks, finishServerSetup binds
 * the server and publishes it through Bonjour. Stream requests come back through getSource(Song),
 * which maps a Song to its Track and opens the file.
 */
package ss.daap.server;

import de.kapsi.net.daap.DaapAuthenticator;
import de.kapsi.net.daap.DaapConfig;
import de.kapsi.net.daap.DaapConnection;
import de.kapsi.net.daap.DaapConnectionBIO;
import de.kapsi.net.daap.DaapServer;
import de.kapsi.net.daap.DaapServerBIO;
import de.kapsi.net.daap.DaapStreamSource;
import de.kapsi.net.daap.Database;
import de.kapsi.net.daap.Folder;
import de.kapsi.net.daap.Playlist;
import de.kapsi.net.daap.Song;
import de.kapsi.net.daap.Transaction;
import de.kapsi.net.daap.chunks.Chunk;
import de.kapsi.net.daap.chunks.impl.ContainerItemId;
import de.kapsi.net.daap.chunks.impl.ItemId;
import de.kapsi.net.daap.chunks.impl.ItemKind;
import de.kapsi.net.daap.chunks.impl.ItemName;
import de.kapsi.net.daap.chunks.impl.NormVolume;
import de.kapsi.net.daap.chunks.impl.PersistentId;
import de.kapsi.net.daap.chunks.impl.SongAlbum;
import de.kapsi.net.daap.chunks.impl.SongArtist;
import de.kapsi.net.daap.chunks.impl.SongBeatsPerMinute;
import de.kapsi.net.daap.chunks.impl.SongBitrate;
import de.kapsi.net.daap.chunks.impl.SongComment;
import de.kapsi.net.daap.chunks.impl.SongCompilation;
import de.kapsi.net.daap.chunks.impl.SongComposer;
import de.kapsi.net.daap.chunks.impl.SongDataKind;
import de.kapsi.net.daap.chunks.impl.SongDataUrl;
import de.kapsi.net.daap.chunks.impl.SongDateAdded;
import de.kapsi.net.daap.chunks.impl.SongDateModified;
import de.kapsi.net.daap.chunks.impl.SongDescription;
import de.kapsi.net.daap.chunks.impl.SongDisabled;
import de.kapsi.net.daap.chunks.impl.SongDiscCount;
import de.kapsi.net.daap.chunks.impl.SongDiscNumber;
import de.kapsi.net.daap.chunks.impl.SongEqPreset;
import de.kapsi.net.daap.chunks.impl.SongFormat;
import de.kapsi.net.daap.chunks.impl.SongGenre;
import de.kapsi.net.daap.chunks.impl.SongGrouping;
import de.kapsi.net.daap.chunks.impl.SongRelativeVolume;
import de.kapsi.net.daap.chunks.impl.SongSampleRate;
import de.kapsi.net.daap.chunks.impl.SongSize;
import de.kapsi.net.daap.chunks.impl.SongStartTime;
import de.kapsi.net.daap.chunks.impl.SongStopTime;
import de.kapsi.net.daap.chunks.impl.SongTime;
import de.kapsi.net.daap.chunks.impl.SongTrackCount;
import de.kapsi.net.daap.chunks.impl.SongTrackNumber;
import de.kapsi.net.daap.chunks.impl.SongUserRating;
import de.kapsi.net.daap.chunks.impl.SongYear;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ss.gui.controls.MessageBoxFactory;
import ss.net.Bonjour;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.queues.AddDeleteQueue;
import ss.sources.Source;
import ss.supersync.Version;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.EventTimer;
import ss.util.log.DebugLog;
import ss.util.log.Log;

/**
 * Serves as the DAAP server's authenticator and stream source. Only one instance can exist at a
 * time: the constructor and start both refuse to run while the static instance field is set.
 */
public class SyncDaap implements DaapAuthenticator, DaapStreamSource, Version {
	
	/**
	 * Owns the single database and creates the transactions used by begin.
	 */
	private SyncLibrary library;
	private Database database;
	/**
	 * Holds every song the server publishes; _add and _remove keep it in step with idMap.
	 */
	private Playlist masterPlaylist;
	private DaapServer server = null;
	
	/**
	 * Assigned by start and cleared by quit. startServerAsync checks it, so quitting before
	 * startup aborts the startup thread.
	 */
	public static SyncDaap instance;
	
	DaapConfig config;
	Bonjour bonjour;
	
	// Log, setup
	static Log log = Log.getLog("DaapServer");
	/**
	 * While true, each setStatus call is also written to the log.
	 */
	static boolean maxDebug = true;
	/**
	 * Holds the last text passed to setStatus; getFooterStatusText shows it ahead of any other
	 * state.
	 */
	String status = "";
	/**
	 * Set only by the startup thread, when createServer throws.
	 */
	Throwable fatalErr = null;
	
	/**
	 * Built once per instance, so the millisecond id differs on each run.
	 */
	private String serverInfo = MAJOR_VERSION + " id=" + System.currentTimeMillis() + " iv=" + INT_VERSION;
	
	/**
	 * Maps a track UID to its Song. It is read and written under a lock on the map itself, by both
	 * the queue thread and createSongPlaylist; a UID already present is never added a second time.
	 */
	Hashtable <Integer, Song> idMap = new Hashtable(); // track id:song
	
	/**
	 * Stays null until createServer runs; the pause methods treat that case as not paused.
	 */
	DaapAddDelete updater = null;
	boolean requireCRCs = false;
	
	public static final String uid = new String (""+System.currentTimeMillis());
	
	/**
	 * Returns false before the updater exists.
	 */
	public boolean updaterPaused() {
		if (updater == null)
			return false;
		return updater.isPaused();
	}

	/**
	 * Flips the pause state and returns the new state; without an updater it changes nothing and
	 * returns false.
	 */
	public boolean toggleUpdaterPaused() {
		if (updater == null) {
			return false;
		}
		if(updater.isPaused()) {
			updater.unpause();
		}
		else {
			updater.pause();
		}
		return updater.isPaused();
	}

	
	String serverInfo() {
		return serverInfo;
	}

	
	
	/**
	 * Worker queue that applies track and playlist changes to the DAAP database on its own thread.
	 * Tracks arrive through the AddDeleteQueue base, and doit processes each batch inside one
	 * transaction. Playlist events are buffered in playlistEvents and applied by checkPLUpdate,
	 * both from doit and from the none hook, which also starts the server exactly once.
	 */
	class DaapAddDelete extends AddDeleteQueue  implements TrackListener,PlaylistListener{
		/**
		 * The transaction in use. begin opens it and commit closes it and sets it back to null;
		 * every database change made on the queue thread passes it.
		 */
		Transaction txn = null;
		
		public DaapAddDelete() {
			super("daap svr add/delete queue");
			setPriority(Thread.MIN_PRIORITY);
			oneAtATime = false;
			// The queue registers as a listener here, so it can receive events before its thread
			// starts; they wait in the queue or in playlistEvents until the worker runs.
			TrackManager.instance.addTrackListener(this);
			PlaylistManager.instance.addPlaylistListener(this);
			// Batching limits read by the AddDeleteQueue base.
			minBlockSize = 100;
			minBlockSeconds = 60;
		}
		
		/**
		 * Guards finishServerSetup so it runs once. It is cleared either by the first none call or
		 * by createServer when there are no tracks.
		 */
		boolean firstRun = true;


		/**
		 * Filled by listener threads and drained by checkPLUpdate; every access locks the list.
		 */
		LinkedList <PlaylistEvent> playlistEvents = new LinkedList <PlaylistEvent>();

		/**
		 * Counts duplicate adds so that only the first few get printed.
		 */
		int dupErrs = 0;
		/**
		 * Skips tracks whose UID is -1. The lookup and the insert happen under one lock, so two
		 * callers cannot both store the same UID. toSong returns null for missing, corrupt or
		 * trashed tracks, and then nothing is stored.
		 */
		private void _add(Track t) {
			int id = t.getUID();
			if (id==-1) {
				return;
			}
			Integer key = new Integer(id);
			Song song = null;
			synchronized (idMap) {
				song = idMap.get(key);
				if (song!=null) {
					dupErrs++;
					// Because dupErrs is incremented first, duplicates one to four are printed and
					// the fifth and later ones are silent.
					if ( dupErrs < 5 ) {
						System.err.println("daap server: song duplicate in add.. id=" + id + " size=" + idMap.size() + " song=" + song + " track:" + t );					
					}
					song = null;
				}
				else {
					song = toSong(t);
					if (song != null) {
						idMap.put(key, song);
					}
				}
			}
			
			if (song!=null) {
				// Called outside the idMap lock, so the lock is held only while the map is
				// touched.
				masterPlaylist.addSong(txn,song);
			}
		}

		/**
		 * Removes the UID's mapping and drops the song from the master playlist; a UID with no
		 * mapping is ignored.
		 */
		private void _remove(Track t) {
			Integer key = new Integer(t.getUID());
			Song song = null;

			synchronized (idMap) {
				song = idMap.get(key);
				if (song != null) {
					idMap.remove(key);
				}
			}
				
			if (song != null) {
				masterPlaylist.removeSong(txn,song);
			}
		}
		
		/**
		 * Returns null when the playlist has no mapping or is mapped to something other than a
		 * Folder.
		 */
		private Folder lookupFolder(ss.playlists.Playlist pl) {
			Playlist p = lookupPlaylist(pl);
			if (p instanceof Folder) {
				return (Folder) p;
			}
			return null;
		}

		/**
		 * Builds the DAAP playlist or folder for ssPL. A missing parent folder is built first by
		 * recursion, so every parent is in the database before its children. Songs come from
		 * idMap, and tracks that have no song yet are left out. Example: for a playlist in an
		 * unmapped top-level folder A, the call first creates Folder A with parent id 0, then the
		 * playlist with parent A.uid.
		 */
		private Playlist _addPlaylist(ss.playlists.Playlist ssPL) {
			assertThread();
			Playlist userPL=null;
			Folder parentFolder=null;

			Song[] plsongs = createSongPlaylist(ssPL);
			ss.playlists.Playlist ssParent = ssPL.parent();
			if (ssParent != null) {
				parentFolder = lookupFolder(ssParent);
				if (parentFolder == null) {
					// Parents are expected to be folders, because the result is cast to Folder.
					parentFolder = (Folder) _addPlaylist(ssParent);
				}
			}
			if ( ! ssPL.isFolder() ) {
				if (ssParent==null) {
					// A parent id of 0 marks a top-level playlist.
					userPL = new Playlist(ssPL.getName(),ssPL.uid,0);
				}
				else {
					userPL = new Playlist(ssPL.getName(),ssPL.uid, ssParent.uid);
				}
				if ( ssPL.isSmart() ) {
					userPL.setSmartPlaylist(txn,true);
				}
				mapPlaylists(ssPL,userPL);
				int count = 0;
				int errs = 0;
				for(int i =0;i < plsongs.length;++i) {
					if (plsongs[i] != null) {
						// Songs are added without a transaction, before the playlist itself is
						// added to the database below.
						userPL.addSong(null,plsongs[i]);
						count++;
					}
					else {
						errs++;
					}
				}
				if (errs>0) {
					println("error creating playlist: "+ssPL.getName() + " song not found count="+errs);
				}
				int userSongCount = userPL.getSongCount();
				// Logs a message when the count the playlist reports differs from the number of
				// songs offered to it.
				if (plsongs.length != userSongCount) {
					println("Adding playlist songs mismatch: "+ssPL + " != " + userPL+" \nct="+userPL.getSongCount() + " non null:"+count);	
				}
				// The playlist goes into the database before it is attached to its parent folder.
				database.addPlaylist(txn,userPL);
				if (parentFolder != null) {
					parentFolder.addPlaylist(txn,userPL);
				}
			}
			else {
				Folder f;
				if (ssParent != null) {
					f = new Folder(ssPL.getName(),ssPL.uid,ssParent.uid);
				}
				else {
					f = new Folder(ssPL.getName(),ssPL.uid,0);
				}
				userPL = f;
				// Folders are added to the database and mapped, but they get no songs.
				database.addPlaylist(txn,f);
				mapPlaylists(ssPL,userPL);
			}
			return userPL;
		}
		
		
		/**
		 * Commits only a transaction that is still open, and always clears txn so the next begin
		 * starts fresh; the where argument is not read.
		 */
		private void commit(String where) {
			assertThread();
			if (txn!=null && txn.isOpen()) {
				txn.commit();
			}
			txn=null;
		}

		/**
		 * Commits whatever is pending first, so at most one transaction is open at a time.
		 */
		private void begin(String where) {
			assertThread();
			commit("begin");
			txn = library.beginTransaction();
		}

		//returns true if it did anything
		private boolean _addUpdatePlaylist(PlaylistEvent playlistEvent) {
			// delete events are handled by _deletePlaylist
			if ((playlistEvent.flags & 0x1000) != 0) {
				return false;
			}
			Playlist daapPlaylist = lookupPlaylist(playlistEvent.playlist);
			ss.playlists.Playlist syncPlaylist = playlistEvent.playlist;
			// An unmapped playlist is always built. A mapped one is updated only when flag bit 1,
			// 4, 8 or 0x40 is set. Example: flags 256, as createServer sends, build a new
			// playlist, but for an existing one the method returns false.
			boolean doit = (daapPlaylist==null); // new playlist
			if ((playlistEvent.flags & 1) != 0) {
				doit = true;
			}
			if ((playlistEvent.flags & 4) != 0) {
				doit =true;
			}
			if ((playlistEvent.flags & 8) != 0) {
				doit = true;
			}
			if ((playlistEvent.flags & 1) != 0) {
				doit = true;
			}
			if ((playlistEvent.flags & 0x40) != 0) {
				doit = true;
			}
			if (!doit) {
				return false;
			}

			boolean needCommit = false;
			if (txn==null) {
				println("txn==null for playlist");
			}
			// For a mapped playlist the name is always updated. A folder then returns false,
			// because folders hold no songs to compare.
			if (daapPlaylist!=null ) {			
				daapPlaylist.setName(txn, syncPlaylist.getName());
				if (syncPlaylist.isFolder()) {
					return false;
				}
				// Works on copies. Example: orig [a,b] and updated [b,c] give keep [b,c]; c is
				// added in the first loop, and a is removed in the second.
				List orig = new ArrayList(daapPlaylist.getSongs());
				Song[] updated = createSongPlaylist(syncPlaylist);
				List keep = new ArrayList(Arrays.asList(updated));
				for(int x=0;x < updated.length;x++) {
					if (updated[x]!=null && !orig.contains(updated[x])) {
						needCommit = true;
						daapPlaylist.addSong(txn, updated[x]);
						// Clearing the entry changes only the updated array. keep was copied
						// earlier, so the song just added still counts as kept in the removal
						// pass.
						updated[x]=null;
					}
				}
				for(int x=0;x < orig.size();x++) {
					Song s = (Song) orig.get(x);
					if (s!=null && !keep.contains(s)) {
						// no longer in the playlist
						// ..need a better check than this.. 
						daapPlaylist.removeSong(txn, s);
						needCommit = true;
					}
				}
				return needCommit;
			}
			// An unmapped playlist is built from scratch, and that always counts as a change.
			_addPlaylist(syncPlaylist);
			needCommit = true;
			return needCommit;
		}

		/* (non-Javadoc)
		 * @see ss.playlists.PlaylistListener#playlistChanged(ss.playlists.PlaylistEvent)
		 */
		public void playlistChanged(PlaylistEvent evt) {
			// Only local events are queued; notice wakes the worker.
			if ( evt.isLocal() ) {
				synchronized (playlistEvents) {
					playlistEvents.add(evt);
				}
				// wake the updater thread
				this.notice();
			}
		}
		/**
		  *	Override before block
		  */
		@Override
		protected void none() {
			// Applies pending playlist events first, committing only if something changed, so the
			// playlists queued by createServer are in place before the first call binds the
			// server.
			if (checkPLUpdate())		{
				commit("none");
			}
			if (firstRun && quit == false) {
				// do this once, even if we have no tracks.
				firstRun = false;
				finishServerSetup();
			}
		}
		/**
		 * Filter tracks from being added / removed
		 * @return true if track should not be added.
		 * (ie filtered)
		 */
		@Override
		protected boolean filterAddTrack(Track t) {
			// Returning true skips the track: non-local and globally filtered tracks are never
			// added.
			if (!t.isLocal()) {
				return true;
			}
			if (t.isGloballyFiltered()) {
				return true;
			}
			return false;
		}
		@Override
		protected boolean filterRemoveTrack(Track t) {
			// Only non-local tracks are skipped here, so a globally filtered local track can still
			// be removed.
			if (!t.isLocal()) {
				return true;
			}
			return false;
		}

		/** returns true if it does something
		 */
		private boolean checkPLUpdate() {
			// The list is copied and cleared under its lock, so listener threads never wait on
			// database work.
			PlaylistEvent [] update = null;
			synchronized (playlistEvents) {
				if (playlistEvents.size() > 0) {
					update = new PlaylistEvent[playlistEvents.size()];
					playlistEvents.toArray(update);
					playlistEvents.clear();
				}
			}
			boolean needUpdate = false;
			if (update != null) {
				// Opens a new transaction, which commits any open one, but leaves the commit to
				// the caller.
				begin("checkPLUpdate");
				// first do folders add/update
				for(int x=0;x < update.length;x++) {
					if (update[x].playlist.isFolder()) {
						if (_addUpdatePlaylist(update[x])) {
							needUpdate=true;
						}
					}
				}
				// The value returned covers only the playlist and deletion passes, because the
				// folder result is reset here.
				if (needUpdate) {
					needUpdate=false;
				}
				// now do playlists
				for(int x=0;x < update.length;x++) {
					if ( ! update[x].playlist.isFolder()) {
						if (_addUpdatePlaylist(update[x])) {
							needUpdate=true;
						}
					}
				}
				// now remove
				for(int x=0;x < update.length;x++) {
					if ((update[x].flags & 0x1000)!=0) {
						if ( _deletePlaylist(update[x])) {
							needUpdate=true;
						}
					}
				}
			}
			return needUpdate;
		}
		//returns true if it did anything
		private boolean _deletePlaylist(PlaylistEvent playlistEvent) {
			// An unmapped playlist counts as no change.
			Playlist daapPlaylist = lookupPlaylist(playlistEvent.playlist);
			if (daapPlaylist != null) { 
				database.removePlaylist(txn,daapPlaylist);
				return true;
			}
			return false;
		}
		
		/* (non-Javadoc)
		 * @see ss.queues.AddDeleteQueue#processAdd(ss.tracks.Track)
		 */
		@Override
		protected boolean processAdd(Track t) throws InterruptedException {
			// The quit flag is returned to the base queue.
			_add(t);
			return quit;
		}

		/* (non-Javadoc)
		 * @see ss.queues.AddDeleteQueue#processDelete(ss.tracks.Track)
		 */
		@Override
		protected boolean processDelete(Track t) throws InterruptedException {
			_remove(t);
			return quit;
		}

		
		@Override
		protected boolean doit(Track [] deleteTracks,Track[] newTracks) {
			try {
				int add = 0;
				int rem = 0;

				EventTimer evt = new EventTimer();
				begin("doit");
				if (quit!=true && deleteTracks.length>0) {
					log.println("Removing " + deleteTracks.length + " tracks from server...");
					setStatus("Removing " + deleteTracks.length + " tracks");
					for(int x=0;x < deleteTracks.length;x++) {
						// Pauses 10 ms per removal, so removing 1000 tracks takes at least 10
						// seconds.
						Thread.sleep(10);
						if(!filterRemoveTrack(deleteTracks[x])) {
							_remove(deleteTracks[x]);
							rem++;
						}
					}
				}
				if (quit!=true && newTracks.length>0) {
					setStatus("Adding tracks...");
					log.println("Adding " + newTracks.length + " tracks to server...");
					setStatus("Adding " + newTracks.length + " tracks");
					for(int x=0;x < newTracks.length;x++) {
						if(!filterAddTrack(newTracks[x])) {
							_add(newTracks[x]);
							add++;
						}
					}
				}
				
				setStatus("Playlist update...");
				// checkPLUpdate calls begin, which commits the track changes made so far; the
				// commit below then closes the playlist transaction.
				checkPLUpdate();

				setStatus("Finalizing library...");
				commit("doit");
				String msg = "daap update: ";
				if (add>0) {
					msg += ("added " + add + " tracks to server. ");
				}
				if (rem>0) {
					msg += ("removed " + rem + " tracks from server. ");
				}
				log.println(evt.reportString(msg));
				setStatus("Server Running");
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			// Cleared even when an exception left a transaction open.
			txn=null;
			setStatus("Server Running");
			System.gc();
			return quit;
		}
		
		@Override
		public void quit() {
			// Withdraws the Bonjour advertisement and detaches both listeners before the base
			// queue stops.
			unregister();
			TrackManager.instance.removeTrackListener(this);
			PlaylistManager.instance.removePlaylistListener(this);
			PlaylistManager.instance.clearDaapPlaylists();
			super.quit();
		}
		/* (non-Javadoc)
		 * @see ss.tracks.TrackListener#tracksChanged(ss.tracks.Track[], ss.tracks.Track[], ss.tracks.Track[])
		 */
		public void tracksChanged(Track[] added, Track[] removed,Track[] modified) {
			// Added and removed tracks go into the queue. Local modified tracks with changed tags
			// that are not in the trash are rewritten at once, on the caller's thread.
			addTracks(added);
			removeTracks(removed);	
			for(int x=0;x < modified.length;x++) {
				if (modified[x].isLocal() &&
				    modified[x].getFlag(TrackFlag.kModifiedTags) && 
				    ! modified[x].getFlag(TrackFlag.kInTrash)) {
					updateModifiedTrack(modified[x]);
				}
			}
		}
		/**
		 * Queues every local event and wakes the worker once if at least one was queued.
		 */
		public void playlistsChanged(List<PlaylistEvent> c) {
			int count = 0;
			for (PlaylistEvent e : c) {
				if(e.isLocal()) {
					synchronized (playlistEvents) {
						playlistEvents.add(e);
						count++;
					}
				}
			}
			if (count>0) {
				this.notice();
			}
		}
		/* (non-Javadoc)
		 * @see ss.tracks.TrackListener#trackSyncChanged(ss.tracks.Track, ss.tracks.Track, boolean)
		 */
		public void trackSyncChanged(Track track, Track otherTrack, boolean synced) {
			// todo: add/remove sync playlists for this track	
		}	
		public void syncUpdate(PlaylistSimilarity sim) {
		}

	}
	
	public void println(Object t) {
		log.println(t);
	}
	
	/**
	 * For an already added song.
	 *
	 */
	public void updateModifiedTrack(Track track) {
		Song song = idMap.get(track.key());
		if (song!=null) {
			trackToSong(track,song,null);
		}
	}
	
	/**
	 * Copies the track's fields into the song through the given transaction, which may be null. A
	 * bitrate of zero or less is stored as 0. Dates are converted from milliseconds to seconds, so
	 * 5000 becomes 5, and are set only when non-zero. The attachment is what fromSong later uses
	 * to find the Track again.
	 */
	private void trackToSong(Track t,Song s,Transaction rt) {
		if (TrackManager.instance.debugTrack(t)) {
			System.err.println("Adding debug track to server...");
		}
		s.setName(rt,t.getTitle());
		s.setAlbum(rt,t.getAlbum());
		s.setArtist(rt,t.getArtist());
		int i = t.getBitRate();
		if (i>0) {
			s.setBitrate(rt,i);
		}
		else {
			s.setBitrate(rt,0);
		}
		s.setGenre(rt,t.getGenre());
		s.setCompilation(rt,t.isCompilation());
		s.setAttachment(t.getURL());
		s.setSize(rt,t.getSize());
		s.setDiscCount(rt,t.getDiscCount());
		s.setDiscNumber(rt,t.getDiscNum());
		s.setFormat(rt,t.getFormat());
		s.setTrackCount(rt,t.getTrackCount());
		s.setTrackNumber(rt,t.getTrackNumber());
		s.setTime(rt,t.getTime());
		s.setUserRating(rt,t.getRating());
		s.setITMSPlaylistId(rt,t.getUID());
		long added = t.getDateAdded();
		if (added!=0) {
			s.setDateAdded(rt,added/1000);
		}
		added = t.getDateAdded();
		if (added!=0) {
			s.setDateModified(rt,added/1000);
		}
		
		s.setEqPreset(rt,t.getEQ());
		s.setComment(rt,t.getComment());
		s.setPlaycount(rt,t.getPlayCount());
	}
	
	/**
	 * For a newly created song.
	 */
	protected Song toSong(Track t) {
		// Missing, corrupt and trashed tracks get no song, so _add stores nothing for them.
		if (t.getFlag(TrackFlag.kNotFound)) {
			return null;
		}
		if (t.getFlag(TrackFlag.kCorruptFile)) {
			return null;
		}
		if (t.getFlag(TrackFlag.kInTrash)) {
			return null;
		}
		Song s;
		Transaction rt=null;
		// The song id is the track UID, the same value _add uses as the idMap key.
		s = new Song(t.getUID());
		try {
			trackToSong(t,s,rt);
			return s;
		}
		catch (Throwable err) {
			// Any failure while filling in the song is logged, and null is returned.
			err.printStackTrace();
			log.report(err, "error creating song for server track:" + t.toString());			 
		}
		return null;
	}
	
	/**
	 * Resolves the song's attachment: a File is looked up by file, an Integer by id, and anything
	 * else, null included, gives null and a log line.
	 */
	Track fromSong(Song s) {
		Track t = null;
		Object url = s.getAttachment();
		if ( url != null ) {
			 if ( url instanceof File ) {
				t = TrackManager.instance.findByFile(0, (File)url);
			 }
			 else 
				if ( url instanceof Integer ) {
					t = TrackManager.instance.findByID(0, (Integer)url);
				}
		}
		if (t==null) {
			log.println("fromSong Cant find track:"+s);
		}
		return t;
	}

	void setStatus(String s) {
		status = s;
		if(maxDebug) {
			log.println("daap:"+s);
		}
	}

	/**
	 * Runs under the idMap lock. Tracks that have no song are logged and left out, so the array
	 * can be shorter than the playlist and never holds nulls.
	 */
	private Song[] createSongPlaylist(ss.playlists.Playlist pl) {
		synchronized (idMap) {
			ArrayList<Song> list = new ArrayList<Song>();
			for (Track t : pl.getTracks() ) {
				
				Song s = idMap.get(t.getUID());
				if (s!=null) {
					list.add(s);
				}
				else {
					println("syncDaap createSongPlaylist:" + pl + " no song: "+t );
				}
			}
			Song [] songs = new Song[list.size()];
			list.toArray(songs);
			return songs;
		}
	}

	   /**
	    * Binds the server, runs it on a daemon thread, waits for it to come up, then publishes it.
	    * It is called from the queue's none hook, or from createServer when there are no tracks.
	    * If binding fails, it calls quit and stops the whole instance.
	    */
	   private void finishServerSetup() {
		   setStatus("Starting");
		   server = new DaapServerBIO(library, config);
		   server.setStreamSource(this);
		   server.setAuthenticator(this);
		   
		   try {
			   setStatus("Binding");
			   server.bind();
		   }
		   catch (Exception e) { 
			   log.println("Server start failed. Check for other servers or copies of SuperSync running.");
			   log.println(e.getMessage());
			   setStatus("Err: " + e.getMessage() );
			   quit();
			   return;
		   }
		   	
		   Thread serverThread = new Thread(server,"Daap Server");
		   serverThread.setDaemon(true);
		   serverThread.start();
		   
		   log.println("Server started on thread="+serverThread);
		   
		   // Polls every 100 ms until the server reports running or its thread dies; an interrupt
		   // silently ends the wait.
		   try{
			   do {
				   Thread.sleep(100);
			   } while(serverThread.isAlive() && ! server.isRunning());
		   }
		   catch (Throwable e) {
		   }
		   
		   // Reached when the server thread ended before reporting that it was running.
		   if (!isRunning()) {
			   setStatus("Error starting");
			   quit();
			   return;
		   }

		   // A Bonjour failure is logged and does not stop the server.
		   if (bonjour!=null) {
			   setStatus("Publishing");
			   try {
				   register();
			   }
			   catch (Exception e) {
				   log.report(e);
			   }
		   }
		   setStatus("Server Running");
	   }
	   
	   /**
	    * Creates the library and queues the local tracks and playlists for the server
	    */
	   private void createServer(Source s) throws IOException {
		   Track [] t = s.getAllTracks();
		   library = new SyncLibrary(config.getServerName());
		   masterPlaylist = new Playlist(config.getServerName());
		   masterPlaylist.setMaster();
		   database = new Database(config.getServerName(), masterPlaylist);
		   library.addDatabase(null,database);
		   updater = new DaapAddDelete();
		   if (t.length>0) {
			   updater.addTracks(t);
		   }
		   //in case tracks take a while to add, add the playlists first
		   for(ss.playlists.Playlist p:PlaylistManager.instance.getLocalPlaylists()) {
			   // Flag 256 forces no update, but these playlists have no mapping yet, so
			   // _addUpdatePlaylist builds each of them.
			   updater.playlistChanged(new PlaylistEvent(p,256));
		   }
		   
		   // should never be called twice..
		   if (server != null) {
			   throw new IOException("server already set");
		   }
		   updater.flush();
		   updater.start();
		   
		   if (t.length==0) {
			   //no tracks to add, so we can start the server now.
			   updater.firstRun=false;
			   finishServerSetup();
		   }
   }
   
   /**
    * The server wont be started yet.
    */
   protected SyncDaap(DaapConfig c, Bonjour r) throws IOException {
	   config = c;
	   if (instance != null) {
		   log.error("daap server instance not null!");
		   throw new IllegalArgumentException("daap server instance not null!");
	   }
	   log.println("Starting server '" + config.getServerName() + "' on port " + config.getInetSocketAddress().getPort());
	   bonjour = r;
   }

   /**
    * Setting lastRegister to 0 also stops registerIf from registering again.
    */
   public synchronized void unregister() {
	   if (bonjour != null) {
		   lastRegister = 0;
		   bonjour.unregisterAllServices();
	   }
   }
	/**
	 * Time in milliseconds of the last registration; 0 means not currently registered.
	 */
	long lastRegister = 0;
	
	/**
	 * handles if bonjour has been unregistered
	 * and not too frequently
	 */
	public synchronized void registerIf() {
		if (lastRegister== 0) {
			return;
		}
		if (!server.isRunning()) {
			return;
		}
		boolean reg = false;
		if (!reg) {
			long delta = System.currentTimeMillis() - lastRegister;
			if (delta > 1000*60) {
				reg = true;
			}
		}
		if (reg) {
			// The time is updated before the thread starts, so other calls in the next minute do
			// nothing.
			lastRegister = System.currentTimeMillis();
			 new Thread("bonj register") {
				@Override
				public void run() {
					try {
						DebugLog.println("registerIf...");
						SyncDaap.this.register();
					}
					catch (Throwable e) {
						DebugLog.report(e,"Error registering SuperSync with bonjour");
					}
				}
			}.start();	 
		}
	}
	int count = 0;

   /**
    * Advertises the server under the DAAP service type with its name, port and properties, and
    * records the time for registerIf.
    */
   public synchronized void register() throws IOException {
	   final String type = "_daap._tcp.local.";
		Hashtable props = new Hashtable();
		props.put("Machine Name", config.getServerName());
		// Reflects requiresAuthentication, which is always false here.
		props.put("Password",Boolean.toString(requiresAuthentication()));
		props.put("Version","196611");
		bonjour.addInterfaceList(props);
		bonjour.registerService(type, config.getServerName(), config.getInetSocketAddress().getPort(), 0, 0, props);
		lastRegister = System.currentTimeMillis();
   }
	
   
   
   public boolean requiresAuthentication() {
	   return false;
   }
   
   public boolean authenticate(String username, String password, String uri) {
	   // Accepts every username, password and URI.
	   return true;
   }
   
   /**
    * Opens the track's file when it exists. Otherwise the track is flagged not found, which makes
    * toSong skip it later, and null is returned.
    */
   protected FileInputStream getSource(Track track) throws IOException {
	   File f = track.getFileExists();
	   if (f != null) {
		   track.getTrackSizeOnDisk();
		   return new FileInputStream(f);
	   }
	   track.setFlag(TrackFlag.kNotFound,true);
	   log.println("Requested track not on disk:"+track);
	   return null;
   }
	   
   /**
    * Returns null when the song cannot be mapped back to a track.
    */
   public Object getSource(Song song) throws IOException {
	   Track t = fromSong(song);
	   if (t!=null) {
		   return getSource(t);
	   }
	   return null;
   }
   
   /**
    * May take awhile...
    */
   public void quit() {
	   // Does nothing once instance is cleared. Callers are serialized by locking on the instance,
	   // and the updater stops before the server.
	   if (instance==null) {
		   return;
	   }
	   synchronized (instance) {
		   if (updater!=null) {
				updater.quit();
		   }
		   log.println("Stopping SuperSync server.");
	   		if (server != null) {
	   			server.stop();
	   		}
	   		instance = null;
	   }
   }

	/**
	 * Returns 0 if the config lookup throws.
	 */
	public int getPort() {
		try {
			return config.getInetSocketAddress().getPort();
		} catch (Exception ig) {
		}
		return 0;
	}

	public String getServerName() {
		return config.getServerName();
	}

	public String getStatus1() {
		StringBuffer buffer = new StringBuffer();
       
		buffer.append("SuperSync server ");
		buffer.append('\"');
		buffer.append(getServerName());
		buffer.append('\"');
		buffer.append(" port ");
		InetSocketAddress addr = config.getInetSocketAddress();
		buffer.append(addr.getPort());
		buffer.append(" "+status);
		return buffer.toString();
	}
	/**
	 * Checks in order: status text, running server, startup error, offline. Any status already set
	 * takes precedence.
	 */
	public String getFooterStatusText() {
		StringBuffer buffer = new StringBuffer();
	       
		if (status.length()>0) {
			buffer.append(status);
		}
		else
		if (server != null && server.isRunning()) {
			buffer.append("Server online");
		}
		else 
		if (fatalErr != null) {
			String er = fatalErr.getMessage();
			buffer.append("Server err:" + er);
		}
		else {
			buffer.append("Server offline");
		}
		return buffer.toString();
	}
	public String getStatus2() {
		StringBuffer buffer = new StringBuffer();
	       
		String sep = "  ";
		if (server!=null && server.isRunning()) {
			buffer.append("Connections: ").append(server.getNumberOfDaapConnections()).append(sep);
			buffer.append("Downloads: ").append(server.getNumberOfAudioConnections()).append(sep);
		}
		
		// Connection counts appear only while the server runs; the limits come from the config.
		buffer.append("Max connections: ").append(config.getMaxConnections()).append(sep);
		if (config.getBacklog() > 0) {
			buffer.append("Backlog: ").append(config.getBacklog()).append(sep);
		}

		if (updater!=null) {
			int a = updater.getToAddCount();
			int d = updater.getToDeleteCount();
			if (a>0 || d>0) {
				buffer.append(" To add/delete: "+a+"/"+d);
			}
			if(updater.isPaused()) {
				buffer.append(" Updates paused");
			}
		}
		if (database != null) {
			// Subtracts one for the master playlist the database was created with.
			buffer.append(" Playlists: ").append(database.getPlaylistCount()-1);
			buffer.append(" Tracks: ").append(database.getSongCount()).append(sep);
		}
		return buffer.toString();
	}
	public boolean isRunning() {
		if (server == null) {
			return false;
		}
		return server.isRunning();
	}

	Thread startThread = null;

	/**
	 * Allows one startup thread at a time; later calls only log until that thread clears
	 * startThread at its end.
	 */
	private synchronized void startServerAsync(final Source src) {
		if (startThread !=null) {
			log.println("server already starting...");
			return;
		}
		startThread = new Thread("Server startup thread") {
			@Override
			public void run() {
				try {
				   // A quit before this thread runs leaves instance null, and startup is then
				   // skipped.
				   if (instance == null) {
						return;
					}
					setStatus("Server starting");
					long l = System.currentTimeMillis();
					SyncDaap.this.createServer(src);	   
					long d = System.currentTimeMillis() - l;
					log.println("started server in " + d + "ms");
				}
				catch (Throwable e) {
					// Stored for getFooterStatusText, shown in a dialog, and copied into the
					// status.
					fatalErr = e;
					log.report(e, "Unable to start SuperSync Server.");
					MessageBoxFactory.showError(null,"Error starting the SuperSync server\n\n" + e.getLocalizedMessage() );
					setStatus("Server Error:"+e.getMessage());
				}
				System.gc();
				startThread = null;
			} 
		};
		startThread.setPriority(Thread.MIN_PRIORITY);
		startThread.start();
	}
   
   /**
    * Builds the config (25 connections, password method, basic scheme) and the single instance.
    * With a null source the server is not started.
    */
   public static SyncDaap start(String libName, int port,Bonjour r,Source src) throws IOException{
	   log.println("start DAAP server "+ libName + " port "+port);
	   if (instance!=null) {
		   throw new IOException("Server instance already started...");
	   }
	   DaapConfig config = new DaapConfig();
	   config.setServerName(libName);
	   config.setInetSocketAddress(port);
	   config.setMaxConnections(25);
	   config.setAuthenticationMethod(DaapConfig.PASSWORD);
	   config.setAuthenticationScheme(DaapConfig.BASIC_SCHEME);
	   instance = new SyncDaap(config,r);
	   if (src!=null) {
		   instance.startServerAsync(src);
	   }
	   return instance;
   }

	/**
	 * Maps application playlists to their DAAP playlists; written by mapPlaylists and read by
	 * lookupPlaylist.
	 */
	HashMap <ss.playlists.Playlist,Playlist> map = new HashMap <ss.playlists.Playlist,Playlist> ();

	private void mapPlaylists(ss.playlists.Playlist ssPL, Playlist daapPL ) {
		map.put(ssPL,daapPL);
	}
	/**
	 * Returns null and logs when the playlist has no mapping.
	 */
	protected Playlist lookupPlaylist(ss.playlists.Playlist p) {
		Playlist daapPL = map.get(p);
		if (daapPL==null) {
			System.err.println("TODO: fix findDaapPlaylist: "+p);
		}
		return daapPL;
	}

	   
   /**
    * Builds one DAAP chunk for a field key from a Track. Some fields come from the track; others
    * are fixed or empty, such as item kind 2, data kind 2, tempo 0 and normal volume 0. The
    * description is chosen by format, with AAC checked first, then MP3, then AIFF. An unknown key
    * returns null and is logged only when verbose server logging is on.
    */
   public static Chunk getChunk(Track t, String key) {
	   if (key.equals("dmap.itemkind")) {
			return new ItemKind(2);
		} else 
		if (key.equals("daap.songalbum")) {
			return new SongAlbum(t.getAlbum());
		} else 
		if (key.equals("daap.songgrouping")) {
			return new SongGrouping();
		} else 
		if (key.equals("daap.songartist")) {
			return new SongArtist(t.getArtist());
		}else 
		if (key.equals("daap.songbeatsperminute")) {
			return new SongBeatsPerMinute(0);
		}else 
		if (key.equals("daap.songbitrate")) {
			return new SongBitrate( t.getBitRate() );
		}else 
		if (key.equals("daap.songcompilation")) {
			return new SongCompilation(t.isCompilation() );
		}else 
		if (key.equals("daap.songcomposer")) {
			return new SongComposer();
		}else 
		if (key.equals("daap.songdateadded")) {
			return new SongDateAdded();
		}else 
		if (key.equals("daap.songdatemodified")) {
			return new SongDateModified();
		}else 
		if (key.equals("daap.songdisccount")) {
			return new SongDiscCount( t.getDiscCount());
		}else 
		if (key.equals("daap.songdiscnumber")) {
			return new SongDiscNumber(  t.getDiscNum() );
		}else 
		if (key.equals("daap.songdatakind")) {
			return new SongDataKind(2);
		}else 
		if (key.equals("daap.songformat")) {
			return new SongFormat(  t.getFormat());
		}else 
		if (key.equals("daap.songeqpreset")) {
			return new SongEqPreset();
		}else 
		if (key.equals("daap.songgenre")) {
			return new SongGenre(t.getGenre());
		}else 
		if (key.equals("dmap.itemid")) {
			return new ItemId( t.getUID() );
		}else 
		if (key.equals("dmap.itemname")) {
			return new ItemName(t.getTitle());
		}else 
		if (key.equals("com.apple.itunes.norm-volume")) {
			return new NormVolume(0L);
		}else 
		if (key.equals("dmap.persistentid")) {
			return new PersistentId( t.getUID());
		}else 
		if (key.equals("daap.songdisabled")) {
			return new SongDisabled();
		}else 
		if (key.equals("daap.songrelativevolume")) {
			return new SongRelativeVolume();
		}else 
		if (key.equals("daap.songsamplerate")) {
			return new SongSampleRate();
		}else 
		if (key.equals("daap.songsize")) {
			return new SongSize( t.getSize());
		} else 
		if (key.equals("daap.songstarttime")) {
			return new SongStartTime();
		}else 
		if (key.equals("daap.songstoptime")) {
			return new SongStopTime();
		}else 
		if (key.equals("daap.songtime")) {
			return new SongTime(  t.getTime());
		}else 
		if (key.equals("daap.songtrackcount")) {
			return new SongTrackCount(t.getTrackCount());
		}else 
		if (key.equals("daap.songtracknumber")) {
			return new SongTrackNumber( t.getTrackNumber() );
		}else 
		if (key.equals("daap.songuserrating")) {
			return new SongUserRating( t.getRating());
		}else 
		if (key.equals("daap.songyear")) {
			return new SongYear();
		}else 
		if (key.equals("dmap.containeritemid")) {
			return new ContainerItemId( t.getUID() );
		}else 
		if (key.equals("daap.songdataurl")) {
			return new SongDataUrl();
		}else 
		if (key.equals("daap.songcomment")) {
			return new SongComment();
		}else 
		if (key.equals("daap.songdescription")) {
			if (t.isAAC()) {
				  return new SongDescription("AAC audio file");
			}
			if (t.isMP3()) {
				  return new SongDescription("MPEG audio file");
			}
			if (t.isAIFF()) {
				  return new SongDescription("AIFF audio file");
			}
			return new SongDescription();
		}
		if (Log.moreServer()) {
			log.println("Unable to find data for key:"+key);
		}
		return null;
	}
	
	/**
	 * Returns an empty string before the updater exists.
	 */
	public String getQueueStatus() {
		if (updater!=null) {
			return updater.getStatus();
		}
		return "";
	}
	
	/**
	 * Debug dump that joins the sections directly; sep is used only between connections and
	 * between playlists.
	 */
	public String inspect(String sep) {
		String out = "";
		out += "library:" + library.toString();	 
		out += "database:" + database.toString();	 
		out += "masterPlaylist:" + masterPlaylist.toString();	 
		out += "config:" + config.toString();	 
		out += "connections:" +inspectConnections(sep);
		out += "playlists:" +inspectPlaylists(sep);
		return out;
	}
	
	public String inspectConnections(String sep) {
		String out = "";
		if(server ==null) {
			return "<server null>";
		}
		server.getNumberOfDaapConnections();
		// Only connections of the BIO type are listed.
		List l = server.getDaapConnections();
		Iterator i = l.iterator();
		while (i.hasNext()) {
			DaapConnection c = (DaapConnection)i.next();
			if ( c instanceof DaapConnectionBIO) {
				DaapConnectionBIO dcb = (DaapConnectionBIO)c;
				out += dcb.toString() + sep;
			}
		}
		return out;
	}
	public String inspectPlaylists(String sep) {
		String out = "";
		// Lists the database's playlists only once a server object exists.
		if(server!=null) {
			List l = database.getPlaylists();
			for (int x=0;x < l.size() ;x++ ) {
				Playlist playlist = (Playlist) l.get(x);
				out += playlist.inspect() +sep;
			}
		}
		return out;
	}

}
