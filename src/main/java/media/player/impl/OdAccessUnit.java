package media.player.impl;

import java.util.Vector;

/** One access unit of an object descriptor stream: its commands and their time. */
public class OdAccessUnit {
	private final Vector commands = new Vector();
	private long time = 0;
	private boolean sync = false;

	public OdAccessUnit() {
	}

	public OdAccessUnit(long time, BoxReader command, boolean sync) {
		this.time = time;
		this.sync = sync;
		commands.addElement(command);
	}

	public OdAccessUnit(long time, BoxReader command) {
		this(time, command, false);
	}

	/** Reads the commands of an access unit. */
	public OdAccessUnit(byte[] data, int length) throws DescriptorParseException {
		byte[] au = new byte[length];
		System.arraycopy(data, 0, au, 0, length);
		add(new BitReader(au), 0);
	}

	public int size() {
		return commands.size();
	}

	public BoxReader get(int index) {
		return (BoxReader) commands.elementAt(index);
	}

	/** Adds a command of the same time; false when the time differs. */
	public boolean add(long time, BoxReader command) {
		if (!commands.isEmpty() && time != this.time)
			return false;
		this.time = time;
		commands.addElement(command);
		return true;
	}

	/** Reads the commands the bits hold, up to their end. */
	public void add(BitReader bits, int channel) throws DescriptorParseException {
		while (bits.bitsLeft() >= 16) {
			int tag = bits.readBits(8);
			if (tag == 0)
				break;
			commands.addElement(readCommand(bits, tag));
		}
	}

	private static BoxReader readCommand(BitReader bits, int tag) throws DescriptorParseException {
		switch (tag) {
		case 0x01:
			return new ArrayBox(bits);
		case 0x02:
			return new RemoveStreamsBox(bits);
		case 0x03:
			return new EntryTable(bits);
		case 0x04:
			return new EsDescriptorRemove(bits);
		case 0x05:
			return new BoxTable(bits);
		default:
			return new EndBox(bits, tag);
		}
	}

	public byte[] toBytes() {
		int size = 0;
		for (int i = 0; i < commands.size(); i++)
			size += get(i).getSerializedSize();
		BitReader out = new BitReader(size);
		for (int i = 0; i < commands.size(); i++)
			get(i).writeTo(out);
		byte[] result = new byte[size];
		System.arraycopy(out.getBuffer(), 0, result, 0, size);
		return result;
	}

	public long getTime() {
		return time;
	}

	public boolean isSync() {
		return sync;
	}
}
