package media.player.impl;

public abstract class MediaBase extends BaseElement {
	private Object attachment = null;

	/** The controller's listener of this element, or null. */
	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}
}
