package media.player.impl;

public interface DoubleProvider {

	double getValue();
}
