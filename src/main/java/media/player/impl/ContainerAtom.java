package media.player.impl;

public abstract class ContainerAtom {

	public abstract void write(BitReader bits, BoxContext context, Hashtable registry);

	public abstract void read(BitReader bits, BoxContext context, Hashtable registry);
}
