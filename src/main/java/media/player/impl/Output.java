package media.player.impl;

/** The output the scene elements report their changes to (PlaybackController). */
public interface Output {

	void attachListener(BaseNode node);

	void detachListener(BaseNode node);

	void attachAndRefresh(BaseNode root);

	void attachNode(BaseElement element);

	void bindNode(BaseElement element);

	void markDirty(BaseElement element);

	void markRefresh();

	void markBuffer();

	void markSeek();

	void invalidate();

	void attributeChanged(BaseElement element);

	void childrenChanged(BaseElement element);

	void setMuted(boolean muted);

	void setSize(int width, int height);
}
