/*
 * Runs one java.util.logging Handler, created lazily by init, that takes records from every Log
 * handed out by getLog and sends each message to the LogWindow, optionally to the console, and to
 * a LogFile that is opened on first use. register gives each logger name a numeric window category
 * through getID and caches it in nameHash, so publish can tag each message with its category. Once
 * init has run, the static helpers println, report and warning send text through the class's own
 * "DebugLog" logger; before that, println falls back to System.out and warning to System.err. All
 * callers share the static flags debug, stack, logToFile and logToConsole. publish also keeps the
 * most recent records that carry a throwable in errors.
 */
package ss.util.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import ss.gui.dialog.LogWindow;
import ss.supersync.Directories;
import ss.supersync.SuperSyncConstants;
import ss.util.NuUtils;

/**
 * This class allows for easy logging of debug information to the standard log
 * stream.
 * 
 */
public class DebugLog extends Handler implements SuperSyncConstants {

    // -------------------------------------------------------------------
    private static boolean stack = true;

    // -------------------------------------------------------------------

    public static boolean max = false;

    /**
     * Joined to Directories.instance.getLogDir() in getLogFile; once file has been opened,
     * changing this name no longer affects the LogFile that is already in use.
     */
    public static String logFileName = "supersync.txt";

    // should we log to a log file?
    static boolean logToFile = true;
    // should we log to the java console as well?
    static boolean logToConsole = false;

    /**
     * Opened lazily by logToFile on the first published message; it stays null while
     * Directories.instance is null or when opening it throws.
     */
    static LogFile file;

    /**
     * Only report and warning check this flag; publish and println send output whatever its value.
     */
    static boolean debug = true;

    /**
     * A bounded FIFO of records that carry a throwable, appended and trimmed to kMaxErrors in
     * publish; any access must hold the lock on this list, as publish and getErrors do.
     */
    public static LinkedList<LogRecord> errors = new LinkedList<LogRecord>();
    public static int kMaxErrors = 15;

    PrintWriter printWriter = null;

    /**
     * Only init constructs the handler, so every Log registered through getLog shares this one
     * handler.
     */
    private DebugLog() {
        super();
    }

    /**
     * Each call builds a new Log and registers it with the single handler; the first call also
     * triggers init through getInstance.
     */
    public static Log getLog(String className, String area) {
        return getInstance().register(new Log(className,null));
    }

    public static Log getLog(Class<?> className) {
        return getInstance().register(new Log(className.getName(),null));
    }

    /**
     * Stays null until init has run; println, report and warning test it to choose between the
     * logger and the standard streams.
     */
    private static Log logger = null;

    /**
     * Calls init on first use, so callers can ask for the handler without setting it up first.
     */
    public static DebugLog getInstance() {
        if (instance == null)
            init();
        return instance;
    }

    /**
     * Holds every unrecognised logger name seen so far, comma-separated; the whole list is printed
     * each time a new one is added.
     */
    String temp = "";

    // map a logger name to its log window category
    protected int getID(String name) {

        // The tests run in order and the first match wins: "iTunesPlayer" contains "Player" and
        // gets 5 before the "itunes" test is reached, and "GUIBonjour" gets 4 because Bonjour is
        // tested before GUI.
        if (name.equals("DaapConnectionBIO"))
            return 2;
        if (name.indexOf("kapsi") != -1)
            return 2;
        if (name.indexOf("Player") != -1)
            return 5;
        if (name.indexOf("DAAPServiceListener") != -1)
            return 1;
        if (name.indexOf("DaapClient") != -1)
            return 1;
        if (name.indexOf("Rendezvous") != -1)
            return 1;
        if (name.indexOf("Bonjour") != -1)
            return 4;
        if (name.indexOf("GUI") != -1)
            return 0;
        if (name.indexOf("APP") != -1)
            return 0;

        if (name.toLowerCase().contains("itunes"))
            return 6;

        if (name.equals("DebugLog"))
            return 0;
        if (name.equals("DaapServer"))
            return 2;
        if (name.equals("Server"))
            return 2;
        if (name.equals("Progress"))
            return 0;
        if (name.equals("TrackDownloader"))
            return 3;
        if (name.equals("Source"))
            return 0;
        if (name.equals("EventManager"))
            return 0;
        if (name.equals("QUEUE"))
            return 3;
        if (name.equals("TrackCopier"))
            return 3;
        if (name.indexOf("DaapServer") != -1)
            return 2;
        if (name.equals("Track"))
            return 0;
        if (name.indexOf("SiteMan") != -1)
            return 0;
        if (name.indexOf("AppleScript") != -1)
            return 8;
        if (name.toLowerCase().equals("tivo"))
            return 7;
        if (name.equals("UploadManager"))
            return 2;
        // Names that match no rule fall back to category 0.
        this.temp += name + ",";
        System.out.println("Unknown log type added: " + this.temp);
        return 0;
    }

