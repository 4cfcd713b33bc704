/*
 * Keeps the playlists of two sources in per-source maps and pairs each playlist with its
 * counterpart in the other source. getPlaylists treats source 0 as the local set and any other
 * index as the remote set. Most public methods only enqueue a PLEvent. The single PLEventRunner
 * thread drains that queue and applies each event through the underscore methods, which change the
 * maps under lock. Once the queue is empty, the runner recomputes parents, resyncs every playlist,
 * checks each one and hands the gathered PlaylistEvent batch to listeners. blockFlush lets callers
 * wait until the runner is idle, and the updatesEnabled flag holds queued events while a source
 * opens or closes. The class also writes playlists as property-list XML and reads special
 * playlists in a named work folder to set track cloud status and media kind.
 */
package ss.playlists;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import ss.gui.progress.ProgressTaskThread;
import ss.itunes.ITunesActionQueue;
import ss.match.MatchUtils;
import ss.platform.Platform;
import ss.sources.ITunesSource;
import ss.sources.LocalDirectorySource;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.ICloudStatus;
import ss.tracks.ITunesMediaKind;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.tracks.TrackUtil;
import ss.util.NuUtils;
import ss.util.log.DebugLog;

/**
 * Manage and compare playlists between two sources.
 */
public class PlaylistManager implements SourceListener, TrackListener
{
	/**
	 * When set, adding a collection of playlists also queues a refresh
	 */
	boolean needRefresh;

	/**
	 * Per-source maps: persistent ID -> playlist and ID -> playlist
	 */
	private HashMap<String, Playlist> pidMap[] = new HashMap[2];
	/**
	 * Maps a name to the playlists of both sources that carry it. _updateAll rebuilds it wholesale
	 * and _add and _remove keep it in step; findByName hands out the stored list itself, not a
	 * copy.
	 */
	private HashMap<String, ArrayList<Playlist>> nameMap = new HashMap<String, ArrayList<Playlist>>();
	/**
	 * Per-source map from playlist ID; _add stores only IDs greater than zero, and getCount
	 * reports its size.
	 */
	private HashMap<Integer, Playlist> idMap[] = new HashMap[2];
	/**
	 * Registered playlists of source 0; remoteList holds the rest, and a playlist that is neither
	 * local nor remote lands in neither set.
	 */
	private HashSet<Playlist> localList = new HashSet<Playlist>();
	private HashSet<Playlist> remoteList = new HashSet<Playlist>();

	/**
	 * Guards the maps and the two sets; the event queue uses its own monitor instead.
	 */
	Object lock = new Object();
	/**
	 * Set by quit(); the runner tests it both before and after taking an event, so a quit during a
	 * wait stops the loop without processing.
	 */
	volatile boolean quit = false;
	/**
	 * Created lazily on the runner thread by _randomPlaylist and seeded from the clock.
	 */
	Random rand = null;
	/**
	 * Started once by init; checkThread and isThread compare the current thread against it.
	 */
	PLEventRunner runner = null;

	public static final PlaylistManager getInstance()
	{
		return instance;
	}

	/**
	 * Only reports through DebugLog and does not throw; the underscore methods call it to flag any
	 * call made off the runner thread.
	 */
	public static final void checkThread()
	{
		if (!Thread.currentThread().equals(instance.runner))
			DebugLog.report("PL checkThread failed");
	}

	/**
	 * Mirror of checkThread: reports when code meant for other threads runs on the runner.
	 */
	public static final void notThread()
	{
		if (Thread.currentThread().equals(instance.runner))
			DebugLog.report("PL notThread failed");
	}

	/**
	 * Each set bit appends its label with a trailing comma. For example, flags 5 (bits 1 and 4)
	 * give "parent, content, ". Bits not tested here, such as 16, add nothing, and 0 gives an
	 * empty string.
	 */
	public static String playlistChangedFlagsToString(int flags)
	{
		String out = "";
		if ((flags & 1) != 0)
			out += "parent, ";
		if ((flags & 2) != 0)
			out += "sync, ";
		if ((flags & 4) != 0)
			out += "content, ";
		if ((flags & 8) != 0)
			out += "name, ";
		if ((flags & 0x40) != 0)
			out += "unknown, ";
		if ((flags & 0x20) != 0)
			out += "other, ";
		return out;
	}

	/**
	 * The replacement text is XML-encoded before substitution, so a name containing & or < still
	 * yields well-formed markup.
	 */
	public static String replaceXML(String in, String find, String replace)
	{
		return NuUtils.searchAndReplace(in, find, NuUtils.xmlEncode(replace, true));
	}

	/**
	 * Returns true only when both parent persistent IDs are equal strings; every other case
	 * returns false.
	 */
	public static boolean sameParents(Playlist p1, Playlist p2)
	{
		String i1 = p1.getParentPersistentID();
		String i2 = p2.getParentPersistentID();
		if (i1.equals(i2))
			return true;
		if (i1.length() > 0 && i2.length() > 0)
			return false;
		return false;
	}

	/**
	 * Wraps the dict of each playlist, in list order, in a plist header whose Playlists key holds
	 * an array. An empty list yields the header with an empty array.
	 */
	public static String toSmartToXML(ArrayList<Playlist> p)
	{
		String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n<key>Playlists</key>\n<array>\n";
		for (int x = 0; x < p.size(); x++)
			out += toXML(p.get(x));
		out += "\n</array>\n</dict>\n</plist>\n";
		return out;
	}

	/**
	 * Builds the dict as a template with placeholders and then substitutes encoded values. The
	 * Smart Info and Smart Criteria keys appear only for smart playlists. The parent key appears
	 * only when the parent persistent ID is non-empty.
	 */
	public static String toXML(Playlist p)
	{
		String out = "<dict>\n<key>Name</key>\n<string>__TITLE__</string>\n";
		out += "\n<key>Playlist Persistent ID</key>\n<string>__PPID__</string>\n<key>All Items</key>\n<true/>";
		if (p.isSmart())
		{
			out += "\n<key>Smart Info</key>";
			out += "<data>__SI__</data>";
			out += "\n<key>Smart Criteria</key>";
			out += "<data>__SC__</data>";
		}
		if (p.isFolder())
			out += "\n<key>Folder</key><true/>";
		if (p.getParentPersistentID().length() > 0)
			out += "\n<key>Parent Persistent ID</key><string>"
					+ NuUtils.xmlEncode(p.getParentPersistentID(), true) + "</string>";
		out += "\n</dict>\n";
		out = replaceXML(out, "__TITLE__", p.getName());
		out = replaceXML(out, "__PID__", "" + p.getID());
		out = replaceXML(out, "__PPID__", p.getPersistentID());
		if (p.isSmart())
		{
			out = replaceXML(out, "__SI__", p.getSmartInfo());
			out = replaceXML(out, "__SC__", p.getSmartCriteria());
		}
		return out;
	}

	/**
	 * Fills both slots of pidMap and idMap, so every source index used elsewhere must be 0 or 1.
	 */
	private PlaylistManager()
	{
		for (int x = 0; x < 2; x++)
		{
			pidMap[x] = new HashMap<String, Playlist>();
			idMap[x] = new HashMap<Integer, Playlist>();
		}
	}

	/**
	 * The one worker thread for the manager. The underscore methods are meant to run only here,
	 * and they rely on this single thread to apply changes in queue order.
	 */
	class PLEventRunner extends Thread
	{
		PLEventRunner()
		{
			super("PLEventRunner");
		}

		/**
		 * True from the moment an event is taken until run() sees an empty queue after processing.
		 * blockFlush waits on it so that a caller does not return while the last event is still
		 * being applied.
		 */
		volatile boolean working = false;

		/**
		 * While the queue is empty or updates are disabled, waits up to one second and returns
		 * null, so run() loops and rechecks quit. Events queued while updates are off stay queued
		 * until updates are enabled again.
		 */
		protected PLEvent getNextEvent()
		{
			synchronized (eventList)
			{
				if (!quit && (eventList.size() == 0 || !getUpdatesEnabled()))
				{
					try
					{
						eventList.wait(1000);
					} catch (InterruptedException e)
					{
					}
					return null;
				}
				if (quit)
					return null;
				// The size test and the removal happen under the same eventList monitor, so the
				// queue cannot be empty here.
				PLEvent t = eventList.removeFirst();
				if (t != null)
					working = true;
				return t;
			}
		}

		/**
		 * Visits every playlist of keepTrack's source that contains keepTrack and hands it to
		 * removeSyncTrack along with both tracks.
		 */
		public void _clearSynchronizedTrack(Track keepTrack, Track deleteTrack)
		{
			for (Playlist p : getPlaylists(keepTrack.sourceID))
			{
				if (p.containsTrack(keepTrack))
					removeSyncTrack(p, keepTrack, deleteTrack, true);
			}
		}

		/**
		 * Remove a playlist from the list
		 */
		private void _removePlaylist(Playlist p)
		{
			checkThread();
			synchronized (lock)
			{
				if (isDebug(p))
					System.err.println("Removing debug pl");
				if (!p.isAccountedFor())
				{
					Playlist dup = find(p);
					if (dup == null)
						throw new IllegalArgumentException(
								"_removePlaylist PL not in mgr. " + p + " " + p.getPersistentID());
					p = dup;
				}
				_remove(p);
				_clearSyncPlaylist(p);
				if (Version.isBeta)
				{
					// Beta-only sweep of the other source for playlists that still point at the
					// removed playlist as their sync partner.
					for (Playlist other : getPlaylists(p.otherSource()))
					{
						if (other == null)
							continue;
						if (p.equals(other.getSyncPlaylist()))
						{
							other.setSyncPlaylist(null);
							DebugLog.report("Found deleted playlist here: " + other + " removing: " + p);
						}
					}
				}
				notifyPlaylistRemoved(p);
				_clearPlaylist(p);
				p.setAccountedFor(false);
			}
		}

		/**
		 * Resyncs each playlist in either track's source that contains that track and returns how
		 * many resyncs ran. For example, two containing playlists on one side and one on the other
		 * give 3. It returns 0 at once while updates are disabled.
		 */
		private int _setSynchronized(Track srcTrack, Track otherTrack)
		{
			if (!getUpdatesEnabled())
				return 0;
			boolean debug = false;
			int updates = 0;
			for (Playlist p : getPlaylists(srcTrack.sourceID))
			{
				if (p.containsTrack(srcTrack))
				{
					_resyncPlaylist(p);
					updates++;
				}
			}
			for (Playlist p : getPlaylists(otherTrack.sourceID))
			{
				if (p.containsTrack(otherTrack))
				{
					_resyncPlaylist(p);
					updates++;
				}
			}
			return updates;
		}

