package media.player.impl;

public abstract class Sample {

	public abstract void write(BitReader writer, MediaRequest streamsegment, int i);
}
