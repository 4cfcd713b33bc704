// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a database of the library: its master playlist (all songs) and the other playlists.
package de.kapsi.net.daap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Database {
	private final String name;
	private final Playlist masterPlaylist;
	private final List<Playlist> playlists = Collections.synchronizedList(new ArrayList<Playlist>());
	/** set when added to the library */
	int id;

	public Database(String name, Playlist masterPlaylist) {
		this.name = name;
		this.masterPlaylist = masterPlaylist;
		playlists.add(masterPlaylist);
	}

	String getName() {
		return name;
	}

	public void addPlaylist(Transaction txn, final Playlist playlist) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				playlists.add(playlist);
			}
		});
	}

	public void removePlaylist(Transaction txn, final Playlist playlist) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				playlists.remove(playlist);
				for (Playlist p : getPlaylists())
					if (p instanceof Folder)
						((Folder) p).removePlaylist(playlist);
			}
		});
	}

	/** A copy of the playlists as they are now, the master playlist first. */
	public List<Playlist> getPlaylists() {
		synchronized (playlists) {
			return new ArrayList<Playlist>(playlists);
		}
	}

	Playlist getPlaylist(int playlistId) {
		for (Playlist p : getPlaylists())
			if (p.getId() == playlistId)
				return p;
		return null;
	}

	Song getSong(int songId) {
		for (Song s : masterPlaylist.getSongs())
			if (s.getId() == songId)
				return s;
		return null;
	}

	public int getPlaylistCount() {
		return playlists.size();
	}

	public int getSongCount() {
		return masterPlaylist.getSongCount();
	}

	List<Song> getSongs() {
		return masterPlaylist.getSongs();
	}

	@Override
	public String toString() {
		return "database " + id + " '" + name + "' playlists=" + getPlaylistCount() + " songs=" + getSongCount();
	}
}
