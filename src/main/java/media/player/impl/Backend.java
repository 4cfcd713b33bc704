package media.player.impl;

public interface Backend {

	Object render(int arg0, int arg1, int arg2, int arg3, int arg4, Object arg5, Object arg6, int[] arg7);
}
