package org.quaroria.audio.aac;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.tag.reference.GenreTypes;

/**
 * A box of an MPEG-4 file with the boxes inside it; the root node stands for the whole file.
 * The getters search the tree for the movie header, the audio track and the iTunes metadata (ilst).
 */
public class AACTreeNode {

	/** what was learned about the file while its boxes were read */
	static class Context {
		boolean lossless;
	}

	/** boxes whose payload is a list of boxes */
	private static final String[] CONTAINERS = { "moov", "trak", "mdia", "minf", "stbl", "udta", "meta", "ilst", "edts",
			"dinf", "mvex", "moof", "traf" };

	/** larger payloads (media data) are skipped, not kept */
	private static final int MAX_PAYLOAD = 16 * 1024 * 1024;

	final Context context;

	final String type;

	final long size;

	byte[] payload;

	final List<AACTreeNode> children = new ArrayList<AACTreeNode>();

	AACTreeNode(String type, long size, Context context) {
		this.type = type;
		this.size = size;
		this.context = context;
	}

	/**
	 * Reads the boxes of len bytes of in.
	 * 
	 * @param modus 0 reads every box to the end of the stream; any other modus stops after the
	 *          movie box (moov), which holds the header data.
	 * @param parent the node the boxes are added to; null reads a file into a new root node.
	 */
	public static AACTreeNode read(InputStream in, long len, int modus, AACTreeNode parent) throws IOException {
		AACTreeNode node = parent != null ? parent : new AACTreeNode("root", len, new Context());
		DataInputStream din = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
		long left = len;
		byte[] t = new byte[4];
		while (left >= 8) {
			long size;
			try {
				size = din.readInt() & 0xffffffffL;
			} catch (EOFException e) {
				break;
			}
			din.readFully(t);
			String type = new String(t, StandardCharsets.ISO_8859_1);
			int header = 8;
			if (size == 1) {
				size = din.readLong();
				header = 16;
			} else if (size == 0) {
				size = left; // to the end
			}
			if (size < header) throw new IOException("bad box size " + size + " of " + type);
			long body = size - header;
			AACTreeNode child = new AACTreeNode(type, size, node.context);
			node.children.add(child);
			if (isContainer(type, node)) {
				if ("meta".equals(type)) {
					// full box: version and flags before the boxes
					skip(din, 4);
					body -= 4;
				}
				read(din, body, modus, child);
			} else if ("mdat".equals(type) || body > MAX_PAYLOAD) {
				skip(din, body);
			} else {
				child.payload = new byte[(int) body];
				din.readFully(child.payload);
				if ("stsd".equals(type) && "alac".equals(child.sampleEntryType())) node.context.lossless = true;
			}
			left -= size;
			if (modus != 0 && parent == null && "moov".equals(type)) break;
		}
		if (left > 0 && left < 8) skip(din, left); // padding after the last box
		return node;
	}

	private static boolean isContainer(String type, AACTreeNode parent) {
		// each item of the iTunes metadata list holds data boxes
		if ("ilst".equals(parent.type)) return true;
		for (String c : CONTAINERS)
			if (c.equals(type)) return true;
		return false;
	}

