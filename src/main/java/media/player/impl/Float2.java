package media.player.impl;

public class Float2 {

	public Float2(float arg0, float arg1) {
	}
}
