package org.priverel.ipod;

import java.io.InputStream;

/**
 * The database file in memory, read as a stream whose position the elements can ask.
 */
public class BAS extends InputStream {

    final byte[] buf;

    int pos = 0;

    private int mark = 0;

    public BAS(byte[] buf) {
        this.buf = buf;
    }

    public int getPos() {
        return pos;
    }

    public int read() {
        if (pos >= buf.length)
            return -1;
        return buf[pos++] & 0xff;
    }

    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        if (pos >= buf.length)
            return -1;
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n) {
        if (n <= 0)
            return 0;
        int k = (int) Math.min(n, buf.length - pos);
        pos += k;
        return k;
    }

    public int available() {
        return buf.length - pos;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readlimit) {
        mark = pos;
    }

    public void reset() {
        pos = mark;
    }
}