		/**
		 * A src of -1 merges or adds the given playlists without deleting anything or clearing
		 * references. For a real source, registered playlists absent from newList are removed, and
		 * other-source links to them are cleared. For source 0 it also analyzes the work folder.
		 * Parents are then recomputed, nameMap is rebuilt and each changed playlist in newList is
		 * resynced.
		 */
		private void _updateAll(int src, Playlist[] newList)
		{
			boolean changed = false;
			// While this is false, nameAndParentMatch reports a call made before the parent links
			// are recomputed below.
			parentsSafe = false;
			for (int x = 0; x < newList.length; x++)
			{
				if (_updateOne(newList[x]))
					changed = true;
			}
			if (src != -1)
			{
				// first pass: delete unknown playlists
				for (Playlist p : getPlaylists(src))
				{
					if (isDebug(p))
						println("_update on debug " + p);
					if (!containsPlaylist(newList, p))
					{
						// A playlist in the middle of a transfer, or one without a persistent ID,
						// is kept even when the new list lacks it.
						if (!p.getSyncInProgress() && p.hasPersistentID())
						{
							p.isDebug();
							println("Playlist removed:" + p);
							_removePlaylist(p);
							changed = true;
						}
					}
				}
				/**
				 * clear all references to deleted playlists
				 */
				for (Playlist p : getPlaylists(Source.otherSource(src)))
				{
					Playlist sp = p.getSyncPlaylist();
					if (sp == null)
						continue;
					if (sp.getSyncInProgress())
						continue;
					// containsPlaylist accepts a match by persistent ID or by name plus parent
					// path, so a partner renamed and moved without a persistent ID counts as gone.
					if (!containsPlaylist(newList, sp))
						p.setSyncPlaylist(null);
				}
				if (src == 0)
					_analyzeITunesMatch(src);
			}
			// 2nd pass: update parent-child associations
			ArrayList<Playlist> all = getAll();
			_updateParents(all);
			parentsSafe = true;
			synchronized (lock)
			{
				// Rebuilt from scratch because merges above may have renamed playlists, which
				// would leave them under stale keys.
				nameMap.clear();
				for (Playlist p : all)
					addNameMap(p);
			}
			// Resync local & remote playlists that have changed
			for (Playlist p : newList)
			{
				// The changed flag is set by _merge and _addPlaylist and cleared here before the
				// resync, so each change is resynced once.
				if (p.getChanged())
				{
					p.setChanged(false);
					_resyncPlaylist(p);
				}
			}
		}

		/**
		 * Appends p to the list for its name, creating that list when it is the first playlist
		 * with the name. The assert, active only with assertions enabled, checks that no entry
		 * already has p's persistent ID. Callers hold lock or run on the runner.
		 */
		private void addNameMap(Playlist p)
		{
			ArrayList<Playlist> l = nameMap.get(p.getName());
			if (l != null)
			{
				for (Playlist d : l)
				{
					assert !d.getPersistentID().equals(p.getPersistentID());
				}
				l.add(p);
			} else
			{
				l = new ArrayList<Playlist>();
				nameMap.put(p.getName(), l);
				l.add(p);
			}
		}

		/**
		 * Sets each playlist's media kind from its distinguished kind, then finds the work folder
		 * by name and maps its children by name in ssPlaylistMap. When that map is not empty, it
		 * sets the cloud status of each track of the source from the status playlists. It also
		 * sets the media kind of the media-kind playlists and the kOnCloud flag of each track.
		 */
		private void _analyzeITunesMatch(int src)
		{
			synchronized (ssPlaylistMap)
			{
				ourFolder = null;
				ArrayList<Playlist> pls = getPlaylists(src);
				for (Playlist p : pls)
				{
					if (p.getDistinguishedKind() != 0)
					{
						ITunesMediaKind k = ITunesMediaKind.getFromITunesID(p.getDistinguishedKind());
						if (k != null)
							p.setITunesMediaKind(k);
					}
					if (p.isFolder())
						if (p.getName().equals("SuperSync Work"))
							ourFolder = p;
				}
				MatchUtils.setHasOurPlaylists(ourFolder != null);
				ssPlaylistMap.clear();
				if (ourFolder != null)
				{
					for (Playlist p : pls)
					{
						if (p.getParentPersistentID().equals(ourFolder.getPersistentID()))
							ssPlaylistMap.put(p.getName(), p);
					}
				}
			}
			if (ssPlaylistMap.size() > 0)
			{
				// Modification notices are forced on during the track changes below, and the saved
				// state is restored in finally even if a step throws.
				boolean saved = TrackManager.instance.getNotifyModifiedState();
				TrackManager.instance.setNotifyModifiedState(true);
				// Starts with every track of the source; each track found in a status playlist is
				// removed, and whatever remains gets a null status. A track in two status
				// playlists ends with the status that comes later in ICloudStatus.values().
				HashSet<Track> hasStatus = new HashSet<Track>();
				for (Track t : TrackManager.getInstance().getTracks(src))
					hasStatus.add(t);
				try
				{
					for (ICloudStatus status : ICloudStatus.values())
					{
						String n = "iCloud Status " + status.getName();
						Playlist p = ssPlaylistMap.get(n);
						if (p == null)
							System.err.println(n);
						if (p != null && p.length() > 0)
						{
							for (Track t : p.getTracks())
							{
								t.setCloudStatus(status);
								hasStatus.remove(t);
							}
						}
					}
					for (Iterator<Track> i = hasStatus.iterator(); i.hasNext();)
					{
						Track t = i.next();
						t.setCloudStatus(null);
					}
					// media kind is only set in our playlists
					for (ITunesMediaKind k : new ITunesMediaKind[]
					{ ITunesMediaKind.Music, ITunesMediaKind.VoiceMemo, ITunesMediaKind.ITunesExtras })
					{
						Playlist p = ssPlaylistMap.get("Media Kind " + k.getName());
						if (p != null)
							p.setITunesMediaKind(k);
					}

					Playlist onCloud = ssPlaylistMap.get("On Cloud");
					if (onCloud != null)
					{
						int changes = 0;
						for (Track t : TrackManager.getInstance().getTracks(src))
						{
							boolean set = onCloud.containsTrack(t);
							boolean hasLocation = t.getLocation() != null;
							boolean cur = t.getFlag(TrackFlag.kOnCloud);
							// The flag is true only for a track in the On Cloud playlist that has
							// no location. For example, a listed track with a file location gets
							// false.
							boolean v = set && !hasLocation;
							if (v != cur)
							{
								boolean c = t.setFlag(TrackFlag.kOnCloud, v);
								if (c)
									changes++;
							}
						}
					}
				} catch (Throwable th)
				{
					DebugLog.report(th);
				} finally
				{
					TrackManager.instance.setNotifyModifiedState(saved);
				}
			}
		}

		/**
		 * Find the parent of the given playlist, by parent persistent ID first
		 * and by parent ID otherwise. Where one of the two parent references
		 * is missing, the parent is set again from the playlist found.
		 */
		private Playlist getParentPlaylist(Playlist in)
		{
			Playlist p = null;
			if (in.hasParentIDs())
			{
				String ppid = in.getParentPersistentID();
				if (ppid.length() > 0)
				{
					synchronized (lock)
					{
						p = pidMap[in.source].get(ppid);
					}
					if (p != null)
					{
						if (p.getID() != in.getParentID())
						{
							in.setParent(p);
						}
						return p;
					}
				}
				if (p == null)
					p = findByID(in.source, in.getParentID());
				if (p != null)
				{
					new StringBuilder("getParentPlaylist missing data ").append(in).append(" parent=").append(p)
							.toString();
					boolean err = false;
					if (in.getParentID() != p.getID())
					{
						if (in.getParentID() == 0)
							in.setParent(p);
						else
							err = true;
					}
					if (!in.getParentPersistentID().equals(p.getPersistentID()))
					{
						if (in.getParentPersistentID().length() == 0)
							in.setParent(p);
						else
							err = true;
					}
				}
			}
			return p;
		}

		/**
		 * First indexes the folders that have a persistent ID. It then sets each playlist's parent
		 * field, using the parent persistent ID among those folders, or the parent ID through
		 * idMap when the persistent ID is empty. A playlist without parent IDs gets a null parent.
		 */
		private void _updateParents(Collection<Playlist> newList)
		{
			boolean inspectFolders = false;
			HashMap<String, Playlist> folderList = new HashMap<String, Playlist>();
			for (Playlist p : newList)
				if (p.isFolder())
				{
					if (p.getPersistentID().length() > 0)
						folderList.put(p.getPersistentID(), p);
					else
						println("Folder missing PPID:" + p);
				}
			for (Playlist p : newList)
			{
				Playlist f = null;
				if (p.hasParentIDs())
				{
					String ppid = p.getParentPersistentID();
					if (ppid.length() > 0)
					{
						f = folderList.get(p.getParentPersistentID());
					} else
					{
						f = findByID(p.source, p.getParentID());
					}
					if (f != null)
					{
						boolean bad = false;
						// Rejects a candidate whose own current parent is this playlist. For
						// example, if folder B's parent field already holds A, B is refused as A's
						// parent and A becomes top level.
						if (p.equals(f.parent()))
							bad = true;
						if (bad)
							f = null;
					} else if (SuperSync.isBeta)
					{
						System.err.println("_updateParents Folder info missing for " + p);
						inspectFolders = true;
					}
				}
				p.parent = f;
			}
			if (inspectFolders)
			{
				for (Iterator<Playlist> i = folderList.values().iterator(); i.hasNext();)
				{
					System.err.println(i.next());
				}
			}
		}

