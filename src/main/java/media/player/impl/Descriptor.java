/*
 * Base for tagged, length-prefixed descriptors: each one is a tag byte, a variable-length size and
 * a body that parseFields reads or writeFields writes. Parsing shares one BitReader across nested
 * descriptors. parseBody records where the body ends, so readTagOrEnd can return -1 there. The
 * child readers use that to read a run of children until a different tag or the end, and then step
 * back one byte so the next reader sees the unmatched tag. Writing goes through writeTo, which
 * computes the body size, writes the size and then the fields; getSerializedSize gives the full
 * length for buffer allocation.
 */
package media.player.impl;

import java.util.Vector;

public abstract class Descriptor {
    public int tag;
    public int sizeFieldLength;
    public BitReader bits;
    /**
     * Byte position where the current body ends; readTagOrEnd compares the reader position against
     * it.
     */
    public int endPosition;

    public Descriptor(int tag) {
        this.tag = tag;
    }

    public Descriptor(BitReader bits, int tag) throws DescriptorParseException {
        this.tag = tag;
        this.parseBody(bits);
    }

    /**
     * endPosition is set before the tag is read, so an empty range makes readTagOrEnd return -1,
     * which then fails the tag check.
     */
    public Descriptor(byte[] buffer, int endPosition, int expectedTag) throws DescriptorParseException {
        this.bits = new BitReader(buffer);
        this.endPosition = endPosition;
        this.tag = this.readTagOrEnd();
        if(this.tag != expectedTag) {
            throw new DescriptorParseException();
        } else {
            this.parseBody(this.bits);
        }
    }

    public abstract int computeBodySize();

    public abstract void parseFields() throws DescriptorParseException;

    public abstract void writeFields();

    public void parseBody(BitReader reader) throws DescriptorParseException {
        this.bits = reader;
        // sizeFieldLength holds the body length, not the length of the size prefix.
        this.sizeFieldLength = this.readSize(this.bits);
        this.endPosition = this.bits.getPosition() + this.sizeFieldLength;
        this.parseFields();
        // Realigning and seeking to the recorded end means bytes a subclass did not read, or read
        // beyond the end, do not shift where the next descriptor starts.
        this.bits.byteAlign();
        if(this.endPosition != this.bits.getPosition()) {
            this.bits.seek(this.endPosition);
        }

    }

    /**
     * Reads consecutive children with the given tag, at most maxCount of them. Returns them in a
     * typed array from createChildArray, or null when that tag has no array type. Children that
     * createDescriptor does not build are skipped and not counted.
     */
    public DescriptorNode[] readChildrenByTag(int childTag, int minCount, int maxCount) throws DescriptorParseException {
        int initialCapacity = 8;
        int capacityIncrement = 16;
        Vector children = new Vector(initialCapacity, capacityIncrement);

        int nextTag;
        while((nextTag = this.readTagOrEnd()) == childTag) {
            // The check runs before parsing, so the (maxCount+1)th matching child throws.
            if(children.size() == maxCount) {
                throw new DescriptorParseException();
            }

            DescriptorNode child = this.createDescriptor(childTag, this.bits);
            if(child != null) {
                children.addElement(child);
            }
        }

        int count = children.size();
        if(nextTag != -1) {
            // Unreads the non-matching tag byte so that the caller's next read sees it; at -1
            // nothing was read.
            this.bits.skipBytes(-1);
        }

        DescriptorNode[] result = this.createChildArray(childTag, count);
        if(result != null) {
            children.copyInto(result);
        }

        return result;
    }

    public DescriptorNode[] readChildrenByTags(int[] childTags, int minCount, int maxCount) throws DescriptorParseException {
        int initialCapacity = 8;
        int capacityIncrement = 16;
        Vector children = new Vector(initialCapacity, capacityIncrement);
        int tagCount = childTags.length;

        int nextTag;
        while(this.containsTag(nextTag = this.readTagOrEnd(), childTags, tagCount)) {
            if(children.size() == maxCount) {
                throw new DescriptorParseException();
            }

            DescriptorNode child = this.createDescriptor(nextTag, this.bits);
            if(child != null) {
                children.addElement(child);
            }
        }

        int count = children.size();
        if(nextTag != -1) {
            this.bits.skipBytes(-1);
        }

        // The array type comes from the first listed tag. Every accepted tag must therefore
        // produce children of that element type, or copyInto throws ArrayStoreException.
        DescriptorNode[] result = this.createChildArray(childTags[0], count);
        if(result != null) {
            children.copyInto(result);
        }

        return result;
    }

    /**
     * Builds the descriptor class for a tag, with the reader positioned just after the tag byte.
     */
    private DescriptorNode createDescriptor(int childTag, BitReader reader) throws DescriptorParseException {
        switch(childTag) {
        case 1:
            return new ObjectDescriptor(reader);
        case 2:
        case 5:
        case 7:
        case 8:
        case 9:
        case 12:
        case 16:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        default:
            // unknown descriptor: skip its body
            int size = this.readSize(reader);
            reader.skipBytes(size);
            return null;
        case 3:
            return new EsDescriptor(reader);
        case 4:
            return new DecoderConfigDescriptor(reader);
        case 6:
            return new Extras(reader);
        case 15:
            return new SampleRef(reader);
        case 10:
            return new IpmpDescriptorPointer(reader);
        case 11:
            return new IpmpDescriptor(reader);
        case 13:
            return new RegistrationDescriptor(reader);
        case 14:
            return new EsIdIncDescriptor(reader);
        case 17:
            return new ObjectDescriptor(reader);
        case 64:
            return new ContentClassificationDescriptor(reader);
        case 65:
            return new KeywordDescriptor(reader);
        case 66:
            return new RatingDescriptor(reader);
        case 67:
            return new LanguageDescriptor(reader);
        case 68:
            return new ShortTextualDescriptor(reader);
        case 69:
            return new ExpandedTextualDescriptor(reader);
        case 70:
            return new ContentCreatorNameDescriptor(reader);
        case 71:
            return new ContentCreationDateDescriptor(reader);
        case 72:
            return new OciCreatorNameDescriptor(reader);
        case 73:
            return new OciCreationDateDescriptor(reader);
        }
    }

