package media.player.impl;

/** An AAC program config element (ISO 14496-3 4.4.1.1): profile, rate index and channel elements. */
public class AdtsFrameInfo {
	private int instanceTag;
	private int objectType;
	private int samplingFrequencyIndex;
	private int[] front = new int[0], side = new int[0], back = new int[0];
	private int[] lfe = new int[0], assoc = new int[0], cc = new int[0];
	private int monoMixdown = -1, stereoMixdown = -1, matrixMixdown = -1;
	private byte[] comment = new byte[0];
	private boolean read = false;

	public AdtsFrameInfo() {
	}

	public AdtsFrameInfo(BitReader br) {
		read(br);
	}

	public void read(BitReader br) {
		instanceTag = br.readBits(4);
		objectType = br.readBits(2);
		samplingFrequencyIndex = br.readBits(4);
		front = new int[br.readBits(4)];
		side = new int[br.readBits(4)];
		back = new int[br.readBits(4)];
		lfe = new int[br.readBits(2)];
		assoc = new int[br.readBits(3)];
		cc = new int[br.readBits(4)];
		monoMixdown = br.readBit() ? br.readBits(4) : -1;
		stereoMixdown = br.readBit() ? br.readBits(4) : -1;
		matrixMixdown = br.readBit() ? br.readBits(3) : -1;
		readElements(br, front, 5);
		readElements(br, side, 5);
		readElements(br, back, 5);
		readElements(br, lfe, 4);
		readElements(br, assoc, 4);
		readElements(br, cc, 5);
		br.byteAlign();
		comment = new byte[br.readBits(8)];
		for (int i = 0; i < comment.length; i++)
			comment[i] = (byte) br.readBits(8);
		read = true;
	}

	// each element: is_cpe bit (when width is 5) and a 4-bit tag
	private static void readElements(BitReader br, int[] el, int width) {
		for (int i = 0; i < el.length; i++)
			el[i] = br.readBits(width);
	}

	private static void writeElements(BitReader br, int[] el, int width) {
		for (int i = 0; i < el.length; i++)
			br.writeBits(el[i], width);
	}

	public void write(BitReader br) {
		br.writeBits(instanceTag, 4);
		br.writeBits(objectType, 2);
		br.writeBits(samplingFrequencyIndex, 4);
		br.writeBits(front.length, 4);
		br.writeBits(side.length, 4);
		br.writeBits(back.length, 4);
		br.writeBits(lfe.length, 2);
		br.writeBits(assoc.length, 3);
		br.writeBits(cc.length, 4);
		writeMixdown(br, monoMixdown, 4);
		writeMixdown(br, stereoMixdown, 4);
		writeMixdown(br, matrixMixdown, 3);
		writeElements(br, front, 5);
		writeElements(br, side, 5);
		writeElements(br, back, 5);
		writeElements(br, lfe, 4);
		writeElements(br, assoc, 4);
		writeElements(br, cc, 5);
		br.byteAlign();
		br.writeBits(comment.length, 8);
		for (int i = 0; i < comment.length; i++)
			br.writeBits(comment[i] & 0xFF, 8);
	}

	private static void writeMixdown(BitReader br, int value, int width) {
		br.writeBit(value >= 0);
		if (value >= 0)
			br.writeBits(value, width);
	}

	/** Size in bits (before the byte alignment). */
	public int getSize() {
		int bits = 4 + 2 + 4 + 4 + 4 + 4 + 2 + 3 + 4 + 3;
		bits += monoMixdown >= 0 ? 4 : 0;
		bits += stereoMixdown >= 0 ? 4 : 0;
		bits += matrixMixdown >= 0 ? 3 : 0;
		bits += 5 * (front.length + side.length + back.length + cc.length) + 4 * (lfe.length + assoc.length);
		return bits + 8 + 8 * comment.length;
	}

	public int getProfile() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public int getSamplingFrequencyIndex() {
		return samplingFrequencyIndex;
	}

	public void setSamplingFrequencyIndex(int index) {
		samplingFrequencyIndex = index;
	}

	/** Number of output channels the element names, or -1 when none was read. */
	public int getDataLength() {
		if (!read)
			return -1;
		int n = lfe.length;
		int[][] groups = { front, side, back };
		for (int g = 0; g < groups.length; g++)
			for (int i = 0; i < groups[g].length; i++)
				n += (groups[g][i] & 0x10) != 0 ? 2 : 1;
		return n;
	}

	/** The sampling frequency index. */
	public int getPayloadLength() {
		return samplingFrequencyIndex;
	}
}
