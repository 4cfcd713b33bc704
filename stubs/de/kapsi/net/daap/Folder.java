// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a playlist folder: its songs are those of the playlists in it.
package de.kapsi.net.daap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Folder extends Playlist {
	private final List<Playlist> playlists = Collections.synchronizedList(new ArrayList<Playlist>());

	public Folder(String name, int id, int parentId) {
		super(name, id, parentId);
	}

	public void addPlaylist(Transaction txn, final Playlist playlist) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				playlists.add(playlist);
			}
		});
	}

	void removePlaylist(Playlist playlist) {
		playlists.remove(playlist);
	}

	@Override
	public List<Song> getSongs() {
		Set<Song> all = new LinkedHashSet<Song>(super.getSongs());
		synchronized (playlists) {
			for (Playlist p : playlists)
				all.addAll(p.getSongs());
		}
		return new ArrayList<Song>(all);
	}
}
