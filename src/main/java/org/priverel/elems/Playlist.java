package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.priverel.JPotUtilities;

/**
 * A playlist (mhyp): its data objects (the name is type 1) followed by its entries (mhip).
 * The first playlist, flagged hidden, is the master playlist of all tracks.
 */
public class Playlist extends AbstractDBElement {

    public static final String TOKEN = "mhyp";

    private static final int DEFAULT_LENGTH = 0x6c;

    private transient int dataObjectCount;

    private transient int itemCount;

    private int hidden;

    private int timestamp;

    private long playlistID;

    private int unknown3;

    private int stringCountAndPodcastFlag;

    private int sortOrder;

    public Playlist() {
        super(DEFAULT_LENGTH);
    }

    public String getToken() {
        return TOKEN;
    }

    protected boolean isValidChild(String token) {
        int objects = 0;
        int items = 0;
        Iterator<AbstractDBElement> it = getElementIterator();
        while (it.hasNext()) {
            if (it.next() instanceof PlaylistItem)
                items++;
            else
                objects++;
        }
        if (AbstractDataObject.TOKEN.equals(token))
            return objects < dataObjectCount;
        if (PlaylistItem.TOKEN.equals(token))
            return items < itemCount;
        return false;
    }

    /** the number of entries the header names */
    public int getTrackCount() {
        return itemCount;
    }

    /** the track IDs of the entries, in order */
    public ArrayList<Integer> getPlaylistTrackIDList() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        Iterator<AbstractDBElement> it = getElementIterator();
        while (it.hasNext()) {
            AbstractDBElement e = it.next();
            if (e instanceof PlaylistItem)
                result.add(((PlaylistItem) e).getTrackID());
        }
        return result;
    }

    public int getID() {
        return (int) playlistID;
    }

    public String getName() {
        return findString(1);
    }

    public void decode(InputStream stream) throws IOException {
        setToken(readToken(stream));
        setLength(readInt(stream));
        setTotalLength(readInt(stream));
        dataObjectCount = readInt(stream);
        itemCount = readInt(stream);
        hidden = readInt(stream);
        timestamp = readInt(stream);
        playlistID = JPotUtilities.readLong(stream, LE);
        unknown3 = readInt(stream);
        stringCountAndPodcastFlag = readInt(stream);
        sortOrder = readInt(stream);
    }

    public void encode(OutputStream stream) throws IOException {
        int items = getPlaylistTrackIDList().size();
        writeToken(stream, TOKEN);
        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getTotalLength());
        writeInt(stream, LE, getElementCount() - items);
        writeInt(stream, LE, items);
        writeInt(stream, LE, hidden);
        writeInt(stream, LE, timestamp);
        writeLong(stream, LE, playlistID);
        writeInt(stream, LE, unknown3);
        writeInt(stream, LE, stringCountAndPodcastFlag);
        writeInt(stream, LE, sortOrder);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Playlist[");
        logString(buffer, "name", getName());
        logToken(buffer);
        logInt(buffer, "ID", getID());
        logInt(buffer, "hidden", hidden);
        logInt(buffer, "trackCount", getTrackCount());
        buffer.append(']');
        return buffer.toString();
    }
}