		/**
		 * Waits in one-second rounds, or until notified, until the queue is empty and the runner
		 * is idle, or until quit. It returns at once when updates are disabled, since the runner
		 * would not drain the queue then. A call from the runner itself would wait on its own
		 * working flag.
		 */
		public void blockFlush()
		{
			if (!getUpdatesEnabled())
			{
				println("blockflush error, updatesEnabled off");
				return;
			}
			int s = eventList.size();
			if (s == 0 && !working)
				return;
			try
			{
				do
				{
					// The size read before the monitor is taken is repeated each round, so an
					// event added in between keeps the wait going.
					if (eventList.size() <= 0 && !working)
						break;
					synchronized (eventList)
					{
						eventList.wait(1000);
					}
				} while (!quit);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Joins the playlists' string forms with sep; an empty array gives an empty string.
		 */
		private String inspect(Playlist[] p, String sep)
		{
			StringBuffer b = new StringBuffer();
			for (int x = 0; x < p.length; x++)
			{
				if (b.length() > 0)
					b.append(sep);
				b.append(p[x]);
			}
			return b.toString();
		}

		/**
		 * Dispatches one event to its handler. Any Throwable is caught so that a single bad event
		 * does not stop the runner, and errors are dropped without output once quit is set.
		 */
		private void processEvent(PLEvent evt)
		{
			try
			{
				getUpdatesEnabled();
				switch (evt.kind)
				{
				case kAddPlaylist:
				{
					_addPlaylist(evt.playlist);
					break;

				}
				case kPlaylistAdded:
				{
					notifyPlaylistAdded(evt.playlist);
					break;
				}
				case kPlaylistRemoved:
				{
					notifyPlaylistRemoved(evt.playlist);
					break;
				}
				case kPlaylistChanged:
				{
					_resyncPlaylist(evt.playlist);
					// Queues a listener event whose flags are the event's int argument.
					eventNotifyList.add(new PlaylistEvent(evt.playlist, evt.intArgs));
					break;
				}
				case kPlaylistSyncStateChanged:
				{
					Playlist p = evt.playlist;
					// A playlist that is still fully synced is re-matched. Otherwise both sides of
					// an existing pair are unlinked directly.
					if (p.fullySynced())
					{
						_resyncPlaylist(p);
					} else if (p.getSyncPlaylist() != null)
					{
						Playlist other = p.getSyncPlaylist();
						other.setSyncPlaylist(null);
						p.setSyncPlaylist(null);
					}
					break;
				}
				case kResyncAll:
				{
					_resyncAll();
					break;
				}
				case kSetSyncTracks:
				{
					_setSynchronized(evt.tracks[0], evt.tracks[1]);
					break;
				}
				case kClearSyncTracks:
				{
					_clearSynchronizedTrack(evt.tracks[0], evt.tracks[1]);
					break;
				}
				case kCheckPlaylist:
				{
					_check(evt.playlist);
					break;
				}
				case kUpdate1:
				{
					_updateOne(evt.playlist);
					break;
				}
				case kRemovePlaylist:
				{
					_removePlaylist(evt.playlist);
					break;
				}
				case kRefresh:
				{
					break;
				}
				case kCreateMirror:
					try
					{
						assert false;
					} catch (Exception e)
					{
						DebugLog.report(e, "_createMirror failed");
						mirrorError = e.toString();
					}
					break;
				case kCreatePlaylist:
				{
					_createPlaylist(evt.playlist);
					break;
				}
				case kRandomPlaylist:
				{
					// With 15 as the bound, the random playlist gets between 0 and 14 tracks.
					_randomPlaylist(evt.playlist, 15, true);
					break;
				}
				case kSourceOpened:
					break;
				case kPlaylistReplaced:
					// Merges the replacement into the existing playlist without taking the new ID,
					// so idMap keys stay valid.
					_merge(evt.playlist, evt.playlists[0], false);
					break;
				case kUpdateAll:
				{
					_updateAll(evt.intArgs, evt.playlists);
					break;
				}
				case kPlaylistTransferred:
				{
					_playlistTransferred(evt.playlist);
					break;
				}
				case kIDChanged:
					_idChanged(evt);
					break;
				case kSourceClosed:
					_closing(evt.src);
					break;
				// First half of a mark-and-sweep: _updateOne clears the mark on each playlist it
				// sees again, and kCheckForRemoved removes those still marked.
				case kMarkForRemoved:
				{
					for (Playlist pl : getPlaylists(evt.src))
						pl.flagForRemove = true;
					break;
				}
				case kCheckForRemoved:
				{
					for (Playlist pl : getPlaylists(evt.src))
					{
						if (pl.flagForRemove)
						{
							pl.flagForRemove = false;
							_removePlaylist(pl);
						}
					}
					break;
				}

				default:
					DebugLog.report("PLM: bad case " + evt);
				}
			} catch (Throwable t)
			{
				if (quit)
				{
				} else
				{
					t.printStackTrace();
					if (evt.wh != null)
						evt.wh.printStackTrace();
					DebugLog.report(t, "Playlist mgr unexpected error, evt: " + evt);
				}
			}
		}

		/**
		 * Does nothing when canCreate reports a reason. A local playlist is handed to the
		 * ITunesSource action queue when such a source exists; any other playlist is registered
		 * directly with _add.
		 */
		private void _createPlaylist(Playlist playlist)
		{
			String w = canCreate(playlist);
			if (w.length() == 0)
			{
				if (playlist.isLocal() && Source.hasITunes())
				{
					Source.getITunesSource().actionQueue.addPlaylist(playlist);
				} else
					_add(playlist);
			}
		}

		/**
		 * Rekeys idMap: the old ID is removed and the new one added, and an ID of 0 on either side
		 * means there is nothing to remove or add. idChanged stores the new ID in intArgs and the
		 * old one in intArgs2.
		 */
		private void _idChanged(PLEvent evt)
		{
			int newID = evt.intArgs;
			int oldID = evt.intArgs2;
			int src = evt.playlist.source;
			synchronized (lock)
			{
				if (oldID != 0)
				{
					Playlist ol = idMap[src].remove(new Integer(oldID));
					if (ol == null)
						System.err.println("PLM: idChanged did not find id.");
				}
				if (newID != 0)
					idMap[src].put(new Integer(newID), evt.playlist);
			}
		}

		private void removeSyncTrack(Playlist playlist, Track keepTrack, Track deleteTrack, boolean b)
		{
			
		}

		/**
		 * Processes one event per round. When the queue is empty and listener events are pending,
		 * it recomputes parents, resyncs, checks and notifies. This work runs while holding the
		 * eventList monitor, so addEvent callers wait until it finishes. On an error outside
		 * processEvent, it empties the queue, wakes waiters and quits.
		 */
		public void run()
		{
			while (true)
			{
				try
				{
					if (quit)
						break;
					PLEvent evt = getNextEvent();
					if (quit)
						break;
					if (evt != null)
						processEvent(evt);
					synchronized (eventList)
					{
						if (eventList.size() == 0)
						{
							if (eventNotifyList.size() > 0)
							{
								_updateParents(getAll());
								_resyncAll();
								_checkAll();
								notifyPlaylistEvents();
							}
							working = false;
							notice();
						}
					}
				} catch (Throwable t)
				{
					working = false;
					synchronized (eventList)
					{
						eventList.clear();
					}
					t.printStackTrace();
					DebugLog.report(t, "Playlist mgr exited unexpectedly.");
					synchronized (eventList)
					{
						notice();
					}
					quit();
				}
			}
		}

		/**
		 * Ignores invisible playlists, already registered ones, and those with neither a
		 * persistent ID nor an ID. A playlist matching an existing one by persistent ID or ID is
		 * refused as a duplicate. On success the playlist is flagged changed so that the caller's
		 * resync pass picks it up.
		 */
		private void _addPlaylist(Playlist p)
		{
			checkThread();
			if (!p.isVisible())
				return;
			if (p.isAccountedFor())
				return; // already there
			if (p.getPersistentID().length() == 0 && p.getID() == 0)
			{
				println("_addPlaylist failed: no id for playlist...");
				return;
			}
			if (p.isDebug())
				println("_addPlaylist: " + p);
			synchronized (lock)
			{
				p.setAccountedFor(true);
				Playlist exist = find(p);
				if (exist != null)
				{
					println(
							"Duplicate playlist not allowed: " + p.inspect(", ", false) + " and "
									+ exist.inspect(", ", false));
					find(p);
					return;
				}
				_add(p);
			}
			p.setChanged(true);
			notifyPlaylistAdded(p);
		}

		/**
		 * Returns a text of consistency problems, where an empty result means none were found. It
		 * also re-evaluates the fully-synced flag on both sides of a pair. When idMap maps the
		 * playlist's ID to another object, it queues idChanged for each idMap entry that holds
		 * this playlist.
		 */
		private String _check(Playlist p)
		{
			String out = "";
			checkThread();
			Playlist parent = p.parent();
			String ppid = p.getParentPersistentID();
			if (parent == null && ppid.length() > 0)
				out += "Parent not set correctly 1, ";
			if (parent != null && !ppid.equals(parent.getPersistentID()))
			{
				out += "Parent not set correctly 2: ";
				Playlist p1 = find(p.source, ppid, -1);
				Playlist p2 = find(p.source, parent.getPersistentID(), -1);
				out += "p1=" + p1 + ", p2=" + p2 + ",";
			}
			Playlist s = p.getSyncPlaylist();
			if (s != null)
			{
				if (!p.fullySynced() && !p.isSmart() && !p.isDistinguished())
				{
					out += "FS not set, ";
					_checkFullySynched(p);
					_checkFullySynched(s);
				}
			}
			if (p.isAccountedFor())
			{
				Playlist test = findByID(p.getSource(), p.getID());
				if (!p.equals(test))
				{
					boolean isError = true;
					Set<Map.Entry<Integer, Playlist>> set = null;
					synchronized (lock)
					{
						set = idMap[p.getSource()].entrySet();
						for (Iterator<Map.Entry<Integer, Playlist>> i = set.iterator(); i.hasNext();)
						{
							Map.Entry<Integer, Playlist> e = i.next();
							if (p.equals(e.getValue()))
							{
								Playlist old = e.getValue();
								Integer key = e.getKey();
								System.err.println("idChange: " + old + " key=" + key + " newPL=" + p + " newKey="
										+ p.getID());
								// This only queues an event; the rekey happens when the runner
								// reaches it after the current event.
								idChanged(p, old.getID(), p.getID());
							}
						}
					}
					if (isError)
						out += "playlist [" + p + "] not in idMap; " + inspectFolders(p.source);
				}
			}
			if (maxDebug)
			{
				if (out.length() != 0)
				{
					System.err.println("PLM check error: " + out + " for " + p.toString());
				}
			}
			return out;
		}

		public void _checkAll()
		{
			for (Playlist p : getAll())
				_check(p);
		}

		/**
		 * Unpairs and removes every playlist of the closing source, resyncs what remains, and
		 * clears the sync links of the other source. It then empties that source's maps. Unpairing
		 * comes first so that partners also lose their references.
		 */
		public void _closing(int src)
		{
			for (Playlist p : getPlaylists(src))
				_clearSyncPlaylist(p);
			for (Playlist p : getPlaylists(src))
				_removePlaylist(p);
			assert getPlaylists(src).size() == 0;
			_resyncAll();
			for (Playlist p : getPlaylists((src == 1) ? 0 : 1))
			{
				// clear sync references from the other source
				_clearSyncPlaylist(p);
			}
			synchronized (lock)
			{
				pidMap[src].clear();
				idMap[src].clear();

			}
		}

		/**
		 * Set the fully synchronized flag of the playlist, notifying a change
		 * when it differs.
		 * 
		 * @param p
		 * @param state
		 * @return true if the flag changed
		 */
		private boolean _setFullyChecked(Playlist p, boolean state)
		{
			if (p.fullySynced() != state)
			{
				if (p.fullySynced())
					System.err.println("Changing fully synched to false:" + p);
				p.setFullySynched(state);
				playlistChanged(p, 16);
				return true;
			}
			return false;
		}

		/**
		 * Recomputes the flag from the playlist's tracks and stores it; returns true only if the
		 * flag changed.
		 */
		private boolean _checkFullySynched(Playlist p)
		{
			return _setFullyChecked(p, _checkFullySynched(p.getTrackArray()));
		}

		/**
		 * Registers p in every index and in M3UManager, then queues an added event. A playlist
		 * arriving with ID 0 first gets the next free ID, and since setUniqueID yields at least 1
		 * it always reaches idMap. The caller must ensure p is not already registered; the assert
		 * on pidMap checks this only with assertions on.
		 */
		private void _add(Playlist p)
		{
			synchronized (lock)
			{
				if (isDebug(p) && p.isRemote())
					System.err.println("Adding new playlist...");
				if (p.getID() == 0)
					setUniqueID(p);
				if (SuperSyncConstants.supersync_dev_only)
				{
					String pid = p.getPersistentID();
					for (Playlist d : getPlaylists(p.source))
					{
						if (d.getPersistentID().equals(pid))
						{
							System.err.println("Duplicate in list:");
							comparePlaylists(p, d);
							assert !d.getPersistentID().equals(pid);
						}
					}
				}
				if (p.isLocal())
					localList.add(p);
				else if (p.isRemote())
					remoteList.add(p);
				if (p.hasPersistentID())
				{
					assert pidMap[p.source].get(p.getPersistentID()) == null;
					pidMap[p.source].put(p.getPersistentID(), p);
				} else
				{
					Source s = Source.getSource(p.source);
					if (!s.isIPodSource())
						println("No PID for playlist " + p);
				}
				int id = p.getID();
				if (id > 0)
					idMap[p.source].put(id, p);
				addNameMap(p);
				M3UManager.instance._add(p);
				eventNotifyList.add(new PlaylistEvent(p, 256));
			}
		}

		/**
		 * Returns false when either source is closed, when the array is null or when any track is
		 * null. Otherwise each track must be synchronized (strictCompare) or have a similar track.
		 * An empty array with both sources open returns true.
		 */
		private boolean _checkFullySynched(Track[] tracks)
		{
			if (Source.getLocal() == null || Source.getRemote() == null)
				return false;
			if (tracks == null)
				return false;
			for (Track t : tracks)
			{
				if (t == null)
				{
					return false;
				}
				if (strictCompare)
				{
					if (!t.isSynchronized())
					{
						return false;
					}
				} else
				{
					if (!t.hasSimilarTracks())
					{
						return false;
					}
				}
			}
			return true;
		}

		private void _clearPlaylist(Playlist p)
		{
			if (isDebug(p))
				System.err.println("Got debug pl");
			_clearSyncPlaylist(p);
			p.setSyncInProgress(false);
		}

		/**
		 * Merges newer into orig. A nonzero change mask marks orig changed and notifies listeners
		 * with that mask; updateID lets orig take newer's ID.
		 */
		private boolean _merge(Playlist orig, Playlist newer, boolean updateID)
		{
			int flags = orig.merge(newer, updateID);
			if (flags != 0)
			{
				orig.setChanged(true);
				playlistChanged(orig, flags);
				return true;
			}
			return false;
		}

		/**
		 * Pairs the playlist with its mirror when one is set, then cuts the mirror links both
		 * ways. It registers the playlist, and its partner if needed, then sends a sync notice
		 * (flag 2) for both. Errors are printed and not passed on.
		 */
		public void _playlistTransferred(Playlist p)
		{
			try
			{
				p.setSyncInProgress(false);
				if (p.mirror != null)
				{
					_setSyncPlaylist(p, p.mirror);
					boolean ok = nameAndParentMatch(p, p.mirror);
					assert ok;
					p.mirror.mirror = null;
					p.mirror = null;
				}
				if (p.isAccountedFor())
					System.err.println("Already accounted for " + p);
				else
				{
					_addPlaylist(p);
					Playlist s = p.getSyncPlaylist();
					if (s != null)
					{
						println("Playlist transferred:" + p + " with " + s);
						if (!s.isAccountedFor())
						{
							_addPlaylist(s);
						}
						if (!p.equals(s.getSyncPlaylist()))
							System.err.println("Sync unset!! 4");
						System.err.println("notify sync change.");
						playlistChanged(s, 2);
						playlistChanged(p, 2);
					}
					else
						System.err.println("sync playlist not set.. new upload or random. " + p);
				}
			} catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		/**
		 * Merges p into the registered playlist with the same persistent ID or ID, or adds it when
		 * none exists. An existing playlist in the middle of a sync is left untouched. Returns
		 * true when something was added or the merge changed anything.
		 */
		public boolean _updateOne(Playlist p)
		{
			checkThread();
			boolean result = false;
			if (p.isDebug() && Source.hasRemote())
				System.err.println("Updating the one. " + p);
			Playlist exist = find(p);
			if (isDebug(p))
				println("_updateOne on debug pl " + p.toString() + " with exist:" + find(p));
			if (exist != null)
			{
				if (exist.isDebug())
				{
					exist = find(p);
				}
				// Clears the removal mark set by kMarkForRemoved, since the playlist is still
				// present in its source.
				exist.flagForRemove = false;
				if (exist.getSyncInProgress())
					return false;
				if (_merge(exist, p, true))
					result = true;
			} else
			{
				_addPlaylist(p);
				result = true;
			}
			if (p.isDebug())
				System.err.println("Updated the one. " + p);
			return result;
		}

		/**
		 * The name is 3 to 7 random bytes in two-digit hex. For example, nextInt(5) returning 2
		 * gives 5 bytes and 10 characters, and byte 0x0a becomes "0a". Tracks come from source 0,
		 * picked with repetition. With an empty library and a nonzero count, nextInt(0) throws and
		 * processEvent reports it.
		 */
		private Playlist _randomPlaylist(Playlist parentFolder, int maxTracks, boolean add)
		{
			int src = 0;
			if (rand == null)
			{
				rand = new Random();
				rand.setSeed(System.currentTimeMillis());
			}
			byte[] b = new byte[3 + rand.nextInt(5)];
			rand.nextBytes(b);
			String temp = "";
			for (int x = 0; x < b.length; x++)
			{
				String c = Integer.toHexString(b[x] & 0xff);
				if (c.length() == 1)
					temp += "0";
				temp += c;
			}
			int count = rand.nextInt(maxTracks);
			ArrayList<Track> tracks = new ArrayList<Track>();
			ArrayList<Track> n = new ArrayList<Track>();
			n.addAll(TrackManager.instance.getTracks(src));
			for (int x = 0; x < count; x++)
			{
				int index = rand.nextInt(n.size());
				Track t = n.get(index);
				tracks.add(t);
			}
			Playlist newpl = new Playlist(src);
			// The parent is set only when it is a local folder; otherwise the playlist is top
			// level.
			if (parentFolder != null && parentFolder.isLocal() && parentFolder.isFolder)
				newpl.setParent(parentFolder);
			newpl.setName(temp);
			newpl.setTracks(tracks);
			if (add)
				_createPlaylist(newpl);
			return newpl;
		}

		/**
		 * Inverse of _add: removes p from its set, pidMap, idMap and nameMap, logging any index
		 * that lacked it, then queues a removed event.
		 */
		private void _remove(Playlist p)
		{
			synchronized (lock)
			{
				if (p.isDebug())
					p.println("note: removing debug playlist");
				boolean ok = false;
				HashSet<Playlist> list = p.isLocal() ? localList : remoteList;
				ok = list.remove(p);
				if (!ok)
				{
					p.report("Error removing from plm list");
					Playlist test = find(p);
					println("test=" + test + " eq=" + p.equals(test));
					boolean c1 = list.contains(test);
					boolean c2 = list.contains(p);
					println("test=" + test + " eq=" + p.equals(test) + " c1=" + c1 + ", c2=" + c2);

					for (Playlist i : getPlaylists(p.source))
					{
						if (i.getName().equals(p.getName()))
						{
							i.println(i.inspect());
						}
					}
				}
				if (p.hasPersistentID())
				{
					Playlist d = pidMap[p.source].remove(p.getPersistentID());
					if (d == null)
					{
						println("Warning, unable to _remove playlist by pid" + p);
						for (Playlist i : findByName(p.getName()))
						{
							if (p.source == i.source)
							{
								println(" Did Find: " + i);
							}
						}
					}
				}
				Playlist d = idMap[p.source].remove(new Integer(p.getID()));
				if (d == null)
					if (d == null)
					{
						println("Warning, unable to _remove playlist by id " + p);
						for (Playlist i : findByName(p.getName()))
						{
							if (p.source == i.source)
							{
								println(" Did Find: " + i);
							}
						}
					}

				// check name map
				ArrayList<Playlist> l = nameMap.get(p.getName());
				if (l != null)
				{
					boolean b = l.remove(p);
					assert b;
					if (l.size() == 0)
						nameMap.remove(p.getName());
				}
				eventNotifyList.add(new PlaylistEvent(p, 4096));
			}
		}

		/**
		 * Parents are recomputed first because the matching in _resyncPlaylist compares parent
		 * paths.
		 */
		private void _resyncAll()
		{
			checkThread();
            //Ensure all folder relationships are now set up.
            _updateParents(getAll());
            
			for (Playlist p : getAll())
			{
				_resyncPlaylist(p);
			}
		}

		private void _checkParentsXX()
		{
			HashSet<String> s = new HashSet<String>();
			for (Playlist p : getAll())
			{
				s.clear();
				Playlist copy = p;
				boolean err = false;
				while (!err)
				{
					String parentID = copy.getParentPersistentID(); // last found
																	// parent
					if (parentID == null)
						break;
					if (!s.contains(parentID))
					{
						err = true;
					}
					s.add(parentID);
					copy = p.parent();
					if (copy == null)
					{
						err = true;
						break;
					}
				}
				if (err)
				{
					p.setParent(null);
				}
			}
		}

		/**
		 * Skips unregistered and master playlists. Smart, distinguished and folder playlists pair
		 * with the first same-name playlist that passes areSynched, or are unpaired. A regular
		 * playlist whose tracks are all synced keeps its current partner while that still matches,
		 * and otherwise searches by name. A regular playlist that is not fully synced loses its
		 * partner and flag.
		 */
		private void _resyncPlaylist(Playlist p)
		{
			checkThread();
			if (!p.isAccountedFor())
				return;
			if (p.isMaster())
				return;
			if (p.isSmart() || p.isDistinguished() || p.isFolder())
			{
				for (Playlist a : findByName(p.getName()))
					if (areSynched(p, a))
					{
						_setSyncPlaylist(p, a);
						return;
					}
				_setSyncPlaylist(p, null);
			} else
			{
				Track[] tracks = p.getTrackArray();
				boolean fullSync = _checkFullySynched(tracks);
				if (fullSync)
				{
					_setFullyChecked(p, fullSync);
					Playlist oldSync = p.getSyncPlaylist();
					// Fast path: an existing partner that still matches in everything, including
					// track order, avoids the name search.
					if (oldSync != null && allButTracksMatch(p, oldSync))
					{
						if (tracksAreSynched(tracks, oldSync.getTrackArray()))
							return;
					}
					Playlist curSync = null;
					for (Playlist a : findByName(p.getName()))
					{
						if (areSynched(p, a))
						{
							curSync = a;
							if (!curSync.fullySynced())
								_checkFullySynched(curSync);
							break;
						}
					}
					// No old or new partner means there is nothing to change.
					if (curSync == null && oldSync == null)
						return;
					if (oldSync != curSync)
						_setSyncPlaylist(p, curSync);
				} else
				{
					if (p.hasSync())
						_setSyncPlaylist(p, null);
					p.setFullySynched(false);
				}
			}
		}

		/**
		 * Clears p1's link, and its partner's link only when the partner holds one.
		 * setSyncPlaylist reports whether each value changed, and each side that changed gets a
		 * sync-state event. Returns whether anything changed.
		 */
		private boolean _clearSyncPlaylist(Playlist p1)
		{
			Playlist otherSync = null;
			Playlist sync = p1.getSyncPlaylist();
			if (sync != null)
				otherSync = sync.getSyncPlaylist();
			boolean b2 = false;
			if (otherSync != null)
			{
				b2 = sync.setSyncPlaylist(null);
			}
			boolean b1 = p1.setSyncPlaylist(null);
			if (!b1 && !b2)
				return false;
			if (b1)
				syncStateChanged(p1);
			if (b2)
				syncStateChanged(sync);
			return true;
		}

		/**
		 * A null p2 means unpair. Otherwise both sides point at each other, both are marked fully
		 * synced, and each side whose link changed gets a sync-state event.
		 */
		private boolean _setSyncPlaylist(Playlist p1, Playlist p2)
		{
			checkThread();
			if (p2 == null)
				return _clearSyncPlaylist(p1);
			if (isDebug(p1) || isDebug(p2))
				System.err.println("setting pl sync: " + p1 + " and " + p2);
			boolean stateChanged1 = false;
			if (p1 != null)
			{
				Playlist s = p1.getSyncPlaylist();
				if (s != null)
					s = s.getSyncPlaylist();
				stateChanged1 = p1.setSyncPlaylist(p2);
				p1.setFullySynched(true);
			}
			boolean stateChanged2 = false;
			if (p2 != null)
			{
				stateChanged2 = p2.setSyncPlaylist(p1);
				p2.setFullySynched(true);
			}
			if (stateChanged1 || stateChanged2)
			{
				if (stateChanged1)
					syncStateChanged(p1);
				if (stateChanged2)
					syncStateChanged(p2);
				return true;
			}
			return false;
		}
	}

	boolean parentsSafe = true;
	/**
	 * Chooses the per-track test in _checkFullySynched: synchronized tracks when true, tracks with
	 * similar matches when false.
	 */
	boolean strictCompare = false;

	/**
	 * FIFO queue of pending events; its monitor also carries the wait and notify traffic among
	 * producers, the runner and blockFlush.
	 */
	private LinkedList<PLEvent> eventList = new LinkedList<PLEvent>();

	/**
	 * Listener events gathered while the queue runs; notifyPlaylistEvents sends them as one batch
	 * and empties the list.
	 */
	ArrayList<PlaylistEvent> eventNotifyList = new ArrayList<PlaylistEvent>();
	public Exception lastPlaylistUpdateException;
	int maxLevel = 0;
	volatile String mirrorError = null;

	//
	// guards listener notification
	private Object modListLock = new Object();
	private ArrayList<PlaylistListener> playlistListeners = new ArrayList<PlaylistListener>();

	/**
	 * Queues one add event per playlist and then, if needRefresh is set, a refresh event, which
	 * does no work of its own in processEvent.
	 */
	public void add(Collection<Playlist> plList)
	{
		for (Playlist p : plList)
			add(p);
		if (needRefresh)
			addEvent(new PLEvent(PLEvent.ID.kRefresh));
	}

	/**
	 * An already registered playlist is still queued after the stack trace; _addPlaylist then
	 * ignores it.
	 */
	public void add(Playlist p)
	{
		if (p.isAccountedFor())
			new Exception("Playlist already accounted for ..." + p).printStackTrace();
		addEvent(p, PLEvent.ID.kAddPlaylist);
	}

	/**
	 * A listener already in the list is reported and not added twice.
	 */
	public void addPlaylistListener(PlaylistListener l)
	{
		synchronized (playlistListeners)
		{
			if (playlistListeners.contains(l))
			{
				DebugLog.report("duplicate sl");
				return;
			}
			playlistListeners.add(l);
		}
	}

	public void removePlaylistListener(PlaylistListener l)
	{
		synchronized (playlistListeners)
		{
			if (!playlistListeners.remove(l))
				DebugLog.report("removePlaylistListener" + " l=" + l);
		}
	}

	/**
	 * Name, folder flag and parent path must match, and two folders then match outright. When
	 * smart syncing is unavailable and both are smart, the criteria and info decide. Otherwise the
	 * track counts must be equal, and the track contents are left for the caller to compare.
	 */
	public boolean allButTracksMatch(Playlist s, Playlist c)
	{
		if (!nameAndParentMatch(s, c))
			return false;
		if (s.isFolder())
			return true;
		if (!canSyncSmart() && (s.smart && c.smart))
		{
			String s1 = s.getSmartCriteria();
			String s2 = c.getSmartCriteria();
			if (!s1.equals(s2))
				return false;
			String i1 = s.getSmartInfo();
			String i2 = c.getSmartInfo();
			if (!i1.equals(i2))
				return false;
			return true;
		}
		if (s.length() != c.length())
			return false;
		return true; // only look at contents left
	}

	private boolean canSyncSmart()
	{
		return Source.hasHeadless();
	}

	/**
	 * Playlists of the same source never match. Without smart syncing, same-name smart playlists
	 * with equal criteria and info match, and distinguished playlists of the same kind match
	 * whatever their names. Otherwise the tracks are compared by position. For example, the same
	 * three synced tracks in a different order do not match.
	 */
	public boolean areSynched(Playlist s, Playlist c)
	{
		if (s.getSource() == c.getSource())
			return false;
		if (!canSyncSmart())
		{
			if (s.isSmart() && c.isSmart() && s.getName().equals(c.getName()))
			{
				if (s.getSmartCriteria().equals(c.getSmartCriteria())
						&& s.getSmartInfo().equals(c.getSmartInfo()))
				{
					return true;
				}
			}
			// ignore name here: distinguished playlists match on their kind
			if (s.isDistinguished() && c.isDistinguished()
					&& s.getDistinguishedKind() == c.getDistinguishedKind())
			{
				return true; // same kind
			}
		}
		if (s.isFolder && c.isFolder)
			return nameAndParentMatch(s, c);
		if (!allButTracksMatch(s, c))
			return false;

		if (s.isSmart() && c.isSmart() && !canSyncSmart())
			return true; // we matched on name above
		return tracksAreSynched(s.getTrackArray(), c.getTrackArray());
	}

	/**
	 * Counts as synced when the track similarity is either kSynchronized or
	 * kPossibleDuplicateDifferentSource; a null track never matches.
	 */
	private boolean areSynched(Track t1, Track t2)
	{
		if (t1 == null || t2 == null)
			return false;
		TrackFlag tf = TrackManager.instance.findSimilarity(t1, t2);
		if (tf == TrackFlag.kSynchronized)
			return true;
		if (tf == TrackFlag.kPossibleDuplicateDifferentSource)
			return true;
		return false;
	}

	public void blockFlush()
	{
		runner.blockFlush();
	}

	/**
	 * While updates are disabled the request is dropped, not queued.
	 */
	public void clearSynchronizedTrack(Track keepTrack, Track deleteTrack)
	{
		if (getUpdatesEnabled())
			addEvent(new PLEvent(keepTrack, deleteTrack, false));
	}

	/**
	 * Builds a readable report and prints both playlists through println. Tracks are compared pair
	 * by pair only when the counts are equal, and the first mismatch is given with a 1-based
	 * position.
	 */
	public String comparePlaylists(Playlist s, Playlist c)
	{
		String out = "";
		if (!s.getName().equals(c.getName()))
			out += "Playlist names do not match\n";
		String p1 = s.getParentPath();
		String p2 = c.getParentPath();
		if (!p1.equals(p2))
			out += "Playlist folders do not match\n";
		println(s.inspect("\n", true));
		println(c.inspect("\n", true));
		if (areSynched(s, c))
		{
			out += "Playlists are synchronized\n";
		} else
		{
			if (s.isSmart() && c.isSmart())
			{
				out += " Smart Playlists ";
				if (s.getSmartCriteria().equals(c.getSmartCriteria()))
					out += " Criteria match ";
				else
					out += " Criteria do not match ";
				out += " & ";
				if (s.getSmartInfo().equals(c.getSmartInfo()))
					out += " Info match ";
				else
					out += " Info do not match ";
				out += "\n";
			}
			ArrayList<Track> st = s.getTracks();
			ArrayList<Track> ct = c.getTracks();
			String firstMisMatch = "";
			if (st.size() == ct.size())
			{
				int miss = 0;
				int good = 0;
				for (int x = 0; x < ct.size(); x++)
				{
					Track t1 = st.get(x);
					Track t2 = ct.get(x);
					if (areSynched(t1, t2))
						good++;
					else
					{
						miss++;
						if (miss == 1)
							firstMisMatch = t1 + " not synch'd with " + t2 + " at position " + (x + 1);
					}
				}
				if (miss > 0)
					out += "Playlist contents do not match: \n";
				else
					out += "Playlist contents match: \n";
				out += good + " out of " + s.length() + " tracks match.";
				if (miss > 0)
					out += miss + " tracks are not synched.\n" + firstMisMatch;
			} else
			{
				out += "Playlist track counts do not match. (" + st.size() + " and " + ct.size() + ")";
			}
		}
		return out;
	}

	/**
	 * return true if the passed array contains either a playlist with the same name
	 * and parent path OR a playlist with the same persistent ID if it has one.
	 * 
	 * @param plList
	 * @param find
	 * @return
	 */
	boolean containsPlaylist(Playlist[] plList, Playlist find)
	{
		String fpid = find.getPersistentID();
		boolean hasFPID = fpid.length() > 0;
		for (int x = 0; x < plList.length; x++)
		{
			if (hasFPID && fpid.equals(plList[x].getPersistentID()))
				return true;
			if (namesMatch(plList[x], find))
			{
				if (hasFPID)
				{
					// name hit
					String n = plList[x].getPersistentID();
					// A name hit is refused only when both playlists have persistent IDs and they
					// differ.
					if (n.length() > 0 && !fpid.equals(n))
						continue; // has a different persistent ID
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Quit accepting updates.
	 */
	public void disableUpdates()
	{
		// check state
		if (!getUpdatesEnabled())
		{
			println("enableUpdates 2x");
			return;
		}
		blockFlush();

		setUpdatesEnabled(false);
		notice();
	}

	/**
	 * Accept updates again and flush the queued events.
	 */
	public void enableUpdates()
	{
		// check state
		if (getUpdatesEnabled())
		{
			println("enableUpdates 2x");
		}
		setUpdatesEnabled(true);
		notice();

		blockFlush();
	}

	/**
	 * Find a playlist by persistent id only
	 * 
	 * @param source
	 * @param persistentID
	 * @return
	 */
	public Playlist find(int source, String persistentID)
	{
		return find(source, persistentID, 0);
	}

	/**
	 * Find 1st playlist by persistent id or by playlist id
	 * 
	 * @param source
	 * @param persistentID
	 * @return
	 */
	public Playlist find(int source, String persistentID, int id)
	{
		synchronized (lock)
		{
			Playlist p = null;
			boolean hasPID = persistentID.length() > 0;
			if (hasPID)
				p = pidMap[source].get(persistentID);
			if (p == null && id > 0)
			{
				p = idMap[source].get(new Integer(id));
				if (p != null && hasPID)
					pidMap[source].put(persistentID, p);
			}
			return p;
		}
	}

	private Playlist find(Playlist in)
	{
		if (in == null)
			return null;
		Playlist p = find(in.source, in.getPersistentID(), in.getID());
		return p;
	}

	/**
	 * Covers both sources and returns the list stored in nameMap. Callers iterate it outside lock,
	 * and an unknown name gives a new empty list.
	 */
	public ArrayList<Playlist> findByName(String name)
	{
		ArrayList<Playlist> l = null;
		synchronized (lock)
		{
			l = nameMap.get(name);
		}
		if (l == null)
			l = new ArrayList<Playlist>();
		return l;
	}

	/**
	 * Find the 1st playlist of the source with the same name and parent path
	 * 
	 * @param src
	 * @param pl
	 */
	public Playlist findByName(int src, Playlist pl)
	{
		String name = pl.getName();
		String parent1 = pl.getParentPath("\n");
		for (Playlist p : getPlaylists(src))
		{
			if (p.getName().equals(name))
			{
				String parent2 = p.getParentPath("\n");
				if (parent1.equals(parent2))
					return p;
			}
		}
		return null;
	}

	/**
	 * An ID of 0 returns null without a lookup.
	 */
	public Playlist findByID(int src, int id)
	{
		if (id == 0)
			return null;
		return idMap[src].get(new Integer(id));
	}

	/**
	 * Returns a fresh list, so callers may iterate it while the runner changes the sets.
	 */
	private ArrayList<Playlist> getAll()
	{
		ArrayList<Playlist> out = new ArrayList<Playlist>();
		synchronized (lock)
		{
			out.addAll(localList);
			out.addAll(remoteList);
		}
		return out;
	}

	/**
	 * Return all playlists in name order
	 * 
	 * @return
	 */
	public ArrayList<Playlist> getAllSorted()
	{
		return sort(getAll());
	}

	/**
	 * Source 0 reads localList and any other value reads remoteList; the copy is taken under lock.
	 */
	public ArrayList<Playlist> getPlaylists(int src)
	{
		ArrayList<Playlist> out;
		synchronized (lock)
		{
			out = new ArrayList<Playlist>();
			out.addAll((src == 0) ? localList : remoteList);
		}
		return out;
	}

	public ArrayList<Playlist> getLocalPlaylists()
	{
		return getPlaylists(0);
	}

	/**
	 * Lists the folders of a source, for example "2 folders A 5 pidA,B 7 pidB".
	 */
	private String inspectFolders(int src)
	{
		String s = "";
		int count = 0;
		ArrayList<Playlist> a = getPlaylists(src);
		for (int x = 0; x < a.size(); x++)
		{
			Playlist f = a.get(x);
			if (f.isFolder())
			{
				if (count > 0)
					s += ",";
				count++;
				s += f.getName() + " " + f.getID() + " " + f.getPersistentID();
			}
		}
		return count + " folders " + s;
	}

	/**
	 * Starts the runner at most once, guarded by the class monitor, and registers for track
	 * changes. blockFlush dereferences runner, so it needs init to have run first.
	 */
	public void init()
	{
		new M3UManager();

		synchronized (PlaylistManager.class)
		{
			if (runner == null)
			{
				runner = new PLEventRunner();
				runner.start();
			}
		}
		TrackManager.instance.addTrackListener(this);
	}

	/**
	 * Dumps every playlist in name order, adding a link per playlist in HTML mode, then the source
	 * 0 idMap and the M3U state.
	 */
	public String inspect(String lf, boolean html)
	{
		String out = "PlayListManager: Local: " + getCount(0)
				+ " Remote: " + getCount(1) + lf;
		out += "All Playlists...." + lf;
		{
			for (Playlist p : getAllSorted())
			{
				if (html)
					out += "<a href='#' onclick=\"ajax('cmd=inspect&what=playlist&id="
							+ p.getID() + "')\">" + NuUtils.xmlEncode(p.getName(), true) + "</a>\n";
				out += p.inspect();
				if (!Platform.isHeadless())
					out += " canSync: " + p.canSync() + " sync:" + p.getSyncPlaylist();
				out += lf;
			}
		}
		out += "idMap=" + NuUtils.mapToString(idMap[0], "\n") + lf;
		out += M3UManager.instance.inspect(lf, html);
		return out;
	}

	/**
	 * Imports the M3U directory into a list and queues updateAll for the source, which removes
	 * registered playlists missing from that list. When the import finds nothing, no event is
	 * queued and nothing is removed. With async false it waits for the runner.
	 */
	public void refreshM3Us(int src, boolean async)
	{
		if (Source.hasSource(src))
		{
			ArrayList<Playlist> list = new ArrayList<Playlist>();
			M3UManager.instance.importM3UDir(src, list, null);

			if (list.size() > 0)
			{
				updateAll(list, src);
				if (!async)
					blockFlush();
			}
		}
	}

	public void exportM3Us(int src, File directory) throws IOException
	{
		M3UManager.instance.exportM3UList(getPlaylists(src), directory);
	}

	public boolean isDebug(Playlist playlist)
	{
		return false;
	}

	/**
	 * Singleton
	 */
	public static final PlaylistManager instance = new PlaylistManager();

	private boolean isThread()
	{
		return Thread.currentThread().equals(runner);
	}
	
    //Determines if two playlists (or folders) have the same name and folder
    //But NOT if they're synced
	public boolean nameAndParentMatch(Playlist s, Playlist c)
	{
		if (!s.getName().equals(c.getName()))
			return false;
		if (s.isFolder() != c.isFolder())
			return false;
		// parentsSafe is false inside _updateAll until parents are recomputed, so parent paths may
		// be stale; the call is only reported.
		if (!parentsSafe)
			DebugLog.report("nameAndParentMatch called when not safe");
		String p1 = s.getParentPath();
		String p2 = c.getParentPath();
		if (!p1.equals(p2))
			return false;
		return true;
	}

	private boolean namesMatch(Playlist p1, Playlist p2)
	{
		if (p1 == null || p2 == null)
			return false;
        //Two playlists match if they have the same name and parent path
		if (p1.getName().equals(p2.getName()))
			return p1.getParentPath().equals(p2.getParentPath());
		return false;
	}

	/**
	 * Skipped on the runner thread and while updates are disabled.
	 */
	public void needCheck(Playlist p)
	{
		if (getUpdatesEnabled())
			if (!isThread())
				addEvent(p, PLEvent.ID.kCheckPlaylist);
	}

	/**
	 * notifyAll wakes both the runner and any blockFlush waiters, which share this monitor.
	 */
	private void notice()
	{
		synchronized (eventList)
		{
			eventList.notifyAll();
		}
	}

	private void addEvent(Playlist p, PLEvent.ID id)
	{
		addEvent(new PLEvent(p, id));
	}

	private void addEvent(Playlist[] p, PLEvent.ID id, int src)
	{
		addEvent(new PLEvent(p, id, src));
	}

	private void addEvent(PLEvent.ID id)
	{
		addEvent(new PLEvent(id));
	}

	private void addEvent(PLEvent.ID id, int src)
	{
		PLEvent e = new PLEvent(id);
		e.src = src;
		addEvent(e);
	}

	/**
	 * notify wakes a single waiter, normally the runner; blockFlush waiters wake on their
	 * one-second timeout or on notice.
	 */
	private void addEvent(PLEvent e)
	{
		if (e.isDebug())
			println("Queue: " + e);
		synchronized (eventList)
		{
			eventList.add(e);
			eventList.notify();
		}
	}

	private void notifyPlaylistAdded(Playlist p)
	{
		eventNotifyList.add(new PlaylistEvent(p, 256));
	}

	/**
	 * Copies and clears the pending list before calling listeners, so events raised during the
	 * callbacks go into the next batch. Every listener gets the same batch.
	 */
	private void notifyPlaylistEvents()
	{
		synchronized (modListLock)
		{
			ArrayList<PlaylistEvent> c = new ArrayList<PlaylistEvent>(eventNotifyList);
			eventNotifyList.clear();
			for (int x = 0; x < playlistListeners.size(); x++)
			{
				PlaylistListener tl = (PlaylistListener) playlistListeners.get(x);
				tl.playlistsChanged(c);
			}
		}
	}

	private void notifyPlaylistRemoved(Playlist p)
	{
		eventNotifyList.add(new PlaylistEvent(p, 4096));
	}

	/**
	 * Dropped for unregistered playlists and while updates are disabled; callers on any thread
	 * append directly.
	 */
	public void playlistChanged(Playlist p, int flags)
	{
		if (!p.isAccountedFor())
			return;
		if (getUpdatesEnabled())
			eventNotifyList.add(new PlaylistEvent(p, flags));
	}

	/**
	 * Unpairs both sides with sync notices and records the exception, turning a non-Exception
	 * Throwable into an Exception with its message. It then queues removal of the playlist if it
	 * is registered.
	 */
	public void playlistNotTransferred(Playlist p, Throwable exception)
	{
		System.err.println("playlistNotTransferred: uid " + p.uid);
		if (isDebug(p))
		{
			System.err
					.println("Playlist playlistNotTransferred with exception: " + exception.getMessage());
			exception.printStackTrace();
		}
		p.setSyncInProgress(false);
		// the transfer failed, so clear the sync references manually
		println("Playlist transfer failed:" + p + " reason: " + exception.getMessage());
		lastPlaylistUpdateException = exception instanceof Exception ? (Exception) exception
				: new Exception(exception.getMessage());
		Playlist master = p.getSyncPlaylist();
		if (master != null)
		{
			master.setSyncPlaylist(null);
			playlistChanged(master, 2);
		}
		p.setSyncPlaylist(null);
		playlistChanged(p, 2);
		if (p.isAccountedFor())
			removePlaylist(p);
		if (SuperSync.instance.getGlobals().moreServer())
			exception.printStackTrace();

	}

	/**
	 * Queues removal of the replaced playlist if registered, then the transfer, and waits so that
	 * the transfer is applied before the sync notice below. It must not run on the runner thread,
	 * because it calls blockFlush.
	 */
	public void playlistTransferred(Playlist p, Playlist replacing)
	{
		if (p == null)
			return;
		if (replacing != null && find(replacing) != null)
			addEvent(replacing, PLEvent.ID.kRemovePlaylist);
		if (p.getPersistentID().length() == 0 && p.getID() == 0)
		{
			DebugLog.report("playlistTransferred called without id " + p.inspect(",", false));
		}
		addEvent(p, PLEvent.ID.kPlaylistTransferred);
		blockFlush();
		if (p.getSyncPlaylist() == null)
		{
			if (SuperSync.supersync_dev_only)
				println("getSyncPlaylist not set::" + p);
		}
		playlistChanged(p, 2);
	}

	public void println(Object t)
	{
		if (SuperSyncConstants.supersync_dev_only)
			System.err.println("plm: " + t);
	}

	/**
	 * Stop the event runner
	 */
	public void quit()
	{
		quit = true;
		notice();
	}

	/**
	 * Create a pseudo-random playlist by random picking tracks from the library
	 * 
	 * @param folder
	 */
	public void randomPlaylist(Playlist folder)
	{
		addEvent(new PLEvent(folder, PLEvent.ID.kRandomPlaylist));
	}

	/**
	 * An empty string means the playlist may be created, and the first failing check gives the
	 * reason. Each track must belong to the playlist's own source.
	 */
	public String canCreate(Playlist p)
	{
		Source src = Source.getSource(p.getSource());
		if (src == null)
			return "No source open";
		if (!src.supportsPlaylists())
			return "library doesn't support playlists";
		if (src.isReadOnly())
			return "library is read-only";
		if (src.isRemote())
			return "remote library create Playlist not implemented.";
		for (Track t : p.getTrackArray())
		{
			if (t.getSource() != p.getSource())
				return "Invalid track in playlist";
		}
		return "";
	}

	/**
	 * Queue the creation of a new playlist; throws an exception if it can not
	 * be created in its source.
	 * 
	 * @param p
	 */
	public void createPlaylist(Playlist p) throws Exception
	{
		String why = canCreate(p);
		if (why.length() > 0)
			throw new Exception(why);
		addEvent(new PLEvent(p, PLEvent.ID.kCreatePlaylist));
	}

	/**
	 * Reads a count and then that many playlists. Those without a persistent ID are skipped, so
	 * the result can be shorter than the count. writePlaylists produces this format.
	 */
	public Collection<Playlist> readPlaylists(int src, ObjectInputStream ois, ProgressTaskThread d)
			throws IOException
	{
		int len = ois.readInt();
		HashSet<String> set = new HashSet<String>(len);
		ArrayList<Playlist> list = new ArrayList<Playlist>();
		println("Reading playlists:" + len);
		for (int x = 0; x < len; x++)
		{
			Playlist p = new Playlist(src);
			p.readSelf(ois);
			if (p.hasPersistentID())
			{
				assert !set.contains(p.getPersistentID());
				list.add(p);
			} else
				System.err.println("Skipping read playlist without PID:" + p);
		}
		return list;
	}

	public void removePlaylist(Playlist p)
	{
		if (p.isDebug())
			DebugLog.println("Remove playlist " + p);
		addEvent(p, PLEvent.ID.kRemovePlaylist);
	}

	/**
	 * Processed as kPlaylistReplaced: the new playlist is merged into the original, which keeps
	 * its own ID.
	 */
	public void replacedPlaylist(Playlist orig, Playlist newPl)
	{
		PLEvent evt = new PLEvent(orig, PLEvent.ID.kPlaylistReplaced);
		evt.playlists = new Playlist[1];
		evt.playlists[0] = newPl;
		addEvent(evt);
	}

	/**
	 * Mark the two tracks as synchronized across sources. This also checks all
	 * playlist and matches up remote and local playlists.
	 * 
	 * @param srcTrack
	 * @param otherTrack
	 */
	public int setSynchronized(Track srcTrack, Track otherTrack)
	{
		// Queued only while updates are enabled; the result is 0 either way.
		if (getUpdatesEnabled())
			addEvent(new PLEvent(srcTrack, otherTrack, true));
		return 0;
	}

	private boolean shouldIgnorePlaylist(Playlist p)
	{
		if (p == null)
			return true;

		if (!p.isDisplayable())
			return true;

		return false;
	}

	/**
	 * Sorts in place with playlistComparator and returns the same list.
	 */
	public ArrayList<Playlist> sort(ArrayList<Playlist> l)
	{
		Collections.sort(l, playlistComparator);
		return l;
	}

	/**
	 * enableUpdates drains held events first; the full resync is then queued and awaited.
	 */
	public void sourceOpened(Source s)
	{
		enableUpdates();
		addEvent(PLEvent.ID.kResyncAll);
		blockFlush();
	}

	static boolean maxDebug = false;
	static Comparator<Playlist> playlistComparator = new PlaylistComparator();

	public String toString()
	{
		return "PlaylistManager";
	}

	/**
	 * Run after a close: any playlist still paired is reported and unpaired directly, outside the
	 * queue.
	 */
	public void assertZero()
	{
		String out = "";
		for (Playlist p : getAll())
		{
			if (p.isSynched())
			{
				out += "isSynced not clear: " + p + " ";
				p.setSyncPlaylist(null);
			}
		}
		if (out.length() > 0)
			DebugLog.report("Error on PLM assert zero: " + out);
	}

	/**
	 * Enables updates, queues the close and waits, then reports any playlist of that source left
	 * behind.
	 */
	public void sourceClosed(Source s)
	{
		enableUpdates();
		addEvent(PLEvent.ID.kSourceClosed, s.srcID);
		blockFlush();
		assertZero();
		ArrayList<Playlist> l = getPlaylists(s.srcID);
		if (l.size() != 0)
		{
			DebugLog.report("Playlists not zero:" + l.size() + " for source " + s);
		}
	}

	public void sourceClosing(Source s)
	{
		// With updates off, blockFlush below returns at once, so this close stays queued until
		// updates are enabled again, as sourceOpened and sourceClosed do.
		disableUpdates();
		addEvent(PLEvent.ID.kSourceClosed, s.srcID);
		blockFlush();
	}

	public void sourceOpening(Source s)
	{
		disableUpdates();
	}

	private void syncStateChanged(Playlist p)
	{
		// Flag 2 is the sync bit in playlistChangedFlagsToString.
		eventNotifyList.add(new PlaylistEvent(p, 2));
	}

	public Playlist[] toArray(ArrayList<Playlist> l)
	{
		Playlist[] p = new Playlist[l.size()];
		l.toArray(p);
		return p;
	}

	/**
	 * Compares by position: arrays of different lengths never match, and two empty arrays match.
	 */
	private boolean tracksAreSynched(Track[] t1, Track[] t2)
	{
		if (t1.length != t2.length)
			return false;
		for (int x = 0; x < t1.length; x++)
		{
			if (!areSynched(t1[x], t2[x]))
				return false;
		}
		return true;
	}

	/**
	 * Only removed tracks flagged kMarkForRemoval are purged from playlists; added and modified
	 * tracks are ignored.
	 */
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified)
	{
		HashSet<Track> deleted = new HashSet<Track>();
		for (Track t : removed)
		{
			if (t.getFlag(TrackFlag.kMarkForRemoval))
				deleted.add(t);
		}
		if (deleted.size() > 0)
			removeTracks(deleted);
	}

	/**
	 * Rewrites each affected playlist without the deleted tracks, so repeated copies of a track
	 * all go. getContaining can list a playlist once per deleted track it holds, and the later
	 * passes find no changes.
	 */
	private void removeTracks(HashSet<Track> deleteSet)
	{
		ArrayList<Track> newList = new ArrayList<Track>();
		for (Playlist p : getContaining(deleteSet))
		{
			int changes = 0;
			newList.clear();
			for (Track t : p.getTrackArray())
			{
				if (deleteSet.contains(t))
					changes++;
				else
					newList.add(t);
			}
			if (changes > 0)
			{
				p.setTracks(newList);
				println("Removed " + changes + " deleted track(s) from playlist " + p);
			}
		}
	}

	/**
	 * Adds a playlist once for each track of the set it contains, so duplicates are possible.
	 */
	private Collection<Playlist> getContaining(HashSet<Track> trackSet)
	{
		ArrayList<Playlist> list = new ArrayList<Playlist>();
		for (Playlist p : getAll())
		{
			for (Track t : trackSet)
			{
				if (p.containsTrack(t))
				{
					list.add(p);
				}
			}
		}
		return list;
	}

	public void trackSyncChanged(Track t1, Track t2, boolean synced)
	{
		if (synced)
			setSynchronized(t1, t2);
		else
			clearSynchronizedTrack(t1, t2);
	}

	/**
	 * Update the playlists of a source from its new playlist list. Playlists
	 * missing from the new list are removed.
	 * 
	 * @param plList
	 *            - the new playlist list
	 * @param src
	 *            - the source it came from
	 */
	public void updateAll(Collection<Playlist> plList, int src)
	{
		Playlist[] t = new Playlist[plList.size()];
		plList.toArray(t);
		updateAll(t, src);
	}

	/**
	 * processEvent expects the new ID in intArgs and the old ID in intArgs2.
	 */
	public void idChanged(Playlist p, int oldID, int newID)
	{
		PLEvent evt = new PLEvent(p, PLEvent.ID.kIDChanged);
		evt.intArgs = newID;
		evt.intArgs2 = oldID;
		addEvent(evt);
	}

	public void updateAll(Playlist[] p, int src)
	{
		// A src of -1 only merges and adds, without removing playlists that are missing.
		addEvent(p, PLEvent.ID.kUpdateAll, src);
	}

	public boolean updatesEnabled()
	{
		return getUpdatesEnabled();
	}

	/**
	 * write all of the playlists
	 * 
	 * @param i
	 * @param stream
	 */
	public void writePlaylists(int i, ObjectOutputStream stream) throws IOException
	{
		// Writes the count and then each playlist, including those without a persistent ID, which
		// readPlaylists later skips.
		ArrayList<Playlist> list = getPlaylists(i);
		stream.writeInt(list.size());
		for (Playlist p : list)
		{
			if (!p.hasPersistentID())
				System.err.println("Writing playlist without pid:" + p);
			p.writeSelf(stream);
		}
		stream.flush();
	}

	/**
	 * Takes one more than the largest registered ID of the source. For example, IDs 3 and 7 give
	 * 8, and an empty source gives 1.
	 */
	public void setUniqueID(Playlist p)
	{
		int last = 0;
		for (Playlist pl : getPlaylists(p.getSource()))
			if (pl.getID() > last)
				last = pl.getID();
		p.setId(last + 1);
	}

	/**
	 * Get the playlist count
	 * 
	 * @return the count
	 */
	public int getCount(int srcID)
	{
		// Counts idMap entries, so playlists with an ID of zero or less are not included.
		synchronized (lock)
		{
			return idMap[srcID].size();
		}
	}

	/**
	 * Remove the given local track from every playlist of its source
	 * 
	 * @param t
	 */
	public void removeFromPlaylists(Track t)
	{
		assert t.isLocal();
		if (t.isLocal())
		{
			for (Playlist p : getPlaylists(t.getSource()))
				if (p.containsTrack(t))
				{
					p.removeTrack(t);
				}
		}
	}

	/**
	 * Only source 0 playlists are searched, and non-local tracks are skipped.
	 */
	public void removeFromPlaylists(Collection<Track> tracks)
	{
		ArrayList<Playlist> lp = getPlaylists(0);
		for (Track t : tracks)
		{
			assert t.isLocal();
			if (!t.isLocal())
				continue;
			for (Playlist p : lp)
			{
				if (p.containsTrack(t))
				{
					p.removeTrack(t);
				}
			}
		}
	}

	public static ArrayList<Playlist> removeSource(List<Playlist> in, int src)
	{
		ArrayList<Playlist> l = new ArrayList<Playlist>();
		for (Playlist p : in)
			if (p.getSource() != src)
				l.add(p);
		return l;
	}

	public static int countSource(List<Playlist> in, int src)
	{
		int c = 0;
		for (Playlist p : in)
			if (p.getSource() == src)
				c++;
		return c;
	}

	/**
	 * Keyed by name, so a later child with the same name replaces an earlier one.
	 */
	public HashMap<String, Playlist> xxxgetFolderContents(Playlist folder)
	{
		HashMap<String, Playlist> map = new HashMap<String, Playlist>();
		assert folder.isFolder;
		assert folder.hasPersistentID();
		if (folder.isFolder())
		{
			for (Playlist p : getPlaylists(folder.getSource()))
			{
				if (p.getParentPersistentID().equals(folder.getPersistentID()))
					map.put(p.getName(), p);
			}
		}
		return map;
	}

	public Playlist getSuperSyncFolder() throws Exception
	{
		// ourFolder is set only when _analyzeITunesMatch runs for source 0 and finds the work
		// folder.
		if (ourFolder == null)
			throw new Exception("SupreSync XML import not done");
		return ourFolder;
	}

	public Playlist getSuperSyncPlaylist(SSPlaylist pl) throws Exception
	{
		Playlist p = ssPlaylistMap.get(pl.playlistName);
		if (p == null)
			throw new Exception("SuperSync Work playlist "
					+ pl.playlistName + " not found in iTunes");
		return p;
	}

	public Playlist getTrashPlaylist() throws Exception
	{
		assert false;
		return null;
	}

	/**
	 * Returns an empty string when the work folder and every SSPlaylist entry are present,
	 * otherwise the first problem found.
	 */
	public String checkSuperSyncPlaylists()
	{
		int good = 0;
		int bad = 0;
		try
		{
			getSuperSyncFolder();
		} catch (Exception e)
		{
			return "SuperSync Work Folder missing.";
		}
		for (SSPlaylist i : SSPlaylist.values())
		{
			try
			{
				Playlist p = getSuperSyncPlaylist(i);
				good++;
			} catch (Exception e)
			{
				System.err.println(i.toString());
				bad++;
			}
		}
		if (bad > 0)
			return "One or more required SuperSync playlists are missing.";
		return "";
	}

	/**
	 * Filled under its own monitor by _analyzeITunesMatch; the getters read it without that
	 * monitor.
	 */
	HashMap<String, Playlist> ssPlaylistMap = new HashMap<String, Playlist>(3);
	Playlist ourFolder = null;

	/**
	 * True when another playlist of the same source has the same name and parent persistent ID but
	 * a different persistent ID.
	 */
	public boolean isNameDuplicate(Playlist p)
	{
		String name = p.getName();
		for (Playlist c : findByName(name))
		{
			if (c.getSource() != p.getSource())
				continue;
			if (c.equals(p))
				continue;
			if (!c.getPersistentID().equals(p.getPersistentID()))
				if (c.getParentPersistentID().equals(p.getParentPersistentID()))
					return true;
		}
		return false;
	}

	public Playlist getScratch() throws Exception
	{
		return getSuperSyncPlaylist(SSPlaylist.kScratchPlaylist);
	}

	/**
	 * Volatile so that the runner sees changes made from other threads without locking.
	 */
	private volatile boolean updatesEnabled = true;

	public boolean getUpdatesEnabled()
	{
		return updatesEnabled;
	}

	public void setUpdatesEnabled(boolean updatesEnabled)
	{
		this.updatesEnabled = updatesEnabled;
	}

	public void flagForRemove(int srcID)
	{
		addEvent(PLEvent.ID.kMarkForRemoved, srcID);
	}

	/**
	 * Call after flagForRemove and the following updates, so that only playlists not seen again
	 * are removed.
	 */
	public void removeMissingPlaylists(int srcID)
	{
		addEvent(PLEvent.ID.kCheckForRemoved, srcID);
	}

	public void changePersistentID()
	{
	}

	/**
	 * Takes the first free ID from 100 to 9999, keeping its own ID if every one is taken, and
	 * saves the M3U. It then queues a replace or an add and waits for the runner. It throws if the
	 * playlist still cannot be found, so it must run off the runner thread.
	 */
	public void takeUploadedPlaylist(Playlist p) throws Exception
	{
		for (int x = 100; x < 10000; x++)
		{
			if (findByID(p.source, x) == null)
			{
				p.setId(x);
				break;
			}
		}
		M3UManager.instance._save(p);
		Playlist exist = find(p);
		if (exist != null)
		{
			replacedPlaylist(exist, p);
		} else
		{
			add(p);
		}
		blockFlush();
		Playlist test = find(p);
		if (test == null)
			throw new Exception("Unable to add playlist: " + p);
		assert test != null;
		if (test != null)
		{
			assert test.getName().equals(p.getName());
			assert test.length() == p.length();
		}
	}

	public void deletePlaylist(Playlist p)
	{
		// Removal is queued, while the M3U removal happens at once on the calling thread.
		removePlaylist(p);
		M3UManager.instance._remove(p);
	}

	public int getCount()
	{
		return localList.size() + remoteList.size();
	}

	/**
	 * Attempt to change the PID
	 */
	public void setPersistentID(Playlist playlist, String pid)
	{
		if (pid == null)
			pid = "";
		String orig = playlist.getPersistentID();
		// Sets the new value first, then rekeys pidMap under lock if the playlist is registered
		// and the value changed.
		playlist._setPersistentID(pid);
		if (playlist.isAccountedFor() && !orig.equals(pid))
		{
			String expected = "";
			if (playlist.getM3uFilePath().length() > 0)
				expected = M3UManager.instance.m3uPID(playlist);
			playlist.println("Change pid " + orig + " to " + pid + " m3u=" + expected);
			/**
			 * Update PID Map with change
			 */
			synchronized (lock)
			{
				Playlist a = pidMap[playlist.source].remove(orig);
				assert a != null;
				if (orig.length() > 0)
					pidMap[playlist.source].put(playlist.getPersistentID(), playlist);
				if (playlist.isFolder())
				{
					// re-point the children of this folder to it
					for (Playlist p : getPlaylists(playlist.source))
					{
						// Children still name the folder by its old persistent ID, so setParent
						// points them at the renamed folder.
						if (p.getParentPersistentID().equals(orig))
						{
							p.setParent(playlist);
						}
					}
				}
			}
		}
	}

	public void clearDaapPlaylists()
	{
	}

	/**
	 * Collects every playlist of the source that contains srcTrack. It replaces each matching
	 * position in the track array and passes the edited array back through setTracks. It returns
	 * the collected playlists.
	 */
	public ArrayList<Playlist> replaceTracks(Track srcTrack, Track replaceTrack)
			throws Exception
	{
		assert srcTrack.sourceID == replaceTrack.sourceID;
		ArrayList<Playlist> todo = new ArrayList<Playlist>();
		for (Playlist p : getPlaylists(srcTrack.sourceID))
		{
			if (p.containsTrack(srcTrack))
				todo.add(p);
		}
		for (Playlist p : todo)
		{
			boolean modified = false;
			Track[] tr = p.getTrackArray();
			for (int x = 0; x < tr.length; x++)
				if (tr[x].equals(srcTrack))
				{
					tr[x] = replaceTrack;
					modified = true;
				}
			if (modified)
				p.setTracks(TrackUtil.toCollection(tr));
		}
		return todo;
	}

	/**
	 * Runs a chain of checks and returns the first failure message, or an empty string when the
	 * playlist was accepted. An ITunesSource library syncs through its updater, and any other
	 * LocalDirectorySource takes the playlist through takeUploadedPlaylist.
	 */
	public String takePlaylist(Playlist newPlaylist, Playlist replacePlaylist)
	{
		String name = newPlaylist.getName();
		println("takePlaylist: " + name);
		if (name == null || name.length() == 0)
			return "Bad playlist name";
		LocalDirectorySource local = (LocalDirectorySource) Source.getLocal();
		if (local == null)
			return "No local library open on the remote server";
		if (local.isUploadAllowed().length() > 0)
			return local.isUploadAllowed();
		if (!SuperSync.instance.getGlobals().getUploadPlaylists())
			return "Playlist uploads disabled on remote server. Change this setting in the Remote's Upload preferences.";
		if (replacePlaylist != null
				&& !SuperSync.instance.getGlobals().isUploadModifyPlaylists())
			return "Playlist modification disabled on remote server. Change this setting in the Remote's Upload preferences.";

		if (newPlaylist.isSmart())
			return "Smart playlist synching not supported in iTunes.";
		if (!newPlaylist.checkParent())
			return "Parent information not correct.";

		TrackManager tm = TrackManager.instance;
		ArrayList<Track> fail = new ArrayList<Track>();

		// check name uniqueness here for a better error message
		Playlist dup = instance.findByName(0, newPlaylist);
		// A source 0 playlist with the same name and path blocks the upload unless it is the one
		// being replaced.
		if (dup != null && !dup.equals(replacePlaylist))
			return "Playlist with that name already exists. Refresh the library from your remote menu.";
		if (local instanceof ITunesSource)
		{
			ITunesActionQueue itunesQueue = ITunesActionQueue.instance;
			if (itunesQueue.isPaused())
				return "Remote iTunes updater is paused";
			String busyMsg = "";
			// Polls up to ten times one second apart. For example, busy for three polls and then
			// idle proceeds after about three seconds, while busy for all ten returns the last
			// busy message.
			for (int x = 0; x < 10; x++)
			{
				busyMsg = itunesQueue.idleString();
				if (busyMsg.length() == 0)
					break; // no error
				if (Globals.quitting)
					return "Remote SuperSync quitting";
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					break;
				}
			}
			if (busyMsg.length() > 0)
				return "Remote iTunes updater is busy. Try again later. " + busyMsg;
			try
			{
				local.syncPlaylist(newPlaylist, replacePlaylist);
			} catch (Exception e)
			{
				return e.getMessage();
			}
		} else if (local instanceof LocalDirectorySource)
		{
			try
			{
				instance.takeUploadedPlaylist(newPlaylist);
			} catch (Exception e)
			{
				String m = e.getMessage();
				if (m == null || m.length() == 0)
					m = "Unable to accept playlist " + e;
				e.printStackTrace();
				return m;
			}
			local.setNeedSave(true);
		}
		return "";
	}

	/**
	 * Forwards progress to each listener while holding modListLock, the same lock used for batch
	 * notification.
	 */
	public void syncInProgress(PlaylistSimilarity sim)
	{
		synchronized (modListLock)
		{
			for (int x = 0; x < playlistListeners.size(); x++)
			{
				PlaylistListener tl = (PlaylistListener) playlistListeners.get(x);
				tl.syncUpdate(sim);
			}
		}
	}

	public ArrayList<Playlist> getPlaylistsThatContainTrack(Track t)
	{
		ArrayList<Playlist> list = new ArrayList<Playlist>();
		for (Playlist p : getPlaylists(t.sourceID))
		{
			// Folders are skipped, so only ordinary playlists that contain the track are returned.
			if (!p.isFolder())
			{
				if (p.containsTrack(t))
					list.add(p);
			}
		}
		return list;
	}
}