    /**
     * Reads one optional child: returns it when the next tag matches. Otherwise it leaves the tag
     * unread and returns null.
     */
    public DescriptorNode readChild(int childTag) throws DescriptorParseException {
        int nextTag = this.readTagOrEnd();
        if(nextTag == childTag) {
            return this.createDescriptor(childTag, this.bits);
        } else {
            if(nextTag != -1) {
                this.bits.skipBytes(-1);
            }

            return null;
        }
    }

    /**
     * The buffer is sized by getSerializedSize before writing. writeTo points this.bits at the new
     * writer, so the buffer returned is the one just filled.
     */
    public byte[] toBytes() {
        BitReader output = new BitReader(this.getSerializedSize());
        this.writeTo(output);
        return this.bits.getBuffer();
    }

    /**
     * The body size must be known before the fields are written, because the size prefix comes
     * first; subclasses derive it from their children's getSerializedSize.
     */
    public void writeTo(BitReader output) {
        this.bits = output;
        this.bits.byteAlign();
        this.bits.writeBits(this.tag, 8);
        this.sizeFieldLength = this.computeBodySize();
        this.writeSize();
        this.writeFields();
    }

    // the size is stored in at most four 7-bit groups, the top bit of each byte marks a following group
    public int readSize(BitReader reader) throws DescriptorParseException {
        boolean more = true;

        int size = 0;
        for(int count = 0; more; ++count) {
            if(count == 4) {
                throw new DescriptorParseException();
            }

            more = reader.readBit();
            size = size << 7 | reader.readBits(7);
        }

        if(size > reader.getBuffer().length - reader.getPosition()) {
            throw new DescriptorParseException();
        }

        return size;
    }

    /**
     * Returns -1 at the end of the current body instead of reading into the next descriptor.
     */
    public int readTagOrEnd() throws DescriptorParseException {
        int position = this.bits.getPosition();
        return position == this.endPosition?-1:this.bits.readBits(8);
    }

    /**
     * Splits the size into 7-bit groups from the low end and writes them high group first, setting
     * the top bit on all but the last. Example: 133 gives the groups 5 and 1, written as 0x81 then
     * 0x05. It uses only as many bytes as the value needs, which matches countSizeBytes.
     */
    private void writeSize() {
        int count = 0;
        int remaining = this.sizeFieldLength;
        int[] groups = new int[4];

        do {
            groups[count++] = remaining & 127;
        } while((remaining >>= 7) != 0);

        for(int i = count - 1; i > 0; --i) {
            this.bits.writeBit(true);
            this.bits.writeBits(groups[i], 7);
        }

        this.bits.writeBit(false);
        this.bits.writeBits(groups[0], 7);
    }

    private boolean containsTag(int value, int[] tags, int tagCount) {
        for(int i = 0; i < tagCount; ++i) {
            if(tags[i] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives the tag byte plus the size bytes plus the body. The body size is stored first because
     * countSizeBytes reads sizeFieldLength. Example: a 133-byte body gives 1 + 2 + 133 = 136.
     */
    public int getSerializedSize() {
        this.sizeFieldLength = this.computeBodySize();
        return this.sizeFieldLength + this.countSizeBytes() + 1;
    }

    /**
     * Counts one byte per started 7-bit group and at least one even for zero: 127 needs 1 byte and
     * 128 needs 2.
     */
    public int countSizeBytes() {
        int count = 0;
        int remaining = this.sizeFieldLength;

        do {
            ++count;
        } while((remaining >>= 7) != 0);

        return count;
    }

    /**
     * Maps a tag to an array of the class that callers cast its children to; tags without an entry
     * return null.
     */
    private DescriptorNode[] createChildArray(int childTag, int count) {
        switch(childTag) {
        case 1:
            return new ObjectDescriptor[count];
        case 7:
        case 8:
        case 9:
        case 12:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        default:
            return null;
        case 2:
            return new LinearSequence[count];
        case 3:
            return new EsDescriptor[count];
        case 4:
            return new DecoderConfigDescriptor[count];
        case 5:
            return new BaseDescriptor[count];
        case 6:
            return new Extras[count];
        case 10:
            return new IpmpDescriptorPointer[count];
        case 11:
            return new IpmpDescriptor[count];
        case 13:
            return new RegistrationDescriptor[count];
        case 14:
            return new EsDescriptor[count];
        case 15:
            return new EsDescriptor[count];
        case 64:
            return new OciDescriptor[count];
        case 65:
            return new OciDescriptor[count];
        case 66:
            return new OciDescriptor[count];
        case 67:
            return new OciDescriptor[count];
        case 68:
            return new OciDescriptor[count];
        case 69:
            return new OciDescriptor[count];
        case 70:
            return new OciDescriptor[count];
        case 71:
            return new OciDescriptor[count];
        case 72:
            return new OciDescriptor[count];
        case 73:
            return new OciDescriptor[count];
        }
    }
}
