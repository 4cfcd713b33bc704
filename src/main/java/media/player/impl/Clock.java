package media.player.impl;

/** A clock mapping the timebase onto a scaled media time. */
public interface Clock {

	double getScale();

	double interpolate(double t);

	void reset(double offs);

	void advanceRamp(double t, double newScale);

	void setAnchor(double t, double u);
}
