// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a playlist (container) of a database.
package de.kapsi.net.daap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {
	/** ids of playlists made without one (the master playlist) */
	private static int nextId = 1;

	private final int id;
	private final int parentId;
	private String name;
	private boolean master;
	private boolean smart;
	private final List<Song> songs = Collections.synchronizedList(new ArrayList<Song>());

	public Playlist(String name) {
		this(name, nextId++, 0);
	}

	/** @param parentId the id of the folder holding it, 0 for none */
	public Playlist(String name, int id, int parentId) {
		this.name = name;
		this.id = id;
		this.parentId = parentId;
	}

	/** Marks the base playlist that holds all songs of the database. */
	public void setMaster() {
		master = true;
	}

	boolean isMaster() {
		return master;
	}

	boolean isSmartPlaylist() {
		return smart;
	}

	int getId() {
		return id;
	}

	int getParentId() {
		return parentId;
	}

	String getName() {
		return name;
	}

	public void setName(Transaction txn, final String name) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				Playlist.this.name = name;
			}
		});
	}

	public void setSmartPlaylist(Transaction txn, final boolean smart) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				Playlist.this.smart = smart;
			}
		});
	}

	public void addSong(Transaction txn, final Song song) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				songs.add(song);
			}
		});
	}

	public void removeSong(Transaction txn, final Song song) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				songs.remove(song);
			}
		});
	}

	public boolean containsSong(Song song) {
		return getSongs().contains(song);
	}

	/** A copy of the songs as they are now. */
	public List<Song> getSongs() {
		synchronized (songs) {
			return new ArrayList<Song>(songs);
		}
	}

	public int getSongCount() {
		return getSongs().size();
	}

	public String inspect() {
		return (this instanceof Folder ? "folder " : "playlist ") + id + " '" + name + "' parent=" + parentId
				+ (master ? " master" : "") + (smart ? " smart" : "") + " songs=" + getSongCount();
	}

	@Override
	public String toString() {
		return inspect();
	}
}
