package media.player.impl;

/** A source of video frame status values that a stats worker mirrors. */
public interface StatusProvider {

	void init();

	void setSource(Object source);

	int getSecondary();

	int getPrimary();

	boolean isKeyFrame();

	boolean isInterlaced();

	boolean isSupported();
}
