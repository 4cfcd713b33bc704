package media.player.impl;

public abstract class AudioDecoderBase {

	public abstract void flip();

	public abstract void suspend();

	public abstract void resume();

	public abstract Object getOutput();

	public abstract boolean isReady();

	public abstract boolean isActive();

	public abstract boolean hasMore();

	public abstract void decodeSlot();

	public abstract void adjustUsers(boolean inc);

	public abstract void configure(Object surface, Object spec);
}
