/*
 * Parses a box that holds other boxes. parse calls parseBox for each child, and parseBox reads the
 * child's header before handing the rest of the child's bytes to parseChild. parseChild picks the
 * child's class from a shared static registry, creates the child, lets it parse itself and skips
 * any bytes it left unread. It then passes the child to the register hook, and parse appends it to
 * the ordered child list that getDataSize later sums.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Container extends Box {
	/**
	 * Holds the children in the order they were parsed, so index 0 is the first child read from
	 * the stream.
	 */
	private final Vector children = new Vector();

	public void addChild(IsoBox child) {
		children.addElement(child);
	}

	public IsoBox getChild(int index) {
		return (IsoBox) children.elementAt(index);
	}

	public Enumeration getChildren() {
		return children.elements();
	}

	public int getChildCount() {
		return children.size();
	}

	private static final String typeKey(String type, byte[] uuid) {
		// A uuid box that came with uuid bytes gets the key "uuid:" followed by those 16 bytes
		// made into a String with the platform default charset; every other type is its own key.
		if (uuid != null && type.equals("uuid"))
			return type + ':' + new String(uuid);
		return type;
	}

	/**
	 * Hook called by parseChild after each child has parsed; it does nothing here, and MovieBox
	 * overrides it to keep references to particular children and to reject a second movie header
	 * or object descriptor.
	 */
	public void register(IsoBox child) throws BoxException {
	}

	// Compares the first four bytes of the type with the four-character code.
	public static boolean matchesFourCc(byte[] type, String fourCc) {
		// Each comparison widens a signed byte and a char to int, so a byte of 0x80 or above is
		// negative and never matches; type needs at least four bytes and fourCc at least four
		// characters, or an index exception is thrown.
		if (type[0] != fourCc.charAt(0) || type[1] != fourCc.charAt(1)
				|| type[2] != fourCc.charAt(2) || type[3] != fourCc.charAt(3))
			return false;
		return true;
	}

	@Override
	public long getDataSize() {
		// Each child's getSize includes its own header fields, so nested containers add up
		// recursively.
		long size = 0;
		Enumeration en = getChildren();
		while (en.hasMoreElements())
			size += ((IsoBox) en.nextElement()).getSize();
		return size;
	}

	@Override
	public long parse(DataInput in, long offset, long size) throws IOException,
			BoxException {
		long origSize = size;
		long childSize;
		IsoBox[] child = new IsoBox[1];
		while (size > 0) {
			// childSize is the whole child box including its header: a child whose header says 40
			// leaves 60 of a 100-byte container.
			childSize = parseBox(in, offset, child);
            // no further box: skip whatever is left of this container
            if (childSize == 0) {
                // parseBox returns 0 after the 4-byte size field read as zero or at end of stream,
                // so those 4 bytes are taken off before skipping the rest; with 4 or fewer left
                // nothing is skipped.
                if (size > 4)
                    in.skipBytes((int) (size - 4));
                size = 0;
                continue;
            }
			size -= childSize;
			offset += childSize;
			// add child to the container
			addChild(child[0]);
		}
		// Negative only when a child's declared size runs past this container, e.g. children of 60
		// and 50 inside 100 leave -10; both children are already added when this throws.
		if (size < 0) {
			throw new BoxException();
		}
		return origSize;
	}

	/**
	 * Reads the header of the next child box and parses the child.
	 * 
	 * @param in
	 * @param offset
	 * @param child receives the parsed box
	 * @return bytes consumed, or 0 when no further box is present
	 * @throws IOException
	 * @throws BoxException 
	 */
	public long parseBox(DataInput in, long offset, IsoBox[] child)
			throws IOException, BoxException {
		int bytesRead = 0;
		long length;
		String childType_string;

		bytesRead += 4;
		try {
			// Header bytes are counted in bytesRead as they are read. The mask makes the size
			// unsigned, so 0xFFFFFFF0 becomes 4294967280 rather than -16.
			length = (long) in.readInt() & 0x00000000FFFFFFFFL;
		} catch(EOFException eof) {
			return 0;
		}
		// A zero length ends parsing of this container
		if (length == 0) {
			return 0;
		}
		byte[] childType = new byte[4];
		bytesRead += 4;
		in.readFully(childType);
		// if size is 1, then we have a 64-bit size field.
		if (length == 1) {
			// A size of 1 means the real size is the 64-bit field after the type; it also counts
			// the whole box, so the header here is 16 bytes before any uuid.
			bytesRead += 8;
			length = in.readLong();
		}
		byte[] uuid = null;
		// Lastly, read UUID
		if (matchesFourCc(childType, "uuid")) {
			bytesRead += 16;
			uuid = new byte[16];
			in.readFully(uuid);
		}

		// ISO-8859-1 maps each byte to one character, so the four bytes become a four-character
		// code comparable with the registry keys.
		childType_string = new String(childType, "8859_1");

		// Parse child box.
		long childSize = parseChild(in, this, childType_string, uuid, length
				- bytesRead, offset + bytesRead, child);
		// parseChild returns the payload size it was given, so adding the header back gives the
		// full box length: size field 40 with an 8-byte header passes 32 and returns 40.
		childSize += bytesRead;
		return childSize;

	}

	public long parseChild(DataInput in, IsoBox parent, String childType,
			byte[] uuid, long size, long offset, IsoBox[] child)
			throws IOException, BoxException {

		String childTypeKey = typeKey(childType, uuid);

		Class boxClass = null;
		IsoBox parentBox = this;

		// Each miss appends "-" and the type of the next enclosing box, starting with this
		// container, until a match or a RootBox is reached; the RootBox type is never appended. An
		// "rtp " box inside hnti tries "rtp " then "rtp -hnti" and finds SdpSessionBox.
		String prevAtomType = childTypeKey;

		// Look up the type, then the type qualified by each enclosing box type
		while ((boxClass = (Class) boxRegistry.get(prevAtomType)) == null
				&& !(parentBox instanceof RootBox)) {
			prevAtomType += "-" + parentBox.getType();
			parentBox = parentBox.getParent();
		} // end while

		if (boxClass == null) {
			// Unregistered types become raw boxes, except directly inside a container whose own
			// type is stsd in any case, where they become generic sample entries.
			if (!this.getType().equalsIgnoreCase("stsd")) {
				child[0] = new RawDataBox();
			} else {
				child[0] = new GenericSampleEntry();
			}

		} else {
			try {
				// newInstance needs an accessible no-argument constructor; the shown box
				// constructors call init with a fixed type, which the init below replaces with the
				// parent and type read here.
				child[0] = (IsoBox) boxClass.newInstance();
			} catch (Exception e) {
				// If problem initializing a known box, parse as unknown.
				child[0] = new RawDataBox();
			}
		}
		// init runs before parse so the child's type, parent and uuid are set; getSize reads the
		// type.
		child[0].init(parent, childType, uuid);
		long consumed = child[0].parse(in, offset, size);
		// In the case where there was an error during parsing, we'll
		// just skip the remaining bytes for this box.
		if (consumed < size) {
			// A child that reads only 20 of 32 payload bytes has the other 12 skipped, leaving the
			// stream at the next header.
			in.skipBytes((int) (size - consumed));
		}
		// register sees the child only after it has parsed, so an override can read its contents,
		// as MovieBox does with a track's id.
		register(child[0]);
		// The declared payload size is returned whatever parse reported, so the caller always
		// advances by the size in the header.
		return size;
	}

	@Override
	public String toString() {
		return "Container " + children.toString();
	}

	/**
	 * Shared by every container and filled once by the static initializer. Keys are plain codes,
	 * codes qualified by enclosing types, or uuid keys. Several codes share a class, e.g. stco and
	 * co64 both map to ChunkOffsetBox.
	 */
	private static final Hashtable boxRegistry = new Hashtable();

	static {
		Object dummyBox = null;
		Class boxClass;
		String boxType = null;
		try {
			boxClass = AliasBox.class;
			boxType = "alis";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = ChunkOffsetBox.class;
			boxType = "co64";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = CopyrightBox.class;
			boxType = "cprt";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = CompositionOffsetBox.class;
			boxType = "ctts";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackReferenceTypeAtom.class;
			boxType = "dpnd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = DataInformationBox.class;
			boxType = "dinf";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = DataReferenceBox.class;
			boxType = "dref";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = EditBox.class;
			boxType = "edts";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = EditListBox.class;
			boxType = "elst";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = ElementaryStreamDescriptorBox.class;
			boxType = "esds";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = FreeSpaceBox.class;
			boxType = "free";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = FileTypeBox.class;
			boxType = "ftyp";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = HandlerBox.class;
			boxType = "hdlr";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackReferenceTypeAtom.class;
			boxType = "hint";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = HintInfoBox.class;
			boxType = "hnti";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = HintStatsBox.class;
			boxType = "hinf";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MaxRateBox.class;
			boxType = "maxr";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = HintMediaHeaderBox.class;
			boxType = "hmhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = InitialObjectDescriptorBox.class;
			boxType = "iodh";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = ObjectDescriptorBox.class;
			boxType = "iods";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackReferenceTypeAtom.class;
			boxType = "ipir";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MediaDataBox.class;
			boxType = "mdat";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MediaBox.class;
			boxType = "mdia";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MediaHeaderBox.class;
			boxType = "mdhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MediaInformationBox.class;
			boxType = "minf";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MovieBox.class;
			boxType = "moov";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = AudioSampleEntryBox.class;
			boxType = "mp4a";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = AudioSampleEntryBox.class;
			boxType = "enca";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MpegSampleEntryBox.class;
			boxType = "mp4s";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = AvcConfigBox.class;
			boxType = "avcC";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = BitrateBox.class;
			boxType = "btrt";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = HrefSampleEntry.class;
			boxType = "href";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = AvcSampleEntry.class;
			boxType = "avc1";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = AvcSampleEntry.class;
			boxType = "enc1";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = Mp4VisualSampleEntry.class;
			boxType = "mp4v";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = Mp4VisualSampleEntry.class;
			boxType = "encv";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = S263SampleEntry.class;
			boxType = "s263";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = H263SampleEntry.class;
			boxType = "h263";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SamrSampleEntry.class;
			boxType = "samr";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackReferenceTypeAtom.class;
			boxType = "mpod";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = MovieHeaderBox.class;
			boxType = "mvhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = NullMediaHeaderBox.class;
			boxType = "nmhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SdpSessionBox.class;
			// This key and the next are reached only through the qualified lookup in parseChild,
			// so "rtp " maps to different classes depending on the enclosing box.
			boxType = "rtp -hnti";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = RtpSampleEntry.class;
			boxType = "rtp -stsd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SdpMediaDescriptionBox.class;
			boxType = "sdp ";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = FreeSpaceBox.class;
			boxType = "skip";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SampleTableBox.class;
			boxType = "stbl";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = ChunkOffsetBox.class;
			boxType = "stco";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = DegradationPriorityBox.class;
			boxType = "stdp";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SampleToChunkBox.class;
			boxType = "stsc";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SampleDescriptionBox.class;
			boxType = "stsd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SampleSizeBox.class;
			boxType = "stsz";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = ShadowSyncSampleBox.class;
			boxType = "stsh";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SoundMediaHeaderBox.class;
			boxType = "smhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SyncSampleBox.class;
			boxType = "stss";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TimeToSampleBox.class;
			boxType = "stts";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackReferenceTypeAtom.class;
			boxType = "sync";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackHeaderBox.class;
			boxType = "tkhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackBox.class;
			boxType = "trak";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = TrackReferenceBox.class;
			boxType = "tref";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = UserDataBox.class;
			boxType = "udta";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = DataEntryUrnBox.class;
			boxType = "urn ";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = DataEntryUrlBox.class;
			boxType = "url ";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = UuidBox.class;
			// Matched only through typeKey's uuid form, when the 16 uuid bytes as a
			// default-charset String equal the text after the colon.
			boxType = "uuid:AssemblyToolInfo";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = VideoMediaHeaderBox.class;
			boxType = "vmhd";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = WaveBox.class;
			boxType = "wave";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		
		try {
			boxClass = ProtectionSchemeInfoBox.class;
			boxType = "sinf";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = OriginalFormatBox.class;
			boxType = "frma";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SchemeTypeBox.class;
			boxType = "schm";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = SchemeInfoAtom.class;
			boxType = "schi";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = IsmaKmsBox.class;
			boxType = "iKMS";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
		try {
			boxClass = IsmaSampleFormatAtom.class;
			boxType = "iSFM";
			boxRegistry.put(boxType, boxClass);
		} catch (Exception e) {
		}
	}
}
