package media.player.impl;

public class SlotNode extends BaseNode {

	public BaseElement getElement() {
		return null;
	}

	public void propagate(Renderer arg0, int arg1, int arg2, int arg3, Attributes arg4, ScaledValue arg5, boolean arg6, Output arg7, long arg8, BoxNode arg9, Attributes arg10) {
	}

	public void applyValue(Sample arg0) {
	}

	public SlotNode(SlotList arg0) {
	}

	public SlotNode(Object arg0, int arg1, int arg2, int arg3, Object arg4) {
	}
}
