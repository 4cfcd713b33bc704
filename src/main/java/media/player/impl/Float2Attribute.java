package media.player.impl;

public class Float2Attribute {

	public boolean matchesAttr(Attribute arg0) {
		return false;
	}

	public boolean matchesSample(Sample arg0) {
		return false;
	}

	public Float2Attribute(MediaHandler arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public Float2Attribute(SwitchGroup arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public Float2Attribute(FilterGroup2 arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public Float2Attribute(TypeSelector arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
