package media.player.impl;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the scene stream: its node type, its field values and the nodes
 * that route into it.
 */
public class MediaRequest extends Element {
	private final int type;
	protected Sample[] values;
	private final int kind;
	private int id = -1;
	private boolean cancelled = false;
	private final Vector parents = new Vector();

	public MediaRequest() {
		this(0, new Sample[0]);
	}

	public MediaRequest(int type, Sample[] values) {
		this(type, values, 0);
	}

	public MediaRequest(int type, Sample[] values, int kind) {
		this.type = type;
		this.values = values;
		this.kind = kind;
		TypeInfo.register(type, values.length);
	}

	/** Registers a node whose field routes into this one. */
	public void addParent(MediaRequest parent, int field) {
		parents.addElement(new Object[] { parent, new Integer(field) });
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Whether every field has its value. */
	public boolean isReady() {
		for (int i = 0; i < values.length; i++)
			if (values[i] == null)
				return false;
		return true;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public Sample getField(int index) {
		return values[index];
	}

	/** The kind of node reference: 0 plain, 1 child, 3 element, 27 list, 30 reused. */
	public int getKind() {
		return kind;
	}

	public int getFlags() {
		return parents.size();
	}

	public int getLength() {
		return values.length;
	}

	/** Writes the node's id, when it has one, then its fields. */
	public void writeFields(BitReader writer, int idBits) {
		if (writer == null)
			return;
		writer.writeBool(id >= 0);
		if (id >= 0)
			writer.writeBits(id, idBits);
	}

	public void write(BitReader writer) {
		write(writer, null, 0);
	}

	public void write(BitReader writer, MediaRequest parent, int field) {
		writer.writeBits(type, 10);
		writer.writeBits(values.length, 8);
		for (int i = 0; i < values.length; i++) {
			writer.writeBool(values[i] != null);
			if (values[i] != null)
				values[i].write(writer, this, i);
		}
	}

	/** Reads a node written by write. */
	public static MediaRequest parse(BitReader reader, BoxContext context, Hashtable registry,
			MediaRequest parent, int idBits) throws SceneParseException {
		int type = reader.readBits(10);
		int count = reader.readBits(8);
		Sample[] values = new Sample[count];
		for (int i = 0; i < count; i++)
			if (reader.readBool())
				values[i] = new IntSample(reader.readBits(32));
		MediaRequest node = new MediaRequest(type, values);
		if (parent != null)
			node.addParent(parent, idBits);
		return node;
	}
}
