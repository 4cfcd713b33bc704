package media.player.impl;

/** The controller's record of a media handler element: whether it changed and must be shown again. */
public class MediaInfoHolder implements InfoListener {
	private MediaHandler handler;
	private boolean changed = false;
	private boolean flag = false;
	private int updates = 0;

	public MediaInfoHolder(MediaHandler handler) {
		this.handler = handler;
	}

	public MediaHandler getHandler() {
		return handler;
	}

	public void update(boolean priority) {
		updates++;
		if (priority)
			changed = true;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isChanged() {
		return changed;
	}

	public void notifyChanged() {
		changed = false;
	}

	public void release() {
		updates = 0;
		changed = false;
	}

	public void dispose() {
		if (handler != null && handler.getAttachment() == this)
			handler.setAttachment(null);
		handler = null;
	}
}
