package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A list record (mhlt tracks, mhlp playlists, mhla albums): its header holds the number of
 * children instead of a total length.
 */
class ElementList extends AbstractDBElement {

    private static final int DEFAULT_LENGTH = 0x5c;

    private final String token;

    private final String childToken;

    private transient int count;

    ElementList(String token, String childToken) {
        super(DEFAULT_LENGTH);
        this.token = token;
        this.childToken = childToken;
    }

    public String getToken() {
        return token;
    }

    protected boolean isValidChild(String t) {
        return childToken.equals(t) && getElementCount() < count;
    }

    public void decode(InputStream stream) throws IOException {
        setToken(readToken(stream));
        setLength(readInt(stream));
        count = readInt(stream);
    }

    public void encode(OutputStream stream) throws IOException {
        writeToken(stream, token);
        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getElementCount());
    }
}
