package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An album (mhia) of the album list: its ID and data objects (type 200 album, 201 artist).
 */
public class AlbumItem extends AbstractDBElement {

    public static final String TOKEN = "mhia";

    private static final int DEFAULT_LENGTH = 0x58;

    private transient int dataObjectCount;

    private int albumID;

    public AlbumItem() {
        super(DEFAULT_LENGTH);
    }

    public String getToken() {
        return TOKEN;
    }

    protected boolean isValidChild(String token) {
        return AbstractDataObject.TOKEN.equals(token) && getElementCount() < dataObjectCount;
    }

    public void decode(InputStream stream) throws IOException {
        setToken(readToken(stream));
        setLength(readInt(stream));
        setTotalLength(readInt(stream));
        dataObjectCount = readInt(stream);
        albumID = readInt(stream);
    }

    public void encode(OutputStream stream) throws IOException {
        writeToken(stream, TOKEN);
        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getTotalLength());
        writeInt(stream, LE, getElementCount());
        writeInt(stream, LE, albumID);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AlbumItem[");
        logString(buffer, "album", findString(200));
        logString(buffer, "artist", findString(201));
        logToken(buffer);
        logInt(buffer, "ID", albumID);
        buffer.append(']');
        return buffer.toString();
    }
}