    /**
     * getID runs only the first time a name is seen; after that the cached category in nameHash is
     * reused.
     */
    public Log register(Log log) {
        String name = log.getName();
        if (this.nameHash.get(name) == null) {
            LoggerNameHashObject l = new LoggerNameHashObject();
            int id = getID(name);
            l.color = id;
            l.id = id;
            this.nameHash.put(name, l);
        }
        // The handler is attached on every call, even when the name was already cached.
        log.addHandler(DebugLog.instance);
        return log;
    }

    /**
     * Category data for one logger name; register sets color and id to the same getID value, and
     * publish passes both to LogWindow.log.
     */
    class LoggerNameHashObject {
        int color;
        int id;
    }

    Hashtable<String, LoggerNameHashObject> nameHash = new Hashtable<String, LoggerNameHashObject>();

    public static void println(Throwable n) {
        DebugLog.report(n);
    }

    public static void setLogToFile(boolean b) throws IOException {
        logToFile = b;
    }

    /**
     * Flushes the open LogFile, if there is one, and then only builds the path from the log
     * directory and logFileName; it opens or creates nothing.
     */
    public static File getLogFile() {
        if (file != null)
            file.flush();
        return new File(Directories.instance.getLogDir(), logFileName);
    }

    public static boolean getLogToFile() {
        return logToFile;
    }

    public static boolean getLogToConsole() {
        return logToConsole;
    }

    public static String getLogFileName() {
        return logFileName;
    }

    public static void start() {

    }

    /***********************************************************************
     * If true report all exception stack traces and all standard exceptions to
     * the debug window. When false report only exception names and cause
     * 
     * @param state
     */
    public static void setDebugStack(boolean state) {
        stack = state;
    }

    /**
     * @return true if exception stack is to be shown
     * @see #setDebugStack(boolean)
     */
    public static boolean getDebugStack() {
        return stack;
    }

    /**
     * Enable or disable messages
     * 
     * @param v
     *            - true to enable debug log
     */
    public static void set(boolean v) {
        debug = v;
    }

    /**
     * Flips debug and returns the new value, for example true becomes false, and false is
     * returned.
     */
    public static boolean toggle() {
        set(!get());
        return get();
    }

    /**
     * is logging enabled
     * 
     * @return v - true if adebug log is enabled
     */
    public static boolean get() {
        return debug;
    }

    private static DebugLog instance = null;
    static CustomRecordFormatter formatter;

    /**
     * log an event.
     * 
     * @param msg
     * @param e
     */
    public void log(String msg, Throwable e) {
        DebugLog.report(e, msg);
    }

    /**
     * When a newline byte arrives, the bytes buffered before it are read into a string and the
     * buffer is cleared; the newline is then stored, so it starts the next buffered line.
     */
    static class ErrStream extends ByteArrayOutputStream {

        /**
         * Writes the specified byte to this byte array output stream.
         * 
         * @param b
         *            the byte to be written.
         */
        public synchronized void write(int b) {
            if (b == '\n') {
                String msg = new String(this.toByteArray());
                this.reset();

            }
            super.write(b);
        }

    }

    /**
     * Produces the formatted message, a platform line separator and, when the record carries a
     * throwable, "Throwable occurred: " followed by its full stack trace.
     */
    static class CustomRecordFormatter extends Formatter {
        @Override
        public String format(LogRecord r) {
            StringBuilder sb = new StringBuilder();

            sb.append(this.formatMessage(r)).append(
                    System.getProperty("line.separator"));
            if (r.getThrown() != null) {
                sb.append("Throwable occurred: "); //$NON-NLS-1$
                Throwable t = r.getThrown();
                PrintWriter pw = null;
                try {
                    StringWriter sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    sb.append(sw.toString());
                } finally {
                    if (pw != null)
                        try {
                            pw.close();
                        } catch (Exception e) {
                            // ignore
                        }
                }
            }
            return sb.toString();
        }
    }

    /**
     * Before init has created formatter, this returns only the record's raw message, with no
     * parameters filled in and no stack trace.
     */
    public static String toString(LogRecord i) {
        return formatter != null ? formatter.format(i) : i.getMessage();
    }

    public static void init() {
        if (DebugLog.instance == null) {
            // The instance must exist before getLog runs, because getLog goes through getInstance
            // and register, which read instance; otherwise getInstance would call init again.
            DebugLog.instance = new DebugLog();
            DebugLog.logger = DebugLog.getLog("DebugLog",
                    "General");

            // The formatter is stored statically as well so that toString(LogRecord) can use it.
            DebugLog.formatter = new CustomRecordFormatter();
            DebugLog.instance.setFormatter(DebugLog.formatter);

            // Checks that the two event name tables are the same length and that kEventNames has
            // 10 entries, and prints a warning to stderr when either check fails.
            if (SuperSyncConstants.kEventNames.length != SuperSyncConstants.kEventShortNames.length)
                System.err.println("evt name err");
            if (SuperSyncConstants.kEventNames.length != 10)
                System.err.println("evt name err");
        }
    }

