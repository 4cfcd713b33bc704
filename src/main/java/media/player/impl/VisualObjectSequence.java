/*
 * Reads and writes a visual object header (optional version id, object type, optional video signal
 * description, user data), followed by a video object layer for object type 1. parseBody reads
 * these fields in order and builds the layer from the reader's current position. write emits the
 * same fields in the same order, and getSize counts them in bytes, so all three must change
 * together.
 */
package media.player.impl;

public class VisualObjectSequence {
	private boolean hasVerId = false;
	private int verId = 0;
	private int priority = 0;

	private int visualObjectType = 0;
	private boolean hasVideoSignal = false;
	private int videoFormat;
	private boolean videoRange;
	private boolean hasColourDescription;
	private int colourPrimaries;
	private int transferCharacteristics;
	private int matrixCoefficients;
	private Mpeg4UserData userData = null;
	private BitSourceBase videoObjectLayer = null;

	/**
	 * Wraps an existing layer with the default header: no version id, no video signal, object type
	 * 1.
	 */
	public VisualObjectSequence(BitSourceBase videoObjectLayer) {
		this.hasVerId = false;
		this.hasVideoSignal = false;
		this.visualObjectType = 1;
		this.videoObjectLayer = videoObjectLayer;
	}

	public VisualObjectSequence(BitReader reader) {
		parse(reader);
	}

	public VisualObjectSequence(BitReader reader, boolean hasStartCode) {
		parseBody(reader, hasStartCode);
	}

	public void parse(BitReader reader) {
		parseBody(reader, false);
	}

	private void parseBody(BitReader reader, boolean hasStartCode) {
		// When hasStartCode is true, no header bits are read: the defaults are set and the layer
		// is parsed from the reader's current position.
		if (!hasStartCode) {
			reader.readBits(32);
			this.hasVerId = reader.readFlag();
			if (this.hasVerId) {
				this.verId = reader.readBits(4);
				this.priority = reader.readBits(3);
			}
			this.visualObjectType = reader.readBits(4);
			if ((this.visualObjectType == 1) || (this.visualObjectType == 2)) {
				parseVideoSignal(reader);
			}
			alignToStartCode(reader);
			// 434 is the user data start code
			while (reader.readBits(32) == 434) {
				reader.skipBits(-32);
				this.userData = new Mpeg4UserData(reader);
			}
			reader.skipBits(-32);
		} else {
			this.hasVerId = false;
			this.visualObjectType = 1;
			this.hasVideoSignal = false;
		}
		// Other object types leave videoObjectLayer unchanged, and write and getSize use it only
		// for type 1.
		switch (this.visualObjectType) {
		case 1:
			this.videoObjectLayer = new BitSourceBase(reader);
			break;
		}
	}

	private void parseVideoSignal(BitReader reader) {
		this.hasVideoSignal = reader.readFlag();
		if (this.hasVideoSignal) {
			this.videoFormat = reader.readBits(3);
			this.videoRange = reader.readFlag();
			this.hasColourDescription = reader.readFlag();
			if (this.hasColourDescription) {
				this.colourPrimaries = reader.readBits(8);
				this.transferCharacteristics = reader.readBits(8);
				this.matrixCoefficients = reader.readBits(8);
			}
		}
	}

	public void write(BitReader writer) {
		writer.writeStartCode(437);
		writer.writeFlag(this.hasVerId);
		if (this.hasVerId) {
			writer.writeBits(this.verId, 4);
			writer.writeBits(this.priority, 3);
		}
		writer.writeBits(this.visualObjectType, 4);
		if ((this.visualObjectType == 1) || (this.visualObjectType == 2)) {
			writeVideoSignal(writer);
		}
		writer.writeStuffingBits();
		if (this.userData != null)
			this.userData.write(writer);
		switch (this.visualObjectType) {
		case 1:
			this.videoObjectLayer.write(writer);
		}
	}

	private void writeVideoSignal(BitReader writer) {
		writer.writeFlag(this.hasVideoSignal);
		if (this.hasVideoSignal) {
			writer.writeBits(this.videoFormat, 3);
			writer.writeFlag(this.videoRange);
			writer.writeFlag(this.hasColourDescription);
			if (this.hasColourDescription) {
				writer.writeBits(this.colourPrimaries, 8);
				writer.writeBits(this.transferCharacteristics, 8);
				writer.writeBits(this.matrixCoefficients, 8);
			}
		}
	}

	public BitSourceBase getVideoObjectLayer() {
		return this.videoObjectLayer;
	}

	public int getObjectType() {
		return this.visualObjectType;
	}

	public int getSize() {
		int len = 0;

		// The 33 bits are the 32-bit start code plus the version-id flag, followed by 7 bits for
		// id and priority and 4 for the type. For type 1 with no version id and no video signal:
		// 33 + 4 + 1 = 38 bits, and (38 + 7) / 8 rounds that up to 5 bytes.
		len += 33;
		len += (this.hasVerId ? 7 : 0);
		len += 4;
		if ((this.visualObjectType == 1) || (this.visualObjectType == 2)) {
			len += videoSignalLength();
		}
		len = (len + 7) / 8;
		if (this.userData != null) {
			len += this.userData.getSize();
		}
		switch (this.visualObjectType) {
		case 1:
			len += this.videoObjectLayer.getSize();
		}
		return len;
	}

	private int videoSignalLength() {
		int len = 0;

		len += 1;

		// One flag bit, then 3 format bits and two flag bits, plus 24 bits for the three 8-bit
		// colour fields.
		len += (this.hasVideoSignal ? 5 + ((this.hasColourDescription) ? 24
				: 0) : 0);
		return len;
	}

	private void alignToStartCode(BitReader reader) {
		reader.alignToByte();
		// Each failed check reads 24 bits and rewinds 16, moving forward one byte. A 24-bit value
		// of 1 ends the scan, and the final 24-bit rewind leaves the reader at that value.
		while ((reader.bitsLeft() >= 32) && (reader.readBits(24) != 1))
			reader.skipBits(-16);
		reader.skipBits(-24);
	}
}
