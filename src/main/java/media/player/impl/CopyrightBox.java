package media.player.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class CopyrightBox extends FullBox {
    private short language = 0;
    private byte[] data = null;

    public CopyrightBox() throws BoxException {
        super.init(null, "cprt", null);
    }

    @Override
    public long getDataSize() {
        return super.getDataSize() + 2 + this.data.length;
    }

    @Override
    public long parse(DataInput dataInput, long offset, long size) throws IOException, BoxException {
        long headerSize = super.parse(dataInput, offset, size);
        if (size - headerSize < 2) {
            throw new IOException();
        }
        if (size - 2 > 2147483647L) {
            throw new BoxException();
        }
        this.language = dataInput.readShort();
        this.data = readBytes(dataInput, (int) ((size - headerSize) - 2));
        return headerSize + 2 + this.data.length;
    }

    private static byte[] readBytes(DataInput dataInput, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dataInput.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return new StringBuilder(" Copyright language: ").append((int) this.language).append(" length: ").append(this.data.length).toString();
    }
}
