package media.player.impl;

public class Link2 extends BaseNode {

	public Object getChild() {
		return null;
	}

	public void render(Renderer arg0, int arg1, int arg2, int arg3, Attributes arg4, ScaledValue arg5, boolean arg6, Output arg7, long arg8, BoxNode arg9, Attributes arg10) {
	}

	public void applyValue(Sample arg0) {
	}

	public Link2(ChildList arg0) {
	}
}