    /**
     * Write an object to the trace log
     * 
     * @param string
     */
    public static void println(Object string) {
        // Before init, text goes straight to System.out; after init it becomes an INFO record, and
        // a null argument is logged as the text "null".
        if (DebugLog.logger == null)
            System.out.println(string);
        else
            DebugLog.logger.log(Level.INFO, string == null ? "null"
                    : string.toString());
    }

    /**
     * Format an exception and a human readable msg
     * 
     * @param error
     * @param why
     * @return
     */
    public static String format(Throwable error, String why) {
        // When error is null the result is just why. With stack off, why "load" and new
        // IOException("disk") give "load disk [java.io.IOException] "; with stack on, why is
        // followed by a space and the full printStackTrace text.
        StringBuffer buf = new StringBuffer(256);
        buf.append(why); // write material message
        if (error != null) {
            buf.append(" ");
            String msg = error.getMessage();
            if ((msg == null) || (msg.length() == 0)) {
                msg = error.toString();
            }
            if (!stack) {
                buf.append(msg);
                buf.append(" [");
                buf.append(error.getClass().getName()); // exception class name
                buf.append("] ");
            }
            if (stack) {
                StringWriter stringWriter = new StringWriter();
                StringBuffer writerBuffer = stringWriter.getBuffer();
                // Create an output stream to the StringBuffer
                PrintWriter out = new PrintWriter(stringWriter, false);
                error.printStackTrace(out); // write the exception's stack
                out.flush();
                buf.append(writerBuffer.toString());
            }
        }
        return buf.toString();
    }

    /**
     * Report an exception into the debug window and to system.err
     */
    public static String report(Throwable error, String why) {
        // The text is built and returned even when debug is off; only the output to the logger,
        // the LogWindow (category 0) and stderr depends on the flag.
        String err = DebugLog.format(error, why);
        if (debug) {
            if (DebugLog.logger != null)
                DebugLog.logger.log(Level.WARNING, err);
            LogWindow.log(0, Level.INFO, 0, err);
            System.err.println(err);
        }
        return err;
    }

    public static String stackTrace(Throwable e) {
        StringWriter s = new StringWriter();
        StringBuffer buf = s.getBuffer();
        PrintWriter out = new PrintWriter(s, false);
        if (e != null)
            e.printStackTrace(out);
        out.flush();
        return buf.toString();
    }

    public static String stackTrace(Throwable e, String lf) {
        String s = DebugLog.stackTrace(e);
        s = NuUtils.searchAndReplace(s, "\n", lf);
        s = NuUtils.searchAndReplace(s, "\r", lf);
        return s;
    }

    /**
     * Report an error to this debug logging window
     * 
     * @param h
     *            The message to log
     */
    public static void report(String h) {
        if (debug) {
            // Wrapping the text in a new Exception captures a stack trace of the caller's code
            // path, and "error" becomes the label in front of it.
            report(new Exception(h), "error");
        }
    }

    /***********************************************************************************************
     * Report a non critical error: the exception and the why
     * 
     * @param e
     * @param why
     */
    public static void warning(Throwable e, String why) {
        // Logs why and e.toString() joined by a colon at WARNING, without a stack trace; e must
        // not be null.
        if (debug) {
            if (DebugLog.logger == null)
                System.err.println(why + ":" + e.toString());
            else
                DebugLog.logger.log(Level.WARNING, why + ":" + e.toString());
        }
    }

    // === LOW LEVEL ROUTINES ========================================================================

    /**
     * Send a data buffer to the trace log in a hex listing
     * 
     * @param b
     */
    public static void printHex(byte[] b, int maxBytes) {
        // Only the first maxBytes bytes are written, each as Integer.toHexString of its unsigned
        // value with no padding or separator, so bytes 0x0A and 0xFF give "aff".
        String out = "";
        int len = b.length;
        if (len > maxBytes)
            len = maxBytes;
        for (int x = 0; x < len; x++) {
            int i = b[x] & 0xFF;
            out = out + (Integer.toHexString(i));
        }
        DebugLog.println(out);
    }

    public static void report(Throwable n) {
        DebugLog.report(n, "");
    }

    // ==== ROUTINES =============================================================================

    public static synchronized String getTimeString() {
        String string = null;

        try {
            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 4 to 19
            // give "MMM dd HH:mm:ss " with a trailing space; the fallback keeps the same
            // 16-character shape.
            string = new Date().toString().substring(4, 20);
        } catch (Exception e) {
            string = "??? ?? ??:??:?? ";
        }
        return string;
    }

