package media.player.impl;

/** The scene decoder configuration (BIFSConfig): node id and route id sizes, command stream flag. */
public class BoxContext extends BaseDescriptor {
	/** bits of a node id */
	public int size;
	private int routeIdBits;
	private boolean commandStream;

	public BoxContext(BitReader bits) throws DescriptorParseException {
		super(bits);
	}

	public BoxContext(int nodeIdBits, int routeIdBits, boolean commandStream) {
		super(0x05);
		this.size = nodeIdBits;
		this.routeIdBits = routeIdBits;
		this.commandStream = commandStream;
		BitReader out = new BitReader(2);
		writeConfig(out);
		payload = new byte[2];
		System.arraycopy(out.getBuffer(), 0, payload, 0, 2);
	}

	@Override
	public void parseFields() throws DescriptorParseException {
		super.parseFields();
		BitReader in = new BitReader(payload);
		size = in.readBits(5);
		routeIdBits = in.readBits(5);
		commandStream = in.readBit();
	}

	private void writeConfig(BitReader out) {
		out.writeBits(size, 5);
		out.writeBits(routeIdBits, 5);
		out.writeBit(commandStream);
		out.flush();
	}

	public int getRouteIdBits() {
		return routeIdBits;
	}

	public boolean isCommandStream() {
		return commandStream;
	}
}
