// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the served library: its databases, its revision, and the DMAP answers to the clients' requests.
package de.kapsi.net.daap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.kapsi.net.daap.chunks.AbstractChunk;
import de.kapsi.net.daap.chunks.ContainerChunk;
import de.kapsi.net.daap.chunks.ContentCodesResponseImpl;
import de.kapsi.net.daap.chunks.IntChunk;
import de.kapsi.net.daap.chunks.impl.ItemId;
import de.kapsi.net.daap.chunks.impl.ItemName;
import de.kapsi.net.daap.chunks.impl.PersistentId;
import de.kapsi.net.daap.chunks.impl.ServerInfoResponse;

public class Library {
	/** how long an /update with delta waits for a new revision */
	private static final long UPDATE_WAIT = 60 * 1000;

	private final String name;
	private final List<Database> databases = new ArrayList<Database>();
	private int revision = 1;

	public Library(String name) {
		this.name = name;
	}

	public Transaction beginTransaction() {
		return new Transaction(this);
	}

	/** Runs the changes of a transaction as one new revision, and wakes the clients waiting for it. */
	synchronized void commit(List<Runnable> changes) {
		for (Runnable r : changes)
			r.run();
		revision++;
		notifyAll();
	}

	public void addDatabase(Transaction txn, final Database database) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				synchronized (Library.this) {
					databases.add(database);
					database.id = databases.size();
				}
			}
		});
	}

	private Database getDatabase(int id) {
		for (Database db : databases)
			if (db.id == id)
				return db;
		return null;
	}

	synchronized Song getSong(DaapRequest request) {
		Database db = getDatabase(request.getDatabaseId());
		return db == null ? null : db.getSong(request.getItemId());
	}

	private static IntChunk status() {
		return new IntChunk("mstt", "dmap.status", 200, 4);
	}

	private static ContainerChunk listing(String code, String name, List<ContainerChunk> items) {
		ContainerChunk r = new ContainerChunk(code, name);
		r.add(status());
		r.add(new IntChunk("muty", "dmap.updatetype", 0, 1));
		r.add(new IntChunk("mtco", "dmap.specifiedtotalcount", items.size(), 4));
		r.add(new IntChunk("mrco", "dmap.returnedcount", items.size(), 4));
		ContainerChunk l = new ContainerChunk("mlcl", "dmap.listing");
		for (ContainerChunk i : items)
			l.add(i);
		r.add(l);
		return r;
	}

	/** One listing item per song, with the chunks named in meta (all, if meta is null). */
	private static List<ContainerChunk> songItems(List<Song> songs, List<String> meta) {
		List<ContainerChunk> items = new ArrayList<ContainerChunk>();
		for (Song s : songs) {
			ContainerChunk i = new ContainerChunk("mlit", "dmap.listingitem");
			if (meta == null) {
				for (AbstractChunk c : s.getChunks())
					i.add(c);
			} else {
				for (String m : meta) {
					AbstractChunk c = s.getChunk(m);
					if (c != null)
						i.add(c);
				}
			}
			items.add(i);
		}
		return items;
	}

	/**
	 * The DMAP answer to a request: /server-info, /content-codes, /update, /databases,
	 * /databases/N/items, /databases/N/containers, /databases/N/containers/M/items.
	 * @return the chunk, or null if the request names nothing here
	 */
	public synchronized Object select(DaapRequest request) {
		if (request.isServerInfoRequest()) {
			ServerInfoResponse r = new ServerInfoResponse();
			r.add(status());
			r.add(new IntChunk("mpro", "dmap.protocolversion", 2 << 16, 4));
			r.add(new IntChunk("apro", "daap.protocolversion", 3 << 16, 4));
			r.add(new ItemName(name));
			r.add(new IntChunk("mslr", "dmap.loginrequired", 1, 1));
			r.add(new IntChunk("mstm", "dmap.timeoutinterval", 1800, 4));
			r.add(new IntChunk("msup", "dmap.supportsupdate", 1, 1));
			r.add(new IntChunk("msdc", "dmap.databasescount", databases.size(), 4));
			return r;
		}
		if (request.isContentCodesRequest())
			return new ContentCodesResponseImpl();
		if (request.isUpdateRequest()) {
			if (request.getDelta() >= 0 && request.getRevisionNumber() >= revision) {
				try {
					wait(UPDATE_WAIT);
				} catch (InterruptedException e) {
				}
			}
			ContainerChunk r = new ContainerChunk("mupd", "dmap.updateresponse");
			r.add(status());
			r.add(new IntChunk("musr", "dmap.serverrevision", revision, 4));
			return r;
		}
		List<ContainerChunk> items = new ArrayList<ContainerChunk>();
		if (request.isDatabasesRequest()) {
			for (Database db : databases) {
				ContainerChunk i = new ContainerChunk("mlit", "dmap.listingitem");
				i.add(new ItemId(db.id));
				i.add(new PersistentId(db.id));
				i.add(new ItemName(db.getName()));
				i.add(new IntChunk("mimc", "dmap.itemcount", db.getSongCount(), 4));
				i.add(new IntChunk("mctc", "dmap.containercount", db.getPlaylistCount(), 4));
				items.add(i);
			}
			return listing("avdb", "daap.serverdatabases", items);
		}
		Database db = getDatabase(request.getDatabaseId());
		if (db == null)
			return null;
		if (request.isSongsRequest())
			return listing("adbs", "daap.databasesongs", songItems(db.getSongs(), request.getMeta()));
		if (request.isDatabasePlaylistsRequest()) {
			for (Playlist p : db.getPlaylists()) {
				ContainerChunk i = new ContainerChunk("mlit", "dmap.listingitem");
				i.add(new ItemId(p.getId()));
				i.add(new PersistentId(p.getId()));
				i.add(new ItemName(p.getName()));
				i.add(new IntChunk("mimc", "dmap.itemcount", p.getSongCount(), 4));
				if (p.getParentId() != 0)
					i.add(new IntChunk("mpco", "dmap.parentcontainerid", p.getParentId(), 4));
				if (p.isMaster())
					i.add(new IntChunk("abpl", "daap.baseplaylist", 1, 1));
				if (p.isSmartPlaylist())
					i.add(new IntChunk("aeSP", "com.apple.itunes.smart-playlist", 1, 1));
				items.add(i);
			}
			return listing("aply", "daap.databaseplaylists", items);
		}
		if (request.isPlaylistSongsRequest()) {
			Playlist p = db.getPlaylist(request.getItemId());
			if (p == null)
				return null;
			List<String> meta = request.getMeta();
			if (meta == null)
				meta = Arrays.asList("dmap.itemkind", "dmap.itemid", "dmap.containeritemid");
			return listing("apso", "daap.playlistsongs", songItems(p.getSongs(), meta));
		}
		return null;
	}

	@Override
	public String toString() {
		return "library '" + name + "' revision=" + revision + " databases=" + databases;
	}
}
