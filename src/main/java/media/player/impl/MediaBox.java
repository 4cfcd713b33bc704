/*
 * Collects the children of an "mdia" container: at most one MediaHeaderBox, one HandlerBox and one
 * MediaInformationBox. A duplicate raises BoxException and other types are ignored, so the getters
 * return null for any child never registered.
 */
package media.player.impl;

public class MediaBox extends Container {
	public MediaBox() throws BoxException {
		mediaHeader = null;
		handler = null;
		mediaInfo = null;
		super.init(null, "mdia", null);
	}

	public HandlerBox getHandler() {
		return handler;
	}

	public MediaHeaderBox getMediaHeader() {
		return mediaHeader;
	}

	public MediaInformationBox getMediaInfo() {
		return mediaInfo;
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		if (box instanceof MediaHeaderBox) {
			if (mediaHeader != null)
				throw new BoxException();
			mediaHeader = (MediaHeaderBox) box;
		} else if (box instanceof HandlerBox) {
			if (handler != null)
				throw new BoxException();
			handler = (HandlerBox) box;
		} else if (box instanceof MediaInformationBox) {
			if (mediaInfo != null)
				throw new BoxException();
			mediaInfo = (MediaInformationBox) box;
		}
	}

	private MediaHeaderBox mediaHeader;
	private HandlerBox handler;
	private MediaInformationBox mediaInfo;
}
