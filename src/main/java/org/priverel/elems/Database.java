package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.priverel.JPotUtilities;

/**
 * The iTunesDB (mhbd): its version and ID, followed by its data sets (mhsd).
 */
public class Database extends AbstractDBElement {

    public static final String TOKEN = "mhbd";

    private static final int DEFAULT_LENGTH = 0x68;

    private int unknown1 = 1;

    private int version = 0x0c;

    private transient int childCount;

    private long id;

    public Database() {
        super(DEFAULT_LENGTH);
    }

    public String getToken() {
        return TOKEN;
    }

    protected boolean isValidChild(String token) {
        return DataSet.TOKEN.equals(token) && getElementCount() < childCount;
    }

    /** the database version number, in hex as the iPod writes it */
    public String getVersionAsString() {
        return "0x" + Integer.toHexString(version);
    }

    /** the list of playlists, null if the database has none */
    public PlaylistHeader getPlaylistHeader() {
        List<PlaylistHeader> list = findElementsByClass(PlaylistHeader.class);
        if (list.isEmpty())
            return null;
        return list.get(0);
    }

    public void decode(InputStream stream) throws IOException {
        setToken(readToken(stream));
        setLength(readInt(stream));
        setTotalLength(readInt(stream));
        unknown1 = readInt(stream);
        version = readInt(stream);
        childCount = readInt(stream);
        id = JPotUtilities.readLong(stream, LE);
    }

    public void encode(OutputStream stream) throws IOException {
        writeToken(stream, TOKEN);
        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getTotalLength());
        writeInt(stream, LE, unknown1);
        writeInt(stream, LE, version);
        writeInt(stream, LE, getElementCount());
        writeLong(stream, LE, id);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Database[");
        logToken(buffer);
        logString(buffer, "version", getVersionAsString());
        logInt(buffer, "dataSets", getElementCount());
        logInt(buffer, "totalLength", getTotalLength());
        buffer.append(']');
        return buffer.toString();
    }
}
