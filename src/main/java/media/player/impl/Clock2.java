package media.player.impl;

public interface Clock2 {

	void getTime();

	void millis();
}
