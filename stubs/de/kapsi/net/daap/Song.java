// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a song of the library, kept as the chunks the server sends for it.
package de.kapsi.net.daap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.kapsi.net.daap.chunks.AbstractChunk;
import de.kapsi.net.daap.chunks.IntChunk;
import de.kapsi.net.daap.chunks.StringChunk;
import de.kapsi.net.daap.chunks.impl.ContainerItemId;
import de.kapsi.net.daap.chunks.impl.ItemId;
import de.kapsi.net.daap.chunks.impl.ItemKind;
import de.kapsi.net.daap.chunks.impl.ItemName;
import de.kapsi.net.daap.chunks.impl.PersistentId;
import de.kapsi.net.daap.chunks.impl.SongAlbum;
import de.kapsi.net.daap.chunks.impl.SongArtist;
import de.kapsi.net.daap.chunks.impl.SongBitrate;
import de.kapsi.net.daap.chunks.impl.SongComment;
import de.kapsi.net.daap.chunks.impl.SongCompilation;
import de.kapsi.net.daap.chunks.impl.SongDataKind;
import de.kapsi.net.daap.chunks.impl.SongDateAdded;
import de.kapsi.net.daap.chunks.impl.SongDateModified;
import de.kapsi.net.daap.chunks.impl.SongDiscCount;
import de.kapsi.net.daap.chunks.impl.SongDiscNumber;
import de.kapsi.net.daap.chunks.impl.SongEqPreset;
import de.kapsi.net.daap.chunks.impl.SongFormat;
import de.kapsi.net.daap.chunks.impl.SongGenre;
import de.kapsi.net.daap.chunks.impl.SongSize;
import de.kapsi.net.daap.chunks.impl.SongTime;
import de.kapsi.net.daap.chunks.impl.SongTrackCount;
import de.kapsi.net.daap.chunks.impl.SongTrackNumber;
import de.kapsi.net.daap.chunks.impl.SongUserRating;

public class Song {
	private final int id;
	private final Map<String, AbstractChunk> chunks = new LinkedHashMap<String, AbstractChunk>();
	private Object attachment;

	public Song(int id) {
		this.id = id;
		put(null, new ItemKind(2));
		put(null, new ItemId(id));
		put(null, new PersistentId(id));
		put(null, new ContainerItemId(id));
		put(null, new SongDataKind(0));
	}

	int getId() {
		return id;
	}

	private void put(Transaction txn, final AbstractChunk c) {
		Transaction.apply(txn, new Runnable() {
			public void run() {
				synchronized (chunks) {
					chunks.put(c.getName(), c);
				}
			}
		});
	}

	/** The chunk of that name (e.g. daap.songalbum), or null. */
	AbstractChunk getChunk(String name) {
		synchronized (chunks) {
			return chunks.get(name);
		}
	}

	List<AbstractChunk> getChunks() {
		synchronized (chunks) {
			return new ArrayList<AbstractChunk>(chunks.values());
		}
	}

	/** The file format, e.g. mp3, as named in the stream URL. */
	String getFormat() {
		StringChunk c = (StringChunk) getChunk("daap.songformat");
		return c == null ? "" : c.getValue();
	}

	public void setName(Transaction txn, String v) { put(txn, new ItemName(v)); }
	public void setAlbum(Transaction txn, String v) { put(txn, new SongAlbum(v)); }
	public void setArtist(Transaction txn, String v) { put(txn, new SongArtist(v)); }
	public void setBitrate(Transaction txn, int v) { put(txn, new SongBitrate(v)); }
	public void setGenre(Transaction txn, String v) { put(txn, new SongGenre(v)); }
	public void setCompilation(Transaction txn, boolean v) { put(txn, new SongCompilation(v)); }
	public void setSize(Transaction txn, long v) { put(txn, new SongSize(v)); }
	public void setDiscCount(Transaction txn, int v) { put(txn, new SongDiscCount(v)); }
	public void setDiscNumber(Transaction txn, int v) { put(txn, new SongDiscNumber(v)); }
	public void setFormat(Transaction txn, String v) { put(txn, new SongFormat(v)); }
	public void setTrackCount(Transaction txn, int v) { put(txn, new SongTrackCount(v)); }
	public void setTrackNumber(Transaction txn, int v) { put(txn, new SongTrackNumber(v)); }
	public void setTime(Transaction txn, int v) { put(txn, new SongTime(v)); }
	public void setUserRating(Transaction txn, int v) { put(txn, new SongUserRating(v)); }
	public void setDateAdded(Transaction txn, long seconds) { put(txn, new SongDateAdded(seconds)); }
	public void setDateModified(Transaction txn, long seconds) { put(txn, new SongDateModified(seconds)); }
	public void setEqPreset(Transaction txn, String v) { put(txn, new SongEqPreset(v)); }
	public void setComment(Transaction txn, String v) { put(txn, new SongComment(v)); }
	public void setITMSPlaylistId(Transaction txn, int v) { put(txn, new IntChunk("aePI", "com.apple.itunes.itms-playlistid", v, 4)); }
	public void setPlaycount(Transaction txn, int v) { put(txn, new IntChunk("aspc", "daap.songuserplaycount", v, 4)); }

	/** The program's own object for this song (where its file is). */
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public Object getAttachment() {
		return attachment;
	}

	@Override
	public String toString() {
		StringChunk n = (StringChunk) getChunk("dmap.itemname");
		return "song " + id + (n == null ? "" : ": " + n.getValue());
	}
}
