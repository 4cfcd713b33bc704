package media.player.impl;

public class AdtsFrameInfo {

	public int getProfile() {
		return 0;
	}

	public int getSamplingFrequencyIndex() {
		return 0;
	}

	public void setObjectType(int arg0) {
	}

	public void read(BitReader arg0) {
	}

	public void write(BitReader arg0) {
	}

	public Object getSize() {
		return null;
	}

	public int getDataLength() {
		return 0;
	}

	public int getPayloadLength() {
		return 0;
	}
}
