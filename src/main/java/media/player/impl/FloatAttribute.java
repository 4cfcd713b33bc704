package media.player.impl;

public class FloatAttribute {

	public float getValue() {
		return 0;
	}

	public boolean matchesAttr(Attribute arg0) {
		return false;
	}

	public boolean matchesSample(Sample arg0) {
		return false;
	}
}
