package media.player.impl;

public class ElementNode {

	public void propagate(Renderer arg0, int arg1, int arg2, int arg3, Attributes arg4, ScaledValue arg5, boolean arg6, Output arg7, long arg8, BoxNode arg9, Attributes arg10) {
	}

	public NodeVisitor getVisitor() {
		return null;
	}

	public void applyValue(Sample arg0) {
	}

	public ElementNode(MediaHandler arg0, int arg1, int arg2, int arg3, Object arg4) {
	}

	public ElementNode(ItemList arg0, Object arg1) {
	}

	public ElementNode(Object arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
