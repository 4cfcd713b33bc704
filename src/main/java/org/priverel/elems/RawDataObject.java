package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data object of a type that is not read: its data is kept as read.
 */
class RawDataObject extends AbstractDataObject {

    RawDataObject() {
        super(24, -1);
    }

    public void decode(InputStream is) throws IOException {
        decodePreface(is);
    }

    public void encode(OutputStream os) throws IOException {
        encodePreface(os);
    }
}
