package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A smart playlist rule (big-endian): field, action, 44 unknown bytes, the data length and
 * the data (UTF-16 text for string fields, else the from/to values, dates and units).
 */
public class SPLRule implements ISPLRule {

    private static final int HEADER_LENGTH = 56;

    private int field;

    private int action;

    private byte[] unknown = new byte[44];

    private byte[] data = new byte[0];

    public void decode(InputStream is) throws IOException {
        field = readInt(is);
        action = readInt(is);
        readFully(is, unknown);
        data = new byte[readInt(is)];
        readFully(is, data);
    }

    public void encode(OutputStream os) throws IOException {
        os.write(ByteBuffer.allocate(8).putInt(field).putInt(action).array());
        os.write(unknown);
        os.write(ByteBuffer.allocate(4).putInt(data.length).array());
        os.write(data);
    }

    public int getTotalLength() {
        return HEADER_LENGTH + data.length;
    }

    private static int readInt(InputStream is) throws IOException {
        byte[] bytes = new byte[4];
        readFully(is, bytes);
        return ByteBuffer.wrap(bytes).getInt();
    }

    private static void readFully(InputStream is, byte[] bytes) throws IOException {
        int read = 0;
        while (read < bytes.length) {
            int r = is.read(bytes, read, bytes.length - read);
            if (r < 0)
                throw new IOException("Truncated smart playlist rule");
            read += r;
        }
    }
}
