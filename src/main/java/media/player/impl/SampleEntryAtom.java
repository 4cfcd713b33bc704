/*
 * Reads and writes a flags field of context.size bits, followed by a MediaRequest child. Both
 * methods handle the fields in the same order. write needs child to be set, which read does.
 */
package media.player.impl;

import java.util.Hashtable;

public class SampleEntryAtom extends ContainerAtom {

	private int flags = 0;
	private MediaRequest child = null;

	
	public SampleEntryAtom() {
		super(2, 0);
	}
	
	
	@Override
	public void write(BitReader bits, BoxContext context, Hashtable registry) {
		
		bits.writeBits(flags, context.size);
		child.writeFields(null, 30);
		child.write(bits);
	}
	
	
	public MediaRequest getChild() {
		return child;
	}
	
	public int getFlags() {
		return flags;
	}

	
	@Override
	public void read(BitReader bits, BoxContext context, Hashtable registry)
	throws SceneParseException {
		
		 flags = bits.readBits(context.size);
		 child = MediaRequest.parse(bits, context, registry, null, 30);
	}
}
