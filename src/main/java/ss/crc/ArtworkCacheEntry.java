/*
 * Holds one artwork image's metadata: CRC, modification time, byte size, width, height and a kind
 * character. writeSelf and readSelf move it as a fixed 26-byte record in the order crc, modified,
 * size, width, height, kind. Ordering and equality both go by CRC alone.
 */
package ss.crc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.httpclient.util.DateUtil;

public class ArtworkCacheEntry implements Comparable {
	private long crc;
	private long modified;
	private int size;

	private short width;
	private short height;
	private char kind;
	
	public long filePos = -1;
	
	/**
	 * Each instance takes the next value of a static counter, starting at 1.
	 */
	public int uid = ++suid;
	static int suid = 0;
	
	public void writeSelf(DataOutputStream os) throws IOException {
		os.writeLong(crc);
		os.writeLong(modified);
		os.writeInt(size);
		os.writeShort(width);
		os.writeShort(height);
		os.writeChar(kind);
	}
	
	/**
	 * Must read the fields in the same order and widths that writeSelf writes them.
	 */
	public void readSelf(DataInputStream is) throws IOException {
		crc = is.readLong();
		modified = is.readLong();
		size = is.readInt();
		width = is.readShort();
		height = is.readShort();
		kind = is.readChar();
	}
	
	/**
	 * 'j' maps to jpg, 'p' to png, and any other kind to "???".
	 */
	public String getImageType() {
		switch(getKind()) {
			case 'j':
				return "jpg";
			case 'p':
				return "png";
		}
		return "???"; // unknown
	}
	
	public ArtworkCacheEntry() {}
	public ArtworkCacheEntry(long crc,int w,int h,boolean jpeg) {
		setCrc(crc);
		setWidth((short) w);
		setHeight((short) h);
		setJPEG(jpeg);
	}
	
	/**
	 * Orders by descending CRC, since the difference is the other CRC minus this one. An entry
	 * with CRC 5 compared to one with CRC 3 gives -1, so it sorts first.
	 */
	public int compareTo(Object arg0) {
		ArtworkCacheEntry e = (ArtworkCacheEntry) arg0;		
		long diff = (e.getCrc()-getCrc());		
		if(diff==0) return 0;
		if(diff < 0) 
			return -1;
		else 
			return 1;											
	}
	
	/**
	 * Equal exactly when the CRCs match, whatever the size, dimensions or kind.
	 */
	@Override
	public boolean equals(Object arg0) {
		if(compareTo(arg0)==0) return true;
		return false;
	}
	
	public String toString() {
		return "ArtCache: [" + width + "x" + height + ", " + Long.toHexString(crc).toUpperCase() + ", len=" + getSize() + ", mod=" + DateUtil.formatDate(new Date(modified)) + "]";
	}
	
	public long getModified() {
		return modified;
	}
	
	public void setCrc(long crc) {
		this.crc = crc;
	}
	public long getCrc() {
		return crc;
	}
	
	public Long crcKey() {
		return new Long(crc);
	}
	
	/**
	 * The cast keeps only 16 bits, so 40000 is stored as -25536.
	 */
	public void setWidth(int width) {
		this.width = (short) width;
	}
	public short getWidth() {
		return width;
	}
	public void setHeight(int height) {
		this.height = (short) height;
	}
	public short getHeight() {
		return height;
	}
	public void setModified(long modified) {
		this.modified = modified;
	}

	/**
	 * The product is computed in int from the two shorts and then widened to long.
	 */
	public long area() {
		return width*height;
	}
	
	public void setJPEG(boolean isJPEG) {		
		setKind(isJPEG ? 'j' : 'p');		
	}
	
	public void setPNG(boolean png) {
		setKind('p');						
	}
	
	public boolean isJPEG() {
		if(getKind()=='j')
			return true;
		else
			return false;
	}
	public boolean isPNG() {
		if(getKind()=='p')
			return true;
		else
			return false;
	}
	/**
	 * The cast to int keeps only the low 32 bits of lengths beyond the int range.
	 */
	public void setSize(long length) {
		this.size = (int) length;
	}
	
	public int getSize() {
		return size;
	}
	
	public void setKind(char kind) {
		this.kind = kind;
	}
	
	public char getKind() {
		return kind;
	}
	
}
