/*
 * Holds a block of raw string bytes behind four header values, read and written after the shared
 * preface. decode reads the header, uses the length value to size the buffer and then fills it
 * completely. encode writes the same header, little-endian, followed by the bytes. Text is taken
 * from the bytes as UTF-16 little-endian. Any change to the byte array marks the total length for
 * recomputation.
 */
package org.priverel.elems;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.priverel.JPotUtilities;

public class StringDataObject extends AbstractDataObject {

    private static final int DEFAULT_LENGTH = 24;

    // the serial stuff

    private int position = -1;

    private int encoding = 0;

    private int unknown4 = 0;

    private byte[] data = EMPTY_DATA;

    public StringDataObject() {
        super(DEFAULT_LENGTH, (-1));
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDataLength() {
        return data.length;
    }

    public void setDataLength(int dataLength) {
        if (dataLength >= 0) {
            // Resizes while keeping the leading bytes. Shrinking from 6 to 4 keeps bytes 0 to 3,
            // and growing pads the new tail with zeros. Negative lengths are ignored.
            byte[] old = data;
            data = new byte[dataLength];
            int toCopy = Math.min(old.length, dataLength);
            System.arraycopy(old, 0, data, 0, toCopy);
            totalLengthDirty = true;
        }
    }

    public int getEncoding() {
        return this.encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public int getUnknown4() {
        return this.unknown4;
    }

    public void setUnknown4(int unknown4) {
        this.unknown4 = unknown4;
    }

    public byte[] getData() {
        return data;
    }

    public String getDataAsString() {
        return JPotUtilities.fromUTF16(data, LE);
    }

    public void setData(byte data[]) {
        // The caller's array is kept as is, not copied, so later changes to it show through this
        // object. Null becomes the empty array, so data is never null.
        if (data != null) {
            this.data = data;
        } else {
            this.data = EMPTY_DATA;
        }
        totalLengthDirty = true;
    }

    protected int computeTotalLength() {
        // The 24-byte preface, plus the data, plus 16 bytes for the four header ints. Ten data
        // bytes give 24 + 10 + 16 = 50.
        return DEFAULT_LENGTH + getDataLength() + 16;
    }

    public void decode(InputStream is) throws IOException {
        super.decodePreface(is);

        int value;
        value = readInt(is);
        setPosition(value);

        value = readInt(is);
        // The length read here allocates the buffer that the loop below fills, so it must come
        // before the loop.
        setDataLength(value);

        value = readInt(is);
        setEncoding(value);

        value = readInt(is);
        setUnknown4(value);

        // A single read may return fewer bytes than asked, so this loops until the buffer is full.
        // It throws EOFException if the stream ends first.
        int off = 0;
        while (off < data.length) {
            int n = is.read(data, off, data.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }

    }

    public void encode(OutputStream os) throws IOException {
        if (data.length != getDataLength()) {
            System.out.println("FAIL");
        }
        super.encodePreface(os);
        // The header is written little-endian in the order decode reads it; the data length
        // written is the current array length.
        writeInt(os, LE, getPosition());
        writeInt(os, LE, getDataLength());
        writeInt(os, LE, getEncoding());
        writeInt(os, LE, getUnknown4());
        os.write(getData());
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("StringDataObject[");
        logToken(buffer);
        logInt(buffer, "length", getLength());
        logInt(buffer, "totalLength", getTotalLength());
        logInt(buffer, "type", getType());
        logInt(buffer, "unknown1", getUnknown1());
        logInt(buffer, "unknown2", getUnknown2());
        logInt(buffer, "position", getPosition());
        logInt(buffer, "dataLength", getDataLength());
        logInt(buffer, "encoding", getEncoding());
        logString(buffer, "data", getDataAsString());
        buffer.append(']');
        return buffer.toString();
    }

}
