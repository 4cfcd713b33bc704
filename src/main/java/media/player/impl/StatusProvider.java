package media.player.impl;

public interface StatusProvider {

	void init();

	void setSource(Object arg0);

	int getSecondary();

	int getPrimary();

	boolean isKeyFrame();

	boolean isInterlaced();

	boolean isSupported();
}
