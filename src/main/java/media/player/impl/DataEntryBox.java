package media.player.impl;

public class DataEntryBox extends FullBox {
	public boolean isSelfContained() {
		if ((getFlags() & 0x1) == 1)
			return true;
		return false;
	}
}
