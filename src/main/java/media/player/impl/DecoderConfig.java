package media.player.impl;

public class DecoderConfig {

	public Object canPause() {
		return null;
	}

	public Object canSeek() {
		return null;
	}

	public void close() {
	}

	public Object getDuration() {
		return null;
	}

	public Object hasDuration() {
		return null;
	}

	public byte[] readHeader() {
		return null;
	}

	public void setStartTime(long arg0) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void seek(long arg0) {
	}

	public static boolean setRTSPMode(int arg0) {
		return false;
	}

	public int getLatency() {
		return 0;
	}

	public void setActive(boolean arg0) {
	}

	public void start() {
	}

	public void stop() {
	}

	public int getStreamType() {
		return 0;
	}

	public int getObjectTypeIndication() {
		return 0;
	}

	public Object getDecoderSpecificInfo() {
		return null;
	}

	public boolean matchesDescriptor(EsDescriptor arg0) {
	}

	public RingBufferStream createBuffer(EsDescriptor arg0, int arg1, Timeline arg2) {
		return null;
	}
}
