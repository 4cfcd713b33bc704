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

	public FloatAttribute(MediaHandler arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public FloatAttribute(Object arg0, int arg1, int arg2, int arg3, Object arg4, Object arg5) {
	}

	public FloatAttribute(Object arg0, int arg1, int arg2, int arg3, Object arg4, float arg5) {
	}

	public FloatAttribute(SampleTableBox2 arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public FloatAttribute(TrackHandler arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public FloatAttribute(FilterGroup2 arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public FloatAttribute(TypeSelector arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public FloatAttribute(TrackContainer arg0, int arg1, int arg2, int arg3, Object arg4, float arg5) {
	}
}
