package media.player.impl;

public class Float2Sample extends Sample {

	public Float2Sample(float arg0, float arg1) {
	}
}
