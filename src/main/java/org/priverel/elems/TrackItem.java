/*
 * Represents one track record: a fixed header of 4-byte little-endian fields followed by child
 * data objects that carry its text, such as title, album and artist. decode reads the header and
 * remembers how many children it announces, and isValidChild then accepts only that many "mhod"
 * children. encode writes the same fields in the same order, but takes the child count from the
 * elements actually held. Text lookups walk the children for the first one of a given type. The
 * constructor that takes an IMP3File builds a new record with fresh string children.
 */
package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.priverel.IMP3File;
import org.priverel.JPotUtilities;
import org.priverel.ipod.BAS;

public class TrackItem extends AbstractDBElement implements IMP3File {

    /**
     * Returned by getToken as the tag of this record kind.
     */
    public static final String TOKEN = "mhit";

    /**
     * Written as the raw tag at the start of encode; its four bytes spell TOKEN.
     */
    private static final byte[] TOKEN_AS_CHARARRAY = {'m', 'h', 'i', 't'};

    private static final String DEFAULT_FILETYPE = "MPEG audio file";

    /**
     * The fixed header read by decode adds up to exactly this: 4 tag and length/count ints, 24
     * field ints, one 8-byte long and 9 more ints, giving 16 + 96 + 8 + 36 = 156.
     */
    private static final int DEFAULT_LENGTH = 0x9c; // 156

    // the serial stuff

    private int id = (-1);

    private int visible = 1;

    private int fileType = 0;

    /**
     * The lowest byte holds the rating and another byte holds the compilation flag; see getRating
     * and isCompilation.
     */
    private int flags1 = (-1);

    private int date = (-1);

    private int filesize = (-1);

    private int duration = (-1);

    private int trackNumber = (-1);

    private int totalTrackCount = 0;

    private int year = 0;

    private int bitrate = 0;

    private int samplerate = 0;

    private int emphasis = 0;

    private int startTime = 0;

    private int stopTime = 0;

    private int soundCheck = 0;

    private int playCounter = 0;

    private int playCounter2 = 0;

    private int lastPlayedDate = (-1);

    private int discNumber = (-1);

    private int totalDiscCount = (-1);

    private int userID;

    private int lastModifiedTime;

    private int bookmarkTime;

    private long dbid;

    private int compound2;

    private int compound3;

    private int artworkSize;

    private int unknown11;

    private int sampleRate2;

    private int unknown13;

    private int unknown14;

    private int unknown15;

    private int unknown16;

    /**
     * The child count read from the header by decode. encode uses the current element count
     * instead, so this value is never written back. It stays 0 for records built in memory, so
     * isValidChild rejects children for them. transient keeps it out of Java serialization.
     */
    private transient int elemCount;

    /**
     * Default constructor
     */
    public TrackItem() {
        super(DEFAULT_LENGTH);
    }

    /**
     * Lets subclasses pass their own header length in place of 156.
     */
    protected TrackItem(int length) {
        super(length);
    }

    /**
     * Builds a new record from a file's metadata. The date is the current time converted by
     * unixToMacDate. The duration in seconds becomes milliseconds truncated toward zero, so 3.2537
     * s gives 3253 ms. flags1 is 256, whose low byte is 0, so the rating starts at 0.
     */
    public TrackItem(IMP3File file, int id) {
        this();
        long now = System.currentTimeMillis();
        setDate(JPotUtilities.unixToMacDate(now));
        setDurationMillis((int) (file.getDuration() * 1000f));
        setFilesize(file.getFilesize());
        setID(id);
        setTrackNumber(file.getTrackNumber());
        setFlags1(256);
        setBitrate(file.getBitrate());
        // Each call adds a string child of the given type only when the text is not empty per
        // JPotUtilities.isEmpty. The types match the getters below: 1 title, 3 album, 4 artist, 5
        // genre, 8 comment; 6 carries the file type text.
        addDataObject(2, createPath(id));
        addDataObject(6, DEFAULT_FILETYPE);
        addDataObject(4, file.getArtist());
        addDataObject(3, file.getAlbum());
        addDataObject(8, file.getComment());
        addDataObject(5, file.getGenre());
        addDataObject(1, file.getTitle());
    }

    final private String createPath(int fileIndex) {
        return "";
    }

    private void addDataObject(int type, String data) {
        if (!JPotUtilities.isEmpty(data)) {
            StringDataObject dataObject = new StringDataObject();
            dataObject.setType(type);
            dataObject.setPosition(1);
            // Stored as UTF-16 little-endian bytes, the form StringDataObject decodes in
            // getDataAsString.
            dataObject.setData(JPotUtilities.toUTF16(data, LE));
            addElement(dataObject);
        }
    }

