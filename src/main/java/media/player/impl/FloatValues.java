package media.player.impl;

/** A field holding float values. */
public interface FloatValues {

	float[] getValues();
}
