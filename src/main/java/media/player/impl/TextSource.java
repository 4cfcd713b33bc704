package media.player.impl;

/** A field holding a text. */
public interface TextSource {

	String getText();
}
