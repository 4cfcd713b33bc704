package ss.player;

/**
 * Supplies empty bodies for the PlayerListener callbacks shown, so a subclass can override only
 * the events it needs; being abstract, it need not cover every method of the interface.
 */
public abstract class PlayerAdapter implements PlayerListener {

	@Override
	public void actualFPS(float actualfps) {
	}

	@Override
	public void changedState(int newState) {
	}

	@Override
	public void fpsChanged(float newfps) {
	}

	@Override
	public void handleAnchor(String anchor) {
	}

	@Override
	public void muteChanged(boolean mute) {
	}

	@Override
	public void playRequestWhenClosed() {
	}

	@Override
	public void playerTime(long time) {
		
	}

	@Override
	public void preferSize(int durationMillis, int timeMillis) {
	}

	@Override
	public void scalingChanged(boolean scaling) {
	}

	@Override
	public void speedChanged(double factor) {
	}

	@Override
	public void speedScalingChanged(boolean scaling) {
		
	}

	@Override
	public void urlChanged(String url) {
		
	}

	@Override
	public void usingMetrics(boolean using) {
		
	}

	@Override
	public void volumeChanged(double v) {
		
	}

}
