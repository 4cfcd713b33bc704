package media.player.impl;

public class Child extends BaseNode {

	public BaseElement getChild() {
		return null;
	}

	public void render(Renderer arg0, int arg1, int arg2, int arg3, Attributes arg4, ScaledValue arg5, boolean arg6, Output arg7, long arg8, BoxNode arg9, Attributes arg10) {
	}

	public Child(Object arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
