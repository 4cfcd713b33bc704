package media.player.impl;

public class SampleValueProperty {

	public void propagate(Renderer arg0, int arg1, int arg2, int arg3, Attributes arg4, ScaledValue arg5, boolean arg6, Output arg7, long arg8, BoxNode arg9, Attributes arg10) {
	}

	public SampleValueProperty(SampleTableContainer arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
