package media.player.impl;

public interface Renderer {

	void renderNode(MediaHandler arg0, int arg1, int arg2, Attributes arg3, ScaledValue arg4, boolean arg5, BoxNode arg6, Attributes arg7);

	void dispatch(BaseElement arg0, int arg1, int arg2, Attributes arg3, ScaledValue arg4, boolean arg5, BoxNode arg6, Attributes arg7);

	void render(MediaInfoContainer arg0, int arg1, int arg2, Attributes arg3, ScaledValue arg4, boolean arg5, BoxNode arg6, Attributes arg7);

	Object dispatchEvent(SampleTableBox2 arg0, int arg1, int arg2, Attributes arg3, ScaledValue arg4, boolean arg5, BoxNode arg6, Attributes arg7);
}
