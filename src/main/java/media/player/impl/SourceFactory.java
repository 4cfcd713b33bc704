package media.player.impl;

public class SourceFactory {

	public DecoderConfig open(String arg0, int arg1) {
		return null;
	}
}
