/*
 * Collects java.util.logging records from Log objects and sends them to a size-limited file, the
 * console and the LogWindow, and also offers static helpers that format throwables and stack
 * traces. There is one shared handler, built on first use: getInstance calls init, which creates
 * it and registers an internal logger. register attaches that same handler to each Log passed in
 * and gives each logger name a window category through getID. Each published record is written to
 * the file first; if it then passes the handler's level filter, its text is built and kept in a
 * bounded list when it carries a throwable. It is then shown on the console and in the window.
 * Static flags such as debug, stack and logToFile are shared by all callers and take effect at
 * once.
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
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import ss.gui.dialog.LogWindow;
import ss.supersync.Directories;
import ss.supersync.SuperSyncConstants;
import ss.util.NuUtils;

/**
 * Logging handler that routes records to a log file, the console and the log window.
 */
public class DebugLogOld extends Handler implements SuperSyncConstants {
    /**
     * Thread id whose console output is tagged with [GUI].
     */
    private static long GUI_ThreadID = -1;

    /**
     * When true, format appends the full stack trace of a throwable; when false it appends only
     * the message and class name.
     */
    private static boolean stack = true;
    public static boolean max = false;
    public static String logFileName = "supersync.txt";
    /**
     * Cleared by createLogFile when the file cannot be opened, which turns off file output for
     * later records until setLogToFile sets it again.
     */
    static boolean logToFile = true;
    static boolean logToConsole = false;
    /**
     * Shared file handler, created on the first record that publish sends to the file.
     */
    static FileHandler file;
    /**
     * Gates report, report(String) and warning; when false they produce no output, though report
     * still returns the formatted text.
     */
    static boolean debug = true;
    /**
     * Most recent records that carried a throwable, oldest first; guarded by its own monitor in
     * publish and getErrors.
     */
    public static LinkedList<LogRecord> errors = new LinkedList<LogRecord>();
    /**
     * Cap on the errors list: with 15, adding a sixteenth record drops the oldest.
     */
    public static int kMaxErrors = 15;
    PrintWriter printWriter = null;

    private DebugLogOld() {
    }

    /**
     * Each call registers a new Log; its name is mapped to a window category only the first time
     * that name is seen.
     */
    public static Log getLog(String className, String area) {
        return getInstance().register(new Log(className, null));
    }

    /**
     * Uses the fully qualified class name, so getID's exact-match cases such as "Track" match only
     * classes in the default package; the substring cases still apply.
     */
    public static Log getLog(Class<?> className) {
        return getInstance().register(new Log(className.getName(), null));
    }

    private static Log logger = null;

    public static DebugLogOld getInstance() {
        if (instance == null)
            init();
        return instance;
    }

    String temp = "";

    /** Maps a logger name to a log window category. */
    protected int getID(String name) {
        // Checks run in order and the first match wins, so a name containing both "Player" and
        // "Bonjour" gets 5, not 4; "ss.gui.MainGUI" passes every earlier test and returns 0 at the
        // "GUI" check.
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
        if (name.equals("DebugLogOld"))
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

        // Unmatched names fall back to category 0; temp keeps every unknown name, so each new one
        // prints the whole list seen so far.
        temp += name + ",";
        System.out.println("Unknown log type added: " + temp);
        return 0;
    }

    public Log register(Log log) {
        String name = log.getName();
        // The category is computed once per distinct name; later registrations of that name reuse
        // the stored entry.
        if (nameHash.get(name) == null) {
            LoggerNameHashObject holder = new LoggerNameHashObject();
            int id = getID(name);
            holder.color = id;
            holder.id = id;
            nameHash.put(name, holder);
        }
        // Attaches the static singleton rather than this, so the handler must already exist, which
        // getLog ensures by going through getInstance.
        log.addHandler(instance);
        return log;
    }

    /**
     * Per-name routing data for LogWindow; register sets color and id to the same getID result.
     */
    class LoggerNameHashObject {
        int color;
        int id;
    }

    Hashtable<String, LoggerNameHashObject> nameHash = new Hashtable<String, LoggerNameHashObject>();


    public static void println(Throwable e) {
        report(e);
    }

    public static void setLogToFile(boolean enabled) throws IOException {
        logToFile = enabled;
    }

