package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data object (mhod): a 24 byte preface - token, header length, total length, type and two
 * unknown fields - followed by the data of its type.
 */
public abstract class AbstractDataObject extends AbstractDBElement {

    public static final String TOKEN = "mhod";

    protected static final byte[] EMPTY_DATA = new byte[0];

    private int type;

    private int unknown1 = 0;

    private int unknown2 = 0;

    /** the total length as read by decodePreface */
    protected int readTotalLength;

    protected AbstractDataObject(int length, int type) {
        super(length);
        this.type = type;
    }

    /** the data object for a record of this type */
    static AbstractDataObject create(int type) {
        if (type == 15 || type == 16)
            return new URLDataObject();
        if (type == 51)
            return new SPLRulesDataObject();
        // strings: title ... description, subtitle ... sort show (not 17, 26: binary), album strings
        if ((type >= 1 && type <= 14) || (type >= 18 && type <= 31 && type != 26) || (type >= 200 && type <= 204))
            return new StringDataObject();
        return new RawDataObject();
    }

    public final String getToken() {
        return TOKEN;
    }

    protected boolean isValidChild(String token) {
        return false;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUnknown1() {
        return unknown1;
    }

    public int getUnknown2() {
        return unknown2;
    }

    protected void decodePreface(InputStream is) throws IOException {
        setToken(readToken(is));
        setLength(readInt(is));
        readTotalLength = readInt(is);
        setTotalLength(readTotalLength);
        setType(readInt(is));
        unknown1 = readInt(is);
        unknown2 = readInt(is);
    }

    protected void encodePreface(OutputStream os) throws IOException {
        writeToken(os, TOKEN);
        writeInt(os, LE, getLength());
        writeInt(os, LE, getTotalLength());
        writeInt(os, LE, getType());
        writeInt(os, LE, getUnknown1());
        writeInt(os, LE, getUnknown2());
    }
}
