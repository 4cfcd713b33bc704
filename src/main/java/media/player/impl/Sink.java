package media.player.impl;

public class Sink {

	public void reset() {
	}

	public long getMediaTime() {
		return 0;
	}

	public long getTime() {
		return 0;
	}

	public void init() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void seek(long arg0) {
	}

	public void setSpeed(double arg0) {
	}

	public void step() {
	}

	public void stop() {
	}

	public void attach(Timeline arg0) {
	}

	public void addSlot(TimelineSlot arg0) {
	}

	public double getRate() {
		return 0;
	}

	public long convertTime(long arg0, boolean arg1) {
		return 0;
	}
}