    public static File getLogFile() {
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


    public static void setDebugStack(boolean state) {
        stack = state;
    }


    public static boolean getDebugStack() {
        return stack;
    }

    public static void set(boolean value) {
        debug = value;
    }

    public static boolean toggle() {
        set(!get());
        return get();
    }

    public static boolean get() {
        return debug;
    }

    private static DebugLogOld instance = null;

    public void log(String msg, Throwable e) {
        report(e, msg);
    }

    static class ErrStream extends ByteArrayOutputStream {
        @Override
        synchronized public void write(int b) {
            if (b == '\n') {
                new String(this.toByteArray());
                this.reset();
            }
            super.write(b);
        }
    }

    /**
     * Writes the formatted message and a line separator, then any throwable's full stack trace;
     * used by the file handler and by this handler.
     */
    class CustomRecordFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {

            StringBuilder sb = new StringBuilder();
            sb.append(formatMessage(record)).append(
                    System.getProperty("line.separator"));
            if (null != record.getThrown()) {
                sb.append("Throwable occurred: "); //$NON-NLS-1$
                Throwable t = record.getThrown();
                PrintWriter pw = null;
                try {
                    StringWriter sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    sb.append(sw.toString());
                } finally {
                    try {
                        if (pw != null) {
                            pw.close();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            return sb.toString();
        }

    }

    CustomRecordFormatter getFormmater() {
        return new CustomRecordFormatter();
    }

    public static void init() {
        if (instance == null) {
            // instance is assigned before getLog runs, because getLog calls getInstance, which
            // would otherwise see null and enter init again.
            instance = new DebugLogOld();
            logger = getLog("DebugLogOld", "General");
            instance.setFormatter(instance.getFormmater());

            // Consistency checks on the event name tables from SuperSyncConstants; a mismatch only
            // prints a note to stderr.
            if (kEventNames.length != kEventShortNames.length)
                System.err.println("evt name err");
            if (kEventNames.length != 10)
                System.err.println("evt name err");
        }
    }

    public static void println(Object string) {
        // Before init has created the internal logger, output goes straight to stdout.
        if (logger == null)
            System.out.println(string);
        else
            logger.log(Level.INFO, string == null ? "null" : string.toString());
    }

    /**
     * With stack false, why "load" and an IOException with message "disk" give "load disk
     * [java.io.IOException] "; with stack true the printed trace takes that place, and its first
     * line already holds the class and message.
     */
    public static String format(Throwable error, String why) {
        StringBuffer buf = new StringBuffer(256);
        buf.append(why);

        if (error != null) {
            buf.append(" ");
            String msg = error.getMessage();
            // A missing or empty message falls back to toString, which at least names the
            // exception class.
            if (msg == null || msg.length() == 0)
                msg = error.toString();

            if (!stack) {
                buf.append(msg);
                buf.append(" [");
                buf.append(error.getClass().getName());
                buf.append("] ");
            }

            if (stack) { /** add stack trace or not */
                StringWriter stringWriter = new StringWriter();
                StringBuffer writerBuffer = stringWriter.getBuffer();
                PrintWriter out = new PrintWriter(stringWriter, false);
                error.printStackTrace(out);
                out.flush();
                buf.append(writerBuffer.toString());
            }
        }
        return buf.toString();
    }

    public static String report(Throwable error, String why) {
        String err = format(error, why);
        // The formatted text is returned even when debug is off, so callers can use it whatever
        // the flag.
        if (debug) {
            // The logger route reaches publish through the registered handler; the LogWindow and
            // stderr writes below happen directly.
            if (logger != null)
                logger.log(Level.WARNING, err);
            LogWindow.log(0, Level.INFO, 0, err);

            System.err.println(err);
        }
        return err;
    }

    public static String stackTrace(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        StringBuffer writerBuffer = stringWriter.getBuffer();
        PrintWriter out = new PrintWriter(stringWriter, false);
        if (e != null)
            e.printStackTrace(out);
        out.flush();
        return writerBuffer.toString();
    }

    /**
     * Replaces every \n and then every \r with lf, so a CRLF line end becomes two copies of lf.
     */
    public static String stackTrace(Throwable e, String lf) {
        String s = stackTrace(e);
        s = NuUtils.searchAndReplace(s, "\n", lf);
        s = NuUtils.searchAndReplace(s, "\r", lf);
        return s;
    }

    public static void report(String s) {
        if (debug)
            report(new Exception(s), "error");
    }

    /** Logs a non-critical error. */
    public static void warning(Throwable e, String why) {
        if (debug) {
            // Only the throwable's toString is logged, never its stack trace.
            if (logger == null)
                System.err.println(why + ":" + e.toString());
            else
                logger.log(Level.WARNING, why + ":" + e.toString());
        }
    }

    public static void printHex(byte[] bytes, int maxBytes) {
        String out = "";
        int len = bytes.length;
        if (len > maxBytes)
            len = maxBytes;
        for (int x = 0; x < len; x++) {
            int value = 255 & bytes[x];
            // Hex digits are not zero padded, so bytes 0x0A and 0x05 print as "a5"; at most
            // maxBytes bytes are shown.
            out += Integer.toHexString(value);
        }
        println(out);
    }

    public static void report(Throwable e) {
        report(e, ""); //$NON-NLS-1$
    }

    public static synchronized String getTimeString() {
        String string = null;
        try {
            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 4 to 19 are
            // "MMM dd HH:mm:ss " (for example "Jan 05 13:04:07 "); the fallback keeps the same
            // 16-character width.
            string = new Date().toString().substring(4, 20);
        } catch (Exception e) {
            string = "??? ?? ??:??:?? ";
        }
        return string;
    }

    /** Builds a one-line summary of the current call stack, skipping the first frames. */
    public static String getCompressedStackTrace(int frames_to_skip) {
        String trace_trace_tail = null;
        try {
            // Throwing and catching captures the current stack; frame 0 is this method, so
            // frames_to_skip of 1 starts at its caller.
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] st = e.getStackTrace();
            for (int i = frames_to_skip; i < st.length; i++) {
                if (trace_trace_tail == null)
                    trace_trace_tail = "";
                else
                    trace_trace_tail += ",";
                String cn = st[i].getClassName();
                cn = cn.substring(cn.lastIndexOf(".") + 1);
                // Each frame becomes SimpleName::method::line, joined by commas; the result stays
                // null when frames_to_skip is at least the stack depth.
                trace_trace_tail += cn + "::" + st[i].getMethodName() + "::" + st[i].getLineNumber();
            }
            return trace_trace_tail;
        }
    }

    private void createLogFile() {
        try {
            // One file limited to 32 MiB (33,554,432 bytes); with a count of 1, reaching the limit
            // makes the handler start the same file over.
            file = new FileHandler(getLogFile().getAbsolutePath(), 1024 * 1024 * 32, 1);
            file.setFormatter(new CustomRecordFormatter());
        } catch (Throwable e) {
            e.printStackTrace();
            logToFile = false;
        }
    }

    private void logToFile(LogRecord record) {
        if (file == null) {
            createLogFile();
            // Checked again because createLogFile clears logToFile on failure and leaves file
            // null.
            if (logToFile) {
                file.publish(record);
            }
        } else {
            file.publish(record);
        }
    }

    public void deleteLogFile() {
        // Does nothing if the file was never opened; otherwise the handler is closed before the
        // delete so the file is not held open.
        if (file != null) {
            file.close();
            getLogFile().delete();
            createLogFile();
        }
    }

    @Override
    public void publish(LogRecord record) {
        // File output happens before the isLoggable check, so the file also receives records below
        // this handler's level.
        if (logToFile)
            logToFile(record);
        if (!isLoggable(record))
            return;
        synchronized (this) {
            LoggerNameHashObject holder = nameHash.get(record.getLoggerName());
            String msg = record.getMessage();
            if (msg == null || msg.length() == 0) {
                msg = "null";
            }
            Throwable t = record.getThrown();
            if (t != null) {
                if (msg == null)
                    msg = "";
                if (msg.length() > 0)
                    msg += " ";
                // A message "Load failed" with IOException("disk") becomes "Load failed disk "
                // plus the trace with line breaks turned into colons, which keeps the entry on one
                // line.
                msg += t.getMessage() + " ";
                msg += stackTrace(t, ":");
                if (logToConsole)
                    record.getThrown().printStackTrace();
                synchronized (errors) {
                    errors.addLast(record);
                    // Trims from the front so only the latest kMaxErrors records remain.
                    while (errors.size() > kMaxErrors)
                        errors.removeFirst();
                }
            }
            if (logToConsole) {
                if (record.getThreadID() == GUI_ThreadID)
                    System.out.println(msg + " [GUI]");
                else
                    System.out.println(msg + " [" + record.getThreadID() + "]");
            }

            // Names that were never registered fall back to category and color 0.
            if (holder != null)
                LogWindow.log(holder.id, record.getLevel(), holder.color, msg);
            else {
                LogWindow.log(0, record.getLevel(), 0, msg);
            }
        }
    }

    @Override
    public void flush() {
        if (printWriter != null)
            printWriter.flush();
    }

    @Override
    public void close() throws SecurityException {
        if (printWriter != null) {
            printWriter.close();
            printWriter = null;
        }
    }

    public static Collection<LogRecord> getErrors() {
        // Returns a copy taken under the list's lock, so callers can iterate while publish keeps
        // adding.
        ArrayList<LogRecord> copy = new ArrayList<LogRecord>();
        synchronized (errors) {
            copy.addAll(errors);
        }
        return copy;
    }

    public static void logCritical(String string, Throwable exception) {
    }
}
