package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist entry (mhip): the ID of a track, with its data objects (the position, type 100).
 */
class PlaylistItem extends AbstractDBElement {

    static final String TOKEN = "mhip";

    private static final int DEFAULT_LENGTH = 0x4c;

    private transient int dataObjectCount;

    private int podcastGroupFlag;

    private int groupID;

    private int trackID;

    private int timestamp;

    private int podcastGroupRef;

    PlaylistItem() {
        super(DEFAULT_LENGTH);
    }

    public String getToken() {
        return TOKEN;
    }

    int getTrackID() {
        return trackID;
    }

    protected boolean isValidChild(String token) {
        return AbstractDataObject.TOKEN.equals(token) && getElementCount() < dataObjectCount;
    }

    public void decode(InputStream stream) throws IOException {
        setToken(readToken(stream));
        setLength(readInt(stream));
        setTotalLength(readInt(stream));
        dataObjectCount = readInt(stream);
        podcastGroupFlag = readInt(stream);
        groupID = readInt(stream);
        trackID = readInt(stream);
        timestamp = readInt(stream);
        podcastGroupRef = readInt(stream);
    }

    public void encode(OutputStream stream) throws IOException {
        writeToken(stream, TOKEN);
        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getTotalLength());
        writeInt(stream, LE, getElementCount());
        writeInt(stream, LE, podcastGroupFlag);
        writeInt(stream, LE, groupID);
        writeInt(stream, LE, trackID);
        writeInt(stream, LE, timestamp);
        writeInt(stream, LE, podcastGroupRef);
    }
}
