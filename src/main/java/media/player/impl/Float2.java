package media.player.impl;

/** A pair of floats (SFVec2f). */
public class Float2 {
	public final float x, y;

	public Float2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
