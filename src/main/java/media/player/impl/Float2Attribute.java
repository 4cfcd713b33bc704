package media.player.impl;

public class Float2Attribute {

	public boolean matchesAttr(Attribute arg0) {
		return false;
	}

	public boolean matchesSample(Sample arg0) {
		return false;
	}
}
