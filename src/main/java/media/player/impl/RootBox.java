package media.player.impl;

/** The top of a media file's box tree: the file itself as a container. */
public class RootBox extends Container {

	public RootBox() throws BoxException {
		super.init(null, "root", null);
	}
}
