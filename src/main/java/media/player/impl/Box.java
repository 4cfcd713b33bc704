package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * Common superclass for box implementations, holding the parent box, the
 * type and the uuid.
 * 
 */
public abstract class Box implements IsoBox {
	private IsoBox parent = null;

	private String type = null;

	private byte[] uuid = null;

	/**
	 * An empty type returns "" without calling the decoder.
	 */
	public static String decodeType(byte[] type) {
		if (type.length == 0)
			return "";
		return Utf8Codec.decodeUtf8(type, 0, type.length - 1);
	}

	/**
	 * Gets type for this box
	 * 
	 * @return type string
	 */
	public String getType() {
		return type;
	}

	public byte[] getUuid() {
		return uuid;
	}

	/**
	 * Gets the parent box.
	 * 
	 * @return containing box
	 */
	public IsoBox getParent() {
		return parent;
	}

	public void init(IsoBox parent, String type, byte[] uuid)
			throws BoxException {
		// A uuid must be null or exactly 16 bytes; otherwise this throws before any field is set,
		// so a rejected init leaves the box unchanged.
		if (uuid != null && uuid.length != 16)
			throw new BoxException();
		this.parent = parent;
		this.type = type;
		this.uuid = uuid;
	}

	/**
	 * Default method for computing the box data size. Subclasses should
	 * override as needed.
	 * 
	 * @return data size in bytes
	 */
	public long getDataSize() {
		return 0;
	}

	/**
	 * Gets size of parsed box.
	 * 
	 * @return size in bytes
	 */
	public long getSize() {
		// init must have run first, since the type is read here. Example: 100 data bytes in a
		// "moov" box give 100 + 4 + 4 = 108; the same data in a "uuid" box gives 124.
		long size = getDataSize();
		// Size field for normal boxes
		size += 4;
		// UUID field for untyped boxes
		if (type.equals("uuid"))
			size += 16;
		// Type field always required
		size += 4;
		// If more than 32-bit worth of data required (incl.
		// size and type fields), add a long for extended length.
		if (size > 0xFFFFFFFFL)
			size += 8;
		return size;
	}

	/**
	 * Parses the box content.
	 */
	public abstract long parse(DataInput in, long offset, long size)
			throws IOException, BoxException;
}
