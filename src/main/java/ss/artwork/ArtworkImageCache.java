package ss.artwork;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import ss.crc.ArtworkCacheEntry;
import ss.tracks.Track;
import ss.util.shop.FileShop;

/**
 * Keeps one copy of each artwork image, by the crc of its entry, in a single data
 * file (artwork_images) with an index of crc, position and length (artwork_images.idx).
 */
public class ArtworkImageCache {

	final File dataFile;
	final File indexFile;
	private final HashMap<Long, long[]> index = new HashMap<Long, long[]>();
	private boolean needSave = false;

	public ArtworkImageCache(File dir) {
		dataFile = new File(dir, "artwork_images");
		indexFile = new File(dir, "artwork_images.idx");
	}

	public synchronized void load() throws IOException {
		index.clear();
		if (!indexFile.exists() || !dataFile.exists())
			return;
		DataInputStream in = new DataInputStream(new FileInputStream(indexFile));
		try {
			int n = in.readInt();
			for (int x = 0; x < n; x++) {
				long crc = in.readLong();
				long pos = in.readLong();
				long len = in.readLong();
				index.put(crc, new long[] { pos, len });
			}
		} finally {
			in.close();
		}
		needSave = false;
	}

	public synchronized void save() throws IOException {
		if (!needSave)
			return;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile));
		try {
			out.writeInt(index.size());
			for (Long crc : index.keySet()) {
				long[] v = index.get(crc);
				out.writeLong(crc);
				out.writeLong(v[0]);
				out.writeLong(v[1]);
			}
		} finally {
			out.close();
		}
		needSave = false;
	}

	/**
	 * Stores the image file f of entry, unless an image of the same crc is stored.
	 * @return true if the image was new
	 */
	public synchronized boolean addEntry(ArtworkCacheEntry entry, File f, Track track) throws IOException {
		long[] v = index.get(entry.getCrc());
		if (v != null) {
			entry.filePos = v[0];
			return false;
		}
		byte[] b = FileShop.readFile(f);
		RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
		try {
			long pos = raf.length();
			raf.seek(pos);
			raf.write(b);
			index.put(entry.getCrc(), new long[] { pos, b.length });
			entry.filePos = pos;
		} finally {
			raf.close();
		}
		needSave = true;
		return true;
	}

	/**
	 * @return the stored image of entry
	 */
	public synchronized byte[] readFile(ArtworkCacheEntry entry) throws IOException {
		long[] v = index.get(entry.getCrc());
		if (v == null)
			throw new IOException("Image not in cache: " + entry);
		byte[] b = new byte[(int) v[1]];
		RandomAccessFile raf = new RandomAccessFile(dataFile, "r");
		try {
			raf.seek(v[0]);
			raf.readFully(b);
		} finally {
			raf.close();
		}
		return b;
	}
}
