package media.player.impl;

public interface InfoListener {

	void dispose();

	void update(boolean arg0);

	void setFlag(boolean arg0);
}
