package org.priverel.elems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.priverel.ipod.BAS;

/**
 * A record of the iTunesDB: a 4 character token, the header length, the total length (or, for
 * the lists mhlt/mhlp/mhla, the number of children) and the fields of its header, followed by
 * its child records. Numbers are little-endian.
 * <p>
 * Header bytes that a subclass does not read, and bytes between the last child and the total
 * length, are kept as read and written back unchanged.
 */
public abstract class AbstractDBElement {

    public static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

    public static final ByteOrder BE = ByteOrder.BIG_ENDIAN;

    private static final byte[] NONE = new byte[0];

    protected static final Logger logger = Logger.getLogger(AbstractDBElement.class.getPackage().getName());

    private int length;

    private int totalLength;

    protected boolean totalLengthDirty = true;

    private final List<AbstractDBElement> elements = new ArrayList<AbstractDBElement>();

    private byte[] headerRest = NONE;

    private byte[] trailer = NONE;

    protected AbstractDBElement(int length) {
        this.length = length;
    }

    public abstract String getToken();

    /** the token read from the data, checked against the token of this element */
    protected void setToken(String token) {
        if (!getToken().equals(token)) {
            logger.warning("Expected " + getToken() + " but read " + token);
        }
    }

    /** reads the header fields of this element */
    public abstract void decode(InputStream stream) throws IOException;

    /** writes the header fields of this element */
    public abstract void encode(OutputStream stream) throws IOException;

    /** true if a record of this token is the next child of this element */
    protected abstract boolean isValidChild(String token);

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getTotalLength() {
        if (totalLengthDirty || !elements.isEmpty()) {
            totalLength = computeTotalLength() + trailer.length;
            totalLengthDirty = false;
        }
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    /** the header and the children */
    protected int computeTotalLength() {
        int result = getLength();
        for (AbstractDBElement e : elements) {
            result += e.getTotalLength();
        }
        return result;
    }

    protected void addElement(AbstractDBElement element) {
        elements.add(element);
        totalLengthDirty = true;
    }

    public int getElementCount() {
        return elements.size();
    }

    public Iterator<AbstractDBElement> getElementIterator() {
        return elements.iterator();
    }

    /** all elements below this one, depth first */
    public List<AbstractDBElement> findAllElements() {
        List<AbstractDBElement> result = new ArrayList<AbstractDBElement>();
        collect(result);
        return result;
    }

    private void collect(List<AbstractDBElement> result) {
        for (AbstractDBElement e : elements) {
            result.add(e);
            e.collect(result);
        }
    }

    /** the elements of class c below this one, depth first */
    public <T> List<T> findElementsByClass(Class<T> c) {
        List<T> result = new ArrayList<T>();
        for (AbstractDBElement e : findAllElements()) {
            if (c.isInstance(e))
                result.add(c.cast(e));
        }
        return result;
    }

    /** the string data object of the given type among the children */
    protected String findString(int type) {
        for (AbstractDBElement e : elements) {
            if (e instanceof StringDataObject && ((StringDataObject) e).getType() == type)
                return ((StringDataObject) e).getDataAsString();
        }
        return null;
    }

    /**
     * Reads this element and its children from the database.
     */
    public void decodeRecursively(BAS bas) throws IOException {
        int start = bas.getPos();
        totalLength = -1;
        decode(bas);
        int declaredTotal = totalLength;
        int headerEnd = start + getLength();
        if (bas.getPos() < headerEnd) {
            headerRest = readBytes(bas, headerEnd - bas.getPos());
        }
        String token;
        while ((token = peekToken(bas)) != null && isValidChild(token)) {
            AbstractDBElement child = createElement(token, bas);
            child.decodeRecursively(bas);
            addElement(child);
        }
        if (declaredTotal > 0) {
            int end = start + declaredTotal;
            if (end > bas.getPos() && end - bas.getPos() <= bas.available()) {
                trailer = readBytes(bas, end - bas.getPos());
            }
        }
        totalLengthDirty = true;
    }

    /**
     * Writes this element and its children.
     */
    public void encodeRecursively(OutputStream os) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream(getLength());
        encode(header);
        header.writeTo(os);
        int rest = getLength() - header.size();
        if (rest > 0) {
            int kept = Math.min(rest, headerRest.length);
            os.write(headerRest, 0, kept);
            writeZeroPadding(os, rest - kept);
        }
        for (AbstractDBElement e : elements) {
            e.encodeRecursively(os);
        }
        os.write(trailer);
    }