    public final String getToken() {
        return TOKEN;
    }

    protected boolean isValidChild(String token) {
        // Accepts a "mhod" child only while fewer children are held than the header announced.
        // With elemCount 3 and 2 held, one more is allowed; with 3 held, none is.
        int childrenLeft = elemCount - getElementCount();
        if (childrenLeft > 0) {
            if ("mhod".equals(token)) {
                return true;
            }
        }
        return false;
    }

    public int getID() {
        return this.id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getVisible() {
        return this.visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getFileType() {
        return this.fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    protected int getFlags1() {
        return flags1;
    }

    public int getRating() {
        // Masking keeps only the lowest byte, 0 to 255, and any value above 100 becomes 0. For
        // example, flags1 0x164 gives 0x64, which is 100.
        int r = flags1 & 0xFF;
        if ((r < 0) || (r > 100)) {
            r = 0;
        }
        return r;
    }

    protected void setFlags1(int flags1) {
        this.flags1 = flags1;
    }

    public boolean isCompilation() {
        // Reads the byte at index 2 as JPotUtilities.getByte numbers them. Any nonzero value
        // counts as a compilation.
        byte result = JPotUtilities.getByte(this.flags1, 2);
        if (result != 0) {
            return true;
        }
        return false;
    }

    public void setCompilation(boolean compilation) {
        byte result = (byte) (compilation ? 1 : 0);
        // Puts 1 or 0 into that same byte of flags1 via setByte and stores the result.
        setFlags1(JPotUtilities.setByte(this.flags1, 2, result));
    }

    public int getDate() {
        return this.date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getFilesize() {
        return this.filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public int getDurationMillis() {
        return this.duration;
    }

    public void setDurationMillis(int duration) {
        this.duration = duration;
    }

    public int getTrackNumber() {
        return this.trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getTotalTrackCount() {
        return this.totalTrackCount;
    }

    public void setTotalTrackCount(int totalTrackCount) {
        this.totalTrackCount = totalTrackCount;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getSamplerate() {
        return this.samplerate;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }

    public int getEmphasis() {
        return this.emphasis;
    }

    public void setEmphasis(int emphasis) {
        this.emphasis = emphasis;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getStopTime() {
        return this.stopTime;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    public int getSoundCheck() {
        return this.soundCheck;
    }

    public void setSoundCheck(int soundCheck) {
        this.soundCheck = soundCheck;
    }

    public int getPlayCounter() {
        return this.playCounter;
    }

    public void setPlayCounter(int playCounter) {
        this.playCounter = playCounter;
    }

    public int getPlayCounter2() {
        return this.playCounter2;
    }

    public void setPlayCounter2(int playCounter2) {
        this.playCounter2 = playCounter2;
    }

    public int getLastPlayedDate() {
        return this.lastPlayedDate;
    }

    public void setLastPlayedDate(int lastPlayedDate) {
        this.lastPlayedDate = lastPlayedDate;
    }

    public int getDiscNumber() {
        return this.discNumber;
    }

    public void setDiscNumber(int discNumber) {
        this.discNumber = discNumber;
    }

    public int getTotalDiscCount() {
        return this.totalDiscCount;
    }

    public void setTotalDiscCount(int totalDiscCount) {
        this.totalDiscCount = totalDiscCount;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(int lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public int getBookmarkTime() {
        return bookmarkTime;
    }

    public void setBookmarkTime(int bookmarkTime) {
        this.bookmarkTime = bookmarkTime;
    }

    public long getDbid() {
        return dbid;
    }

    public void setDbid(long dbid) {
        this.dbid = dbid;
    }

    protected int getCompound2() {
        return compound2;
    }

    protected void setCompound2(int compound2) {
        this.compound2 = compound2;
    }

    protected int getCompound3() {
        return compound3;
    }

    protected void setCompound3(int compound3) {
        this.compound3 = compound3;
    }

    public int getArtworkSize() {
        return artworkSize;
    }

    public void setArtworkSize(int artworkSize) {
        this.artworkSize = artworkSize;
    }

    public int getUnknown11() {
        return unknown11;
    }

    public void setUnknown11(int unknown11) {
        this.unknown11 = unknown11;
    }

    public int getSampleRate2() {
        return sampleRate2;
    }

    public void setSampleRate2(int sampleRate2) {
        this.sampleRate2 = sampleRate2;
    }

    public int getUnknown13() {
        return unknown13;
    }

    public void setUnknown13(int unknown13) {
        this.unknown13 = unknown13;
    }

    public int getUnknown14() {
        return unknown14;
    }

    public void setUnknown14(int unknown14) {
        this.unknown14 = unknown14;
    }

    public int getUnknown15() {
        return unknown15;
    }

    public void setUnknown15(int unknown15) {
        this.unknown15 = unknown15;
    }

    public int getUnknown16() {
        return unknown16;
    }

    public void setUnknown16(int unknown16) {
        this.unknown16 = unknown16;
    }

    public void decode(InputStream stream) throws IOException {
        int pos = 0;
        getLength();
        BAS bas = null;
        if (stream instanceof BAS) {
            bas = (BAS) stream;
            pos = bas.getPos();
        }
        byte[] bytes = new byte[4];
        // Every field is a 4-byte little-endian int read into this one buffer, in the exact order
        // encode writes them. A change to either method must be mirrored in the other.
        stream.read(bytes);
        // The token is kept as read, turned into text with the platform charset.
        setToken(new String(bytes));

        stream.read(bytes);
        // Both lengths are taken from the stream as stored rather than computed here.
        setLength(toIntLE(bytes));

        stream.read(bytes);
        setTotalLength(toIntLE(bytes));

        stream.read(bytes);
        // The announced child count only feeds isValidChild. The children that follow this header
        // are not read by this method.
        this.elemCount = toIntLE(bytes);

        stream.read(bytes);
        setID(toIntLE(bytes));

        stream.read(bytes);
        setVisible(toIntLE(bytes));

        stream.read(bytes);
        setFileType(toIntLE(bytes));

        stream.read(bytes);
        setFlags1(toIntLE(bytes));

        stream.read(bytes);
        setDate(toIntLE(bytes));

        stream.read(bytes);
        setFilesize(toIntLE(bytes));

        stream.read(bytes);
        setDurationMillis(toIntLE(bytes));

        stream.read(bytes);
        setTrackNumber(toIntLE(bytes));

        stream.read(bytes);
        setTotalTrackCount(toIntLE(bytes));

        stream.read(bytes);
        setYear(toIntLE(bytes));

        stream.read(bytes);
        setBitrate(toIntLE(bytes));

        stream.read(bytes);
        setSamplerate(toIntLE(bytes));

        stream.read(bytes);
        setEmphasis(toIntLE(bytes));

        stream.read(bytes);
        setStartTime(toIntLE(bytes));

        stream.read(bytes);
        setStopTime(toIntLE(bytes));

        stream.read(bytes);
        setSoundCheck(toIntLE(bytes));

        stream.read(bytes);
        setPlayCounter(toIntLE(bytes));

        stream.read(bytes);
        setPlayCounter2(toIntLE(bytes));

        stream.read(bytes);
        setLastPlayedDate(toIntLE(bytes));

        stream.read(bytes);
        setDiscNumber(toIntLE(bytes));

        stream.read(bytes);
        setTotalDiscCount(toIntLE(bytes));

        stream.read(bytes);
        setUserID(toIntLE(bytes));

        stream.read(bytes);
        setLastModifiedTime(toIntLE(bytes));

        stream.read(bytes);
        setBookmarkTime(toIntLE(bytes));

        // The only 8-byte field, read as a little-endian long between the ints.
        setDbid(JPotUtilities.readLong(stream, LE));

        stream.read(bytes);
        setCompound2(toIntLE(bytes));

        stream.read(bytes);
        setCompound3(toIntLE(bytes));

        stream.read(bytes);
        setArtworkSize(toIntLE(bytes));

        stream.read(bytes);
        setUnknown11(toIntLE(bytes));

        stream.read(bytes);
        setSampleRate2(toIntLE(bytes));

        stream.read(bytes);
        setUnknown13(toIntLE(bytes));

        stream.read(bytes);
        setUnknown14(toIntLE(bytes));

        stream.read(bytes);
        setUnknown15(toIntLE(bytes));

        stream.read(bytes);
        setUnknown16(toIntLE(bytes));

        // Subclasses override this hook to read fields past the base header; the base version
        // reads nothing.
        decodeVersionDependentStuff(stream);
    }

    @SuppressWarnings("unused")
    protected void decodeVersionDependentStuff(InputStream stream) throws IOException {
        // noop
    }

    public void encode(OutputStream stream) throws IOException {
        // The tag always comes from the fixed byte array, so a token read by decode is not echoed
        // back.
        stream.write(TOKEN_AS_CHARARRAY);

        writeInt(stream, LE, getLength());
        writeInt(stream, LE, getTotalLength());

        // Writes the number of children currently held, not the count read by decode, so the
        // header matches the children present at write time.
        writeInt(stream, LE, getElementCount());

        writeInt(stream, LE, getID());

        writeInt(stream, LE, getVisible());

        writeInt(stream, LE, getFileType());

        writeInt(stream, LE, getFlags1());

        writeInt(stream, LE, getDate());

        writeInt(stream, LE, getFilesize());

        writeInt(stream, LE, getDurationMillis());

        writeInt(stream, LE, getTrackNumber());

        writeInt(stream, LE, getTotalTrackCount());

        writeInt(stream, LE, getYear());

        writeInt(stream, LE, getBitrate());

        writeInt(stream, LE, getSamplerate());

        writeInt(stream, LE, getEmphasis());

        writeInt(stream, LE, getStartTime());

        writeInt(stream, LE, getStopTime());

        writeInt(stream, LE, getSoundCheck());

        writeInt(stream, LE, getPlayCounter());

        writeInt(stream, LE, getPlayCounter2());

        writeInt(stream, LE, getLastPlayedDate());

        writeInt(stream, LE, getDiscNumber());

        writeInt(stream, LE, getTotalDiscCount());

        writeInt(stream, LE, getUserID());

        writeInt(stream, LE, getLastModifiedTime());

        writeInt(stream, LE, getBookmarkTime());

        // The 8-byte identifier goes in the same place decode reads it.
        writeLong(stream, LE, getDbid());

        writeInt(stream, LE, getCompound2());

        writeInt(stream, LE, getCompound3());

        writeInt(stream, LE, getArtworkSize());

        writeInt(stream, LE, getUnknown11());

        writeInt(stream, LE, getSampleRate2());

        writeInt(stream, LE, getUnknown13());

        writeInt(stream, LE, getUnknown14());

        writeInt(stream, LE, getUnknown15());

        writeInt(stream, LE, getUnknown16());

        // A subclass hook for writing extra fields after the base header. It must stay in step
        // with decodeVersionDependentStuff.
        encodeVersionDependentStuff(stream);
    }

    protected void encodeVersionDependentStuff(OutputStream stream) throws IOException {
        // noop
    }

    public String getDataByType(int type) {

        // Returns the text of the first child whose type matches. String and URL objects are
        // decoded to text, and any other kind falls back to its toString. The result is null when
        // no child has that type. Each child is cast to AbstractDataObject.
        Iterator it = getElementIterator();
        while (it.hasNext()) {
            AbstractDataObject dataObject = (AbstractDataObject) it.next();
            if (dataObject.getType() == type) {
                if (dataObject instanceof StringDataObject) {
                    StringDataObject str = (StringDataObject) dataObject;
                    String data = str.getDataAsString();
                    return data;
                } else if (dataObject instanceof URLDataObject) {
                    URLDataObject url = (URLDataObject) dataObject;
                    String data = url.getDataAsString();
                    return data;
                }
                return dataObject.toString();
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TrackItem[");
        // Album, title and artist come from child lookups, so each may print as null.
        logString(buffer, "album", getAlbum());
        logString(buffer, "title", getTitle());
        logString(buffer, "artist", getArtist());

        logToken(buffer);
        logInt(buffer, "length", getLength());
        logInt(buffer, "totalLength", getTotalLength());
        logInt(buffer, "ID", getID());
        logInt(buffer, "visible", getVisible());
        logInt(buffer, "fileType", getFileType());
        // The stored date is turned into readable text by humanReadableDate before logging.
        logString(buffer, "date", JPotUtilities.humanReadableDate(getDate()));
        logInt(buffer, "filesize", getFilesize());
        logInt(buffer, "durationMillis", getDurationMillis());
        logInt(buffer, "trackNumber", getTrackNumber());
        logInt(buffer, "totalTrackCount", getTotalTrackCount());
        logInt(buffer, "year", getYear());
        logInt(buffer, "bitrate", getBitrate());
        logInt(buffer, "samplerate", getSamplerate());
        logInt(buffer, "playCounter", getPlayCounter());
        logInt(buffer, "lastPlayedDate", getLastPlayedDate());

        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Each of these getters searches the children by its fixed type number and returns null when
     * no child of that type exists.
     */
    public String getAlbum() {
        return getDataByType(3);
    }

    public String getArtist() {
        return getDataByType(4);
    }

    public String getComment() {
        return getDataByType(8);
    }

    public String getGenre() {
        return getDataByType(5);
    }

    public String getTitle() {
        return getDataByType(1);
    }

    /**
     * Float division keeps the fraction, so 3500 ms gives 3.5 seconds and 1250 ms gives 1.25.
     */
    public float getDuration() {
        // duration is stored in milliseconds; the result is in seconds
        return (((((float) (duration))) / (((float) (1000)))));
    }
}
