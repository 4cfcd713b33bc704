package media.player.impl;

public interface TextSource {

	String getValue();
}