    /** the element for a child record of this token */
    protected AbstractDBElement createElement(String token, BAS bas) throws IOException {
        if (AbstractDataObject.TOKEN.equals(token))
            return AbstractDataObject.create(peekInt(bas, 12));
        if (TrackItem.TOKEN.equals(token))
            return new TrackItem();
        if (DataSet.TOKEN.equals(token))
            return new DataSet();
        if ("mhlt".equals(token))
            return new ElementList("mhlt", TrackItem.TOKEN);
        if ("mhla".equals(token))
            return new ElementList("mhla", AlbumItem.TOKEN);
        if (PlaylistHeader.TOKEN.equals(token))
            return new PlaylistHeader();
        if (Playlist.TOKEN.equals(token))
            return new Playlist();
        if (PlaylistItem.TOKEN.equals(token))
            return new PlaylistItem();
        if (AlbumItem.TOKEN.equals(token))
            return new AlbumItem();
        throw new IOException("Unknown element " + token);
    }

    private static String peekToken(BAS bas) {
        if (bas.available() < 4)
            return null;
        byte[] bytes = new byte[4];
        bas.mark(4);
        bas.read(bytes, 0, 4);
        bas.reset();
        return new String(bytes);
    }

    private static int peekInt(BAS bas, int offset) throws IOException {
        if (bas.available() < offset + 4)
            throw new IOException("Truncated element");
        byte[] bytes = new byte[4];
        bas.mark(offset + 4);
        bas.skip(offset);
        bas.read(bytes, 0, 4);
        bas.reset();
        return toIntLE(bytes);
    }

    protected static byte[] readBytes(InputStream is, int n) throws IOException {
        byte[] bytes = new byte[n];
        int read = 0;
        while (read < n) {
            int r = is.read(bytes, read, n - read);
            if (r < 0)
                throw new IOException("Truncated element");
            read += r;
        }
        return bytes;
    }

    protected static int readInt(InputStream is) throws IOException {
        return toIntLE(readBytes(is, 4));
    }

    protected static String readToken(InputStream is) throws IOException {
        return new String(readBytes(is, 4));
    }

    protected void readZeroPadding(InputStream is, int n) throws IOException {
        byte[] bytes = readBytes(is, n);
        for (int i = 0; i < n; i++) {
            if (bytes[i] != 0) {
                logger.fine("Non-zero padding in " + getToken());
                break;
            }
        }
    }

    protected void writeZeroPadding(OutputStream os, int n) throws IOException {
        if (n > 0)
            os.write(new byte[n]);
    }

    protected static int toIntLE(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(LE).getInt();
    }

    protected static int toIntBE(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(BE).getInt();
    }

    protected static byte[] fromInt(int value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    protected static void writeInt(OutputStream os, ByteOrder order, int value) throws IOException {
        os.write(fromInt(value, order));
    }

    protected static void writeLong(OutputStream os, ByteOrder order, long value) throws IOException {
        os.write(ByteBuffer.allocate(8).order(order).putLong(value).array());
    }

    protected static void writeToken(OutputStream os, String token) throws IOException {
        os.write(token.getBytes());
    }

    private static void separate(StringBuffer buffer) {
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '[')
            buffer.append(", ");
    }

    protected void logToken(StringBuffer buffer) {
        logString(buffer, "token", getToken());
    }

    protected void logInt(StringBuffer buffer, String name, int value) {
        separate(buffer);
        buffer.append(name).append('=').append(value);
    }

    protected void logString(StringBuffer buffer, String name, String value) {
        separate(buffer);
        buffer.append(name).append('=').append(value);
    }
}
