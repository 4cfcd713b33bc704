package media.player.impl;

public interface Output {

	void nodeAdded(BaseNode arg0);

	void nodeRemoved(BaseNode arg0);

	void rootChanged(BaseNode arg0);

	void setMuted(boolean arg0);

	void setSize(int arg0, int arg1);

	void markSeek();

	void revalidate();

	void invalidate();
}
