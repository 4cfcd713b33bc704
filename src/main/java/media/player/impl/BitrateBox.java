/*
 * Holds the three 32-bit fields of a btrt box: decoding buffer size, maximum bitrate and average
 * bitrate. readFields reads them in that order, and describeFields appends them to the toString
 * output.
 */
package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

public class BitrateBox extends Box {
    private int bufferSizeDb = 0;
    private int maxBitrate = 0;
    private int avgBitrate = 0;

    public BitrateBox() throws BoxException {
        super.init(null, "btrt", null);
    }

    public int getAvgBitrate() {
        return this.avgBitrate;
    }

    public int getBufferSizeDb() {
        return this.bufferSizeDb;
    }

    public int getMaxBitrate() {
        return this.maxBitrate;
    }

    public String describeFields() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(" (bufferSizeDB='");
        buffer.append(this.bufferSizeDb);
        buffer.append("', maxBitrate=");
        buffer.append(this.maxBitrate);
        buffer.append("', avgBitrate=");
        buffer.append(this.avgBitrate);
        buffer.append(")");
        return buffer.toString();
    }

    @Override
    public long getDataSize() {
        // The fields add a fixed 12 bytes, three 4-byte ints, to the base box size.
        return super.getDataSize() + this.getFieldsSize();
    }

    public long getFieldsSize() {
        return 12L;
    }

    @Override
    public long parse(DataInput input, long start, long size) throws IOException, BoxException {
        // readFields returns the size it was given, so parse reports the whole declared size as
        // consumed.
        long read = (long)this.readFields(input, (int)size);
        if(size < read) {
            throw new IOException();
        } else {
            return read;
        }
    }

    public int readFields(DataInput input, int size) throws IOException, BoxException {
        // DataInput.readInt reads big-endian, so this order must match the box layout.
        this.bufferSizeDb = input.readInt();
        this.maxBitrate = input.readInt();
        this.avgBitrate = input.readInt();
        return size;
    }

    @Override
    public String toString() {
        return super.toString() + this.describeFields();
    }
}
