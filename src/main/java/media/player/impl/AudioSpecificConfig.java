package media.player.impl;

public class AudioSpecificConfig extends BaseDescriptor {

	public SlConfigDescriptor getExtension() {
	}

	public int getObjectType() {
		return 0;
	}

	public int getChannelConfig() {
		return 0;
	}

	public static Object indexForRate(int arg0) {
		return null;
	}
}
