package media.player.impl;

/** Converts a decoded frame into the pixels of a surface. */
public interface Backend {

	void render(int width, int height, int left, int top, byte[] data, int offset, int length, int[] pixels);
}
