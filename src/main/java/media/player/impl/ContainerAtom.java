package media.player.impl;

import java.util.Hashtable;

/** A command of the scene stream, written and read with the scene decoder configuration. */
public abstract class ContainerAtom {
	private final int code;
	private final int kind;

	public ContainerAtom(int code, int kind) {
		this.code = code;
		this.kind = kind;
	}

	public int getCode() {
		return code;
	}

	public int getKind() {
		return kind;
	}

	public abstract void write(BitReader bits, BoxContext context, Hashtable registry);

	public abstract void read(BitReader bits, BoxContext context, Hashtable registry) throws SceneParseException;
}
