package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A data object holding a URL (types 15 and 16, podcast enclosure and RSS): UTF-8 text
 * straight after the preface.
 */
public class URLDataObject extends AbstractDataObject {

    private static final int DEFAULT_LENGTH = 24;

    private byte[] data = EMPTY_DATA;

    public URLDataObject() {
        super(DEFAULT_LENGTH, 15);
    }

    public String getDataAsString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    protected int computeTotalLength() {
        return DEFAULT_LENGTH + data.length;
    }

    public void decode(InputStream is) throws IOException {
        super.decodePreface(is);
        int n = readTotalLength - DEFAULT_LENGTH;
        data = new byte[n > 0 ? n : 0];
        int read = 0;
        while (read < data.length) {
            int r = is.read(data, read, data.length - read);
            if (r < 0)
                throw new IOException("Truncated URL data object");
            read += r;
        }
        totalLengthDirty = true;
    }

    public void encode(OutputStream os) throws IOException {
        super.encodePreface(os);
        os.write(data);
    }
}
