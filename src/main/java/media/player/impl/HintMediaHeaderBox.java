/*
 * Reads a full box of type hmhd that carries five fixed hint statistics after the FullBox header,
 * and renders them in toString.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/**
 * HintMedaiHeaderBox
 * 
 */
public class HintMediaHeaderBox extends FullBox {
	private short maxPduSize = 0;
	private short avgPduSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private int slidingAvgBitrate = 0;

	public HintMediaHeaderBox() throws BoxException {
		this.maxPduSize = 0;
		this.avgPduSize = 0;
		this.maxBitrate = 0;
		this.avgBitrate = 0;
		this.slidingAvgBitrate = 0;

		super.init(null, "hmhd", null);
	}

	@Override
	public long getDataSize() {
		return super.getDataSize() + 16;
	}

	@Override
	public long parse(DataInput dataInput, long offset, long length)
			throws IOException, BoxException {
		// The FullBox parse reports how many bytes it used, and at least 16 must remain for the
		// two shorts and three ints read next.
		long size = super.parse(dataInput, offset, length);

		if (length - size < 16) {
			throw new IOException();
		}

		this.maxPduSize = dataInput.readShort();
		this.avgPduSize = dataInput.readShort();
		this.maxBitrate = dataInput.readInt();
		this.avgBitrate = dataInput.readInt();
		this.slidingAvgBitrate = dataInput.readInt();

		// Returns the FullBox count plus the 16 bytes read here, which can be less than length.
		return size + 16;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("HintMedaiHeader");
		buf.append(super.toString());
		buf.append(" maxPDUsize: ").append(this.maxPduSize);
		buf.append(" avgPDUsize: ").append(this.avgPduSize);
		buf.append(" maxbitrate: ").append(this.maxBitrate);
		buf.append(" avgbitrate: ").append(this.avgBitrate);
		buf.append(" slidingavgbitrate: ").append(this.slidingAvgBitrate);
		buf.append(" ").append(super.toString());

		return buf.toString();
	}
}