	private static void skip(DataInputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) return; // end of file
				s = 1;
			}
			n -= s;
		}
	}

	/** the first node of the given type, depth first */
	AACTreeNode find(String t) {
		for (AACTreeNode c : children) {
			if (c.type.equals(t)) return c;
			AACTreeNode f = c.find(t);
			if (f != null) return f;
		}
		return null;
	}

	/** the type of the first sample entry of an stsd node */
	private String sampleEntryType() {
		if (payload == null || payload.length < 16) return null;
		return new String(payload, 12, 4, StandardCharsets.ISO_8859_1);
	}

	/** the trak node whose sample description is audio (mp4a or alac) */
	private AACTreeNode audioTrack() {
		AACTreeNode moov = find("moov");
		if (moov == null) return null;
		for (AACTreeNode trak : moov.children) {
			if (!"trak".equals(trak.type)) continue;
			AACTreeNode stsd = trak.find("stsd");
			if (stsd == null) continue;
			String e = stsd.sampleEntryType();
			if ("mp4a".equals(e) || "alac".equals(e)) return trak;
		}
		return null;
	}

	private AACTreeNode audioNode(String t) {
		AACTreeNode trak = audioTrack();
		return trak == null ? null : trak.find(t);
	}

	/** the value of an iTunes metadata item: the payload of its data box without type and locale */
	private byte[] itemValue(String key) {
		AACTreeNode ilst = find("ilst");
		if (ilst == null) return null;
		for (AACTreeNode item : ilst.children) {
			if (!item.type.equals(key)) continue;
			for (AACTreeNode d : item.children) {
				if ("data".equals(d.type) && d.payload != null && d.payload.length >= 8) {
					byte[] v = new byte[d.payload.length - 8];
					System.arraycopy(d.payload, 8, v, 0, v.length);
					return v;
				}
			}
		}
		return null;
	}

	private String itemText(String key) {
		byte[] v = itemValue(key);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	private int itemInt(String key) {
		byte[] v = itemValue(key);
		return v == null ? 0 : (int) toLong(v, 0, v.length);
	}

	private static long toLong(byte[] b, int off, int len) {
		long r = 0;
		for (int i = 0; i < len && off + i < b.length; i++)
			r = (r << 8) | (b[off + i] & 0xff);
		return r;
	}

	public String getAlbum() {
		return itemText("\u00a9alb");
	}

	public String getArtist() {
		return itemText("\u00a9ART");
	}

	public String getTitle() {
		return itemText("\u00a9nam");
	}

	public String getYear() {
		return itemText("\u00a9day");
	}

	public String getGenre() {
		String g = itemText("\u00a9gen");
		if (g != null) return g;
		// gnre: the ID3v1 genre number plus one
		byte[] v = itemValue("gnre");
		if (v == null || v.length < 2) return null;
		int id = (int) toLong(v, 0, 2) - 1;
		return GenreTypes.getInstanceOf().getValueForId(id);
	}

	/** the track number, null if there is none */
	public String getTrack() {
		byte[] v = itemValue("trkn");
		if (v == null || v.length < 4) return null;
		return String.valueOf(toLong(v, 2, 2));
	}

	/** the disc as "number/count", null if there is none */
	public String getDisc() {
		byte[] v = itemValue("disk");
		if (v == null || v.length < 4) return null;
		long disc = toLong(v, 2, 2);
		long count = v.length >= 6 ? toLong(v, 4, 2) : 0;
		return count > 0 ? disc + "/" + count : String.valueOf(disc);
	}

	public boolean isPartOfCompilation() {
		byte[] v = itemValue("cpil");
		return v != null && v.length > 0 && v[0] != 0;
	}

	/** the iTunes store account of a purchased file */
	public String get_apID() {
		return itemText("apID");
	}

	public int get_sfID() {
		return itemInt("sfID");
	}

	public int get_cnID() {
		return itemInt("cnID");
	}

	public int get_akID() {
		return itemInt("akID");
	}

	public int getChannelCount() {
		AACTreeNode stsd = audioNode("stsd");
		// version/flags, entry count, entry size and type, 6 reserved, data reference index, 8 reserved
		if (stsd == null || stsd.payload.length < 34) return 0;
		// MPEG-4 files carry a fixed 2 there: the decoder specific info names the channels
		int p = decoderConfig();
		byte[] b = stsd.payload;
		if (p > 0 && p + 14 < b.length && b[p + 13] == 5) {
			int q = p + 14;
			while (q < b.length && (b[q++] & 0x80) != 0) {
			} // descriptor length
			if (q + 5 <= b.length) {
				// audio object type (5 bits), frequency index (4 bits; 15: a 24 bit frequency follows), channels (4 bits)
				long bits = toLong(b, q, 5);
				int frequencyIndex = (int) (bits >>> 31) & 0xf;
				int channels = (int) (bits >>> (frequencyIndex == 15 ? 3 : 27)) & 0xf;
				if (channels > 0 && channels < 7) return channels;
				if (channels == 7) return 8;
			}
		}
		return (int) toLong(b, 32, 2);
	}

	/** the length in seconds, from the movie header */
	public double getDuration() {
		AACTreeNode mvhd = find("mvhd");
		if (mvhd == null || mvhd.payload == null || mvhd.payload.length < 20) return 0;
		byte[] b = mvhd.payload;
		long scale, duration;
		if (b[0] == 1) {
			if (b.length < 32) return 0;
			scale = toLong(b, 20, 4);
			duration = toLong(b, 24, 8);
		} else {
			scale = toLong(b, 12, 4);
			duration = toLong(b, 16, 4);
		}
		if (scale == 0) return 0;
		return (double) duration / scale;
	}

	/**
	 * The average bitrate in bits per second: from the decoder configuration (esds) when it
	 * names one, else from the sample sizes over the length.
	 */
	public int getAverageBitRate() {
		int avg = esdsAverageBitRate();
		if (avg > 0) return avg;
		AACTreeNode stsz = audioNode("stsz");
		double seconds = getDuration();
		if (stsz == null || stsz.payload.length < 12 || seconds <= 0) return 0;
		byte[] b = stsz.payload;
		long sampleSize = toLong(b, 4, 4);
		long count = toLong(b, 8, 4);
		long total = 0;
		if (sampleSize != 0) {
			total = sampleSize * count;
		} else {
			for (int i = 0; i < count && 12 + i * 4 + 4 <= b.length; i++)
				total += toLong(b, 12 + i * 4, 4);
		}
		return (int) Math.round(total * 8 / seconds);
	}

	private int esdsAverageBitRate() {
		int p = decoderConfig();
		if (p <= 0) return 0;
		// object type, stream type, buffer size, max bitrate
		return (int) toLong(audioNode("stsd").payload, p + 9, 4);
	}

	/** the offset in the audio stsd payload of the decoder config descriptor body (0 if none) */
	private int decoderConfig() {
		AACTreeNode stsd = audioNode("stsd");
		if (stsd == null || !"mp4a".equals(stsd.sampleEntryType())) return 0;
		byte[] b = stsd.payload;
		int entryEnd = Math.min(8 + (int) toLong(b, 8, 4), b.length);
		// the boxes inside the mp4a entry follow its 8 byte header and 28 bytes of fields
		int p = 8 + 36;
		while (p + 8 <= entryEnd) {
			int size = (int) toLong(b, p, 4);
			String t = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
			if (size < 8) return 0;
			if ("esds".equals(t)) return decoderConfig(b, p + 12, Math.min(p + size, entryEnd));
			p += size;
		}
		return 0;
	}

	/** reads the ES descriptor at p for the body of its decoder config descriptor */
	private static int decoderConfig(byte[] b, int p, int end) {
		if (p >= end || b[p++] != 3) return 0;
		while (p < end && (b[p++] & 0x80) != 0) {
		} // descriptor length
		p += 2; // ES_ID
		if (p >= end) return 0;
		int flags = b[p++] & 0xff;
		if ((flags & 0x80) != 0) p += 2;
		if ((flags & 0x40) != 0 && p < end) p += 1 + (b[p] & 0xff);
		if ((flags & 0x20) != 0) p += 2;
		if (p >= end || b[p++] != 4) return 0;
		while (p < end && (b[p++] & 0x80) != 0) {
		}
		if (p + 13 > end) return 0;
		return p;
	}
}
