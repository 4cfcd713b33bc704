package ss.artwork;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ss.util.NuUtils;

/**
 * Reads an image out of an iTunes artwork cache file (.itc): a header block
 * ("itch") followed by item blocks ("item"), each holding the library and track
 * persistent ids, the image format, its width and height, and the image data.
 */
public class ArtworkITC {

	private File file;
	private String libraryPID;
	private String trackPID;
	private byte[] imageBytes;
	private int width;
	private int height;

	/**
	 * Points at the cache file of a track: artworkDir/Cache/LIB/d1/d2/d3/LIB-TRACK.itc,
	 * where d1..d3 are the last three hex digits of the track id, from the end, as
	 * two-digit decimal numbers.
	 */
	public void setFile(String artworkDir, String libraryPID, String trackPID) {
		this.libraryPID = libraryPID;
		this.trackPID = trackPID;
		File dir = new File(new File(artworkDir, "Cache"), libraryPID);
		for (int x = 1; x <= 3; x++) {
			int d = Character.digit(trackPID.charAt(trackPID.length() - x), 16);
			dir = new File(dir, (d < 10 ? "0" : "") + d);
		}
		file = new File(dir, libraryPID + "-" + trackPID + ".itc");
	}

	public void parse() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			int headerLen = in.readInt();
			if (!"itch".equals(readTag(in)))
				throw new IOException("Not an itc file: " + file);
			in.skipBytes(headerLen - 8);
			int itemLen = in.readInt();
			if (!"item".equals(readTag(in)))
				throw new IOException("No image in " + file);
			int dataOffset = in.readInt();
			byte[] head = new byte[dataOffset - 12];
			in.readFully(head);
			// offsets below are from the start of the item
			String lib = hex(head, 28 - 12);
			String trk = hex(head, 36 - 12);
			if (libraryPID != null && !lib.equalsIgnoreCase(libraryPID) || trackPID != null && !trk.equalsIgnoreCase(trackPID))
				throw new IOException("itc file is for another track: " + lib + "-" + trk);
			width = readInt(head, 56 - 12);
			height = readInt(head, 60 - 12);
			imageBytes = new byte[itemLen - dataOffset];
			in.readFully(imageBytes);
		} finally {
			in.close();
		}
	}

	private static String readTag(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static String hex(byte[] b, int off) {
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < 8; x++)
			s.append(NuUtils.toHex(b[off + x]));
		return s.toString();
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
