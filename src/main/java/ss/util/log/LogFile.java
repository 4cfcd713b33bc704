/*
 * Buffers text in memory and appends it to a file in batches, moving the file to a .prev copy once
 * it grows past a size limit. println and write queue byte chunks, and flush trims the file if
 * needed, then appends every queued chunk. flush is called directly, when the queue passes 100
 * chunks, and before length, delete and close work. Each instance built with the public
 * constructor is recorded in a static map keyed by its file.
 */
package ss.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import ss.supersync.Directories;
import ss.util.shop.FileShop;

public class LogFile {
    File src;

    /**
     * Pending chunks; guarded by their own lock, which write takes without the instance lock.
     */
    ArrayList<byte[]> todo = new ArrayList<byte[]>();

    static byte[] linefeed = (System.getProperty("line.separator")).getBytes();

    boolean stack = true;

    /**
     * A second LogFile for the same File replaces the first in this map.
     */
    static HashMap<File, LogFile> logs = new HashMap<File, LogFile>();

    private LogFile() {
        src = null;
    }

    /**
     * Size in bytes past which flush moves the file aside; zero or less turns trimming off.
     */
    long trim = 10 * 1024L;

    public LogFile(File f, long maxSize) {
        src = f;
        trim = maxSize;
        logs.put(f, this);
    }

    static Collection<LogFile> getLogs() {
        return logs.values();
    }

    synchronized public boolean deleteFile() {
        flush();
        try {
            // Opening without append truncates the file; success is judged by the resulting
            // length.
            FileOutputStream fos = new FileOutputStream(src, false);
            fos.close();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        boolean ok = src.length() == 0;
        if (!ok) {
            System.err.println("Unable to delete: " + src.getAbsolutePath());
        }
        return ok;
    }

    synchronized public void flush() {
        if (todo.size() == 0)
            return;
        if (src == null)
            return;
        try {
            trimIfNeeded();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        FileOutputStream fos = null;

        synchronized (todo) {
            try {
                fos = new FileOutputStream(src, true);
                for (byte[] b : todo)
                    fos.write(b);
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                // Cleared in finally, so chunks that failed to write are dropped, not retried.
                todo.clear();
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    synchronized public void println(Object value) {
        if (value != null) {
            write(value.toString().getBytes());
            write(linefeed);
            // Each value adds two chunks, so the 51st println takes the queue to 102 and triggers
            // a flush.
            if (todo.size() > 100)
                flush();
        }
    }

    public void logToFile(String text) {
        println(text);
    }

    public void openLogFile(File f) {
        // Pending text goes to the old file before src is switched.
        flush();
        src = f;
    }

    public void closeLogFile() {
        close();
    }

    public void write(byte[] bytes) {
        synchronized (todo) {
            todo.add(bytes);
        }
    }

    /** Moves the file to a .prev backup once it grows past the trim size. */
    synchronized private void trimIfNeeded() throws IOException {
        if (trim > 0 && src != null && src.exists()) {
            if (src.length() > trim) {
                // The backup always goes to the application log directory, whatever folder src is
                // in, and replaces any earlier backup.
                File backup = new File(Directories.instance.getLogDir(), src.getName() + ".prev");
                if (backup.exists()) {
                    backup.delete();
                }
                FileShop.copy(src, backup);
                src.delete();
            }
        }
    }

    synchronized public long getLength() {
        flush();
        return src != null ? src.length() : 0;
    }

    public void close() {
        flush();
    }

    public File getFile() {
        return src;
    }

    public void report(Throwable t, String message) {
        if (t != null) {
            println(t + " " + message);
            // A null throwable is logged as "report" plus the message.
            if (stack)
                println(stackTrace(t));
        } else
            println("report " + message);
    }

    /** Returns the stack trace of the exception as a string */
    public static String stackTrace(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        StringBuffer writerBuffer = stringWriter.getBuffer();
        PrintWriter out = new PrintWriter(stringWriter, false);
        if (e != null)
            e.printStackTrace(out);
        out.flush();
        return writerBuffer.toString();
    }
}
