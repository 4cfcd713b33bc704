package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data set (mhsd) of the database. Type 1 holds the track list, type 2 the playlists,
 * type 4 the albums; the other types (podcast and smart playlist copies, ...) are kept as read.
 */
class DataSet extends AbstractDBElement {

    static final String TOKEN = "mhsd";

    private static final int DEFAULT_LENGTH = 0x60;

    private int type;

    DataSet() {
        super(DEFAULT_LENGTH);
    }

    public String getToken() {
        return TOKEN;
    }

    private String childToken() {
        switch (type) {
        case 1:
            return "mhlt";
        case 2:
            return PlaylistHeader.TOKEN;
        case 4:
            return "mhla";
        default:
            return null;
        }
    }

    protected boolean isValidChild(String token) {
        return getElementCount() == 0 && token.equals(childToken());
    }

    public void decode(InputStream stream) throws IOException {
        setToken(readToken(stream));
        setLength(readInt(stream));
        setTotalLength(readInt(stream));
        type = readInt(stream);
    }

    public void encode(OutputStream stream) throws IOException {
        writeToken(stream, TOKEN);
        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getTotalLength());
        writeInt(stream, LE, type);
    }
}
