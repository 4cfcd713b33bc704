package media.player.impl;

import java.util.Hashtable;

public abstract class ContainerAtom {

	public abstract void write(BitReader bits, BoxContext context, Hashtable registry);

	public abstract void read(BitReader bits, BoxContext context, Hashtable registry);

	public ContainerAtom(int arg0, int arg1) {
	}
}