    /**
     * Build a one-line stack trace of the current thread as
     * Class::method::line entries separated by commas.
     * 
     * @param frames_to_skip
     * @return
     */
    public static String getCompressedStackTrace(int frames_to_skip) {
        String trace_trace_tail = null;
        try {
            // Throwing and catching a fresh Exception captures the current thread's stack without
            // changing state anywhere else.
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] st = e.getStackTrace();
            for (int i = frames_to_skip; i < st.length; i++) {
                if (trace_trace_tail == null) {
                    trace_trace_tail = "";
                } else {
                    trace_trace_tail += ",";
                }
                String cn = st[i].getClassName();
                // Keeps only the part after the last dot; a class with no package is unchanged,
                // because lastIndexOf then returns -1.
                cn = cn.substring(cn.lastIndexOf(".") + 1);
                trace_trace_tail += cn + "::" + st[i].getMethodName() + "::"
                        + st[i].getLineNumber();
            }
            // Returns null rather than an empty string when frames_to_skip is equal to or greater
            // than the stack depth.
            return trace_trace_tail;
        }
    }

    // ==== CLASS MEMBER FUNCTIONS =======================================================================
    /**
     * called when we want to open the log file once
     */
    private void createLogFile() {
        // Any failure, including errors from LogFile, is printed and turns logToFile off, so
        // publish stops trying to write to the file.
        try {
            file = new LogFile(getLogFile(),
                    33554432L);
        } catch (Throwable e) {
            e.printStackTrace();
            logToFile = false;
        }
    }

    /**
     * log a message to the debug log
     * 
     * @param msg
     */
    private void logToFile(String msg) {
        assert (logToFile);
        // File creation waits until Directories.instance is set; messages published before that
        // reach the window and console but are not written to the file.
        if (file == null && Directories.instance != null)
            createLogFile();
        if (file != null)
            file.println(msg);
    }

    /**
     * Returns false when no LogFile has been opened yet; otherwise it returns the result of
     * LogFile.deleteFile.
     */
    public boolean deleteLogFile() {
        if (file != null) {
            boolean ok = file.deleteFile();
            return ok;
        }

        return false;
    }

    @Override
    public void publish(LogRecord record) {
        // Applies the level and filter set on this Handler before any work is done or any lock is
        // taken.
        if (!isLoggable(record))
            return;
        // Takes the lock so that lines from different threads reach the window and the file whole
        // and in the same order.
        synchronized (this) {
            LoggerNameHashObject l = this.nameHash.get(record.getLoggerName());

            String msg = record.getMessage();
            // A null or empty message is shown as "null".
            if ((msg == null) || (msg.length() == 0))
                msg = "null";

            Throwable t = record.getThrown();
            if (t != null) {
                if (msg == null)
                    msg = "";
                if (msg.length() > 0)
                    msg = msg + " ";
                msg = msg + t.getMessage() + " ";
                // Puts the stack trace on one line by replacing line breaks with ":", so it fits
                // in a single window row and a single file line.
                msg = msg + DebugLog.stackTrace(t, ":");
                if (logToConsole)
                    record.getThrown().printStackTrace();

                // store some errors
                synchronized (errors) {
                    errors.addLast(record);
                    // Drops the oldest records until at most kMaxErrors remain: with 15 stored,
                    // adding a 16th removes the first.
                    while(errors.size()>kMaxErrors){
                        errors.removeFirst();
                    }
                }

            }
            
            // Adds the id of the thread that logged the record, so console lines from different
            // threads can be told apart.
            if (logToConsole)
                System.out.println(msg + " [" + record.getThreadID() + "]");

            // Loggers that were never registered through register show in category 0.
            if (l != null) {
                LogWindow.log(l.id, record.getLevel(), l.color, msg);
            } else {
                LogWindow.log(0, record.getLevel(), 0,
                        msg);
            }

            if (logToFile) {
                logToFile(msg);
            }
        }

    }

    @Override
    public void flush() {
        // Flushes printWriter only when one is set; the LogFile is flushed through getLogFile.
        if (this.printWriter != null)
            printWriter.flush();
    }

    @Override
    public void close() throws SecurityException {
        // Clears the field after closing, so a second call does nothing.
        if (this.printWriter != null) {
            this.printWriter.close();
            this.printWriter = null;
        }
    }

    /**
     * Returns a copy taken under the errors lock, so callers can iterate it while publish keeps
     * changing the list.
     */
    public static Collection<LogRecord> getErrors() {
        ArrayList<LogRecord> l = new ArrayList<LogRecord>();
        synchronized (errors) {
            l.addAll(errors);
        }
        return l;
    }

    public static void logCritical(String string, Throwable exception) {
    }

}
