/*
 * Extends java.util.logging.Logger with helpers that log warnings and info text, echoing to stderr
 * when Version.isBeta is set, and adds two file outputs. initFileHandler attaches an appending,
 * size-limited handler for supersync.txt held in a static field, so one handler serves all
 * instances; closeLogFile, eraseLogFile and quit detach, recreate or close it. logCritical writes
 * one record to its own dated file through a handler that exists only for that call.
 */
package ss.util.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import ss.supersync.Directories;
import ss.supersync.SuperSync;
import ss.supersync.Version;
import ss.util.DateParser;

public class Log extends Logger {
    /**
     * Byte limit for the supersync.txt handler created in initFileHandler.
     */
    private static final int MAX_LOG_SIZE = 100000;

    public static final Log getLog(Class<?> c) {
        return DebugLog.getLog(c);
    }

    public static final Log getLog(String c) {
        return DebugLog.getLog(c, null);
    }

    int classID = 0;

    public Log(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    @Override
    public void log(LogRecord record) {
        super.log(record);
    }

    public void error(Throwable t) {
        if (Version.isBeta)
            t.printStackTrace();
        log(Level.WARNING, t.getMessage(), t);
    }

    public void error(String m, Throwable t) {
        if (Version.isBeta) {
            System.err.println(m);
            t.printStackTrace();
        }
        log(Level.WARNING, m, t);
    }

    public void error(String m) {
        if (Version.isBeta)
            System.err.println(m);
        // A new Exception is attached so the record carries the caller's stack trace.
        log(Level.WARNING, m, new Exception(m));
    }

    public void println(Object o) {
        if (o == null)
            log(Level.INFO, "null");
        else
            log(Level.INFO, o.toString());
    }

    public void report(Throwable t) {
        if (Version.isBeta)
            t.printStackTrace();
        log(Level.WARNING, t.getMessage(), t);
    }

    public void report(Throwable t, String m) {
        if (Version.isBeta)
            t.printStackTrace();
        log(Level.WARNING, m, t);
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isTraceEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void log(String msg, Throwable e) {
        if (Version.isBeta && e != null)
            e.printStackTrace();
        log(Level.WARNING, msg, e);
    }

    public void trace(Object message) {
        // message must be non-null; a null value throws NullPointerException.
        log(Level.FINE, message.toString());
    }

    private static boolean useFileHandler = false;

    static FileHandler criticalLogFile;

    File logFileFile;

    /** Logs to a separate critical log file and returns its path, or null if it was not written */
    synchronized public String logCritical(String msg, Throwable t) {
        this.log(Level.SEVERE, msg, t);

        Logger criticalLogger = Logger.getLogger(this.getName());
        // Keeps the critical record from also reaching parent handlers.
        criticalLogger.setUseParentHandlers(false);

        // File name is built from the current date and placed in the application log directory.
        File logf = new File(Directories.instance.getLogDir(), "log_critical_"
                + DateParser.dateToFileName(DateParser.formatDate(true)) + ".log");

        try {
            synchronized (criticalLogger) {
                FileHandler criticalLogFileHandler = new FileHandler(logf.getAbsolutePath());
                criticalLogFileHandler.setFormatter(new SimpleFormatter());
                criticalLogger.addHandler(criticalLogFileHandler);

                // t must not be null: getCause would throw NullPointerException, which the
                // IOException catch does not handle.
                criticalLogger.log(Level.WARNING, "Method: " + msg + " Exception: " + t.getCause(), t);

                criticalLogger.addHandler(criticalLogFileHandler);
                criticalLogger.removeHandler(criticalLogFileHandler);
                // Closing releases the file at once, so the call leaves no open handler behind.
                criticalLogFileHandler.close();
            }
        } catch (IOException e) {
            report(e, "logCritical");
        }

        if (logf.exists()) {
            return logf.getAbsolutePath();
        }
        return null;
    }

    /**
     * Uses getMessage directly, so parameters are not filled in; "started" from logger ss.App on
     * thread 1 at INFO becomes "started [ss.App 1 INFO]".
     */
    static class SyncFormat extends SimpleFormatter {
        String lf = System.getProperty("line.separator");

        @Override
        public String format(LogRecord record) {
            String s = "";
            s += record.getMessage();

            s += " [" + record.getLoggerName() + " " + record.getThreadID() + " " + record.getLevel().getName() + "]" + lf;
            return s;
        }

    }

    /** Do this only once */
    synchronized public void initFileHandler() {
        // criticalLogFile is static, so once any instance installs it, calls on other instances
        // return here and leave their logFileFile null.
        if (criticalLogFile != null)
            return;

        logFileFile = new File(Directories.instance.getLogDir(), "supersync.txt");
        try {
            // Appends to the existing file, with one generation of at most MAX_LOG_SIZE bytes.
            criticalLogFile = new FileHandler(logFileFile.getAbsolutePath(), MAX_LOG_SIZE, 1, true);
            criticalLogFile.setFormatter(new SyncFormat());
            addHandler(criticalLogFile);
        } catch (IOException e) {
            report(e, "Error setting critical log file:" + logFileFile.getAbsolutePath());
        }
    }

    public File getLogFile() {
        return logFileFile;
    }

    synchronized public boolean eraseLogFile() {
        boolean ok = closeLogFile();
        // Only proceeds when closeLogFile found an existing file; the handler is detached and
        // closed first so the delete can succeed, then a new handler is installed.
        if (ok) {
            logFileFile.delete();
            initFileHandler();
        }
        return ok;
    }

    synchronized public boolean closeLogFile() {
        boolean ok = false;
        // Returns false when no file was set up or it no longer exists, leaving any handler
        // attached.
        if (logFileFile != null && logFileFile.exists()) {
            ok = true;
            if (criticalLogFile != null) {
                removeHandler(criticalLogFile);
                criticalLogFile.close();
                criticalLogFile = null;
            }
        }
        return ok;
    }

    synchronized public void quit() {
        if (criticalLogFile != null) {
            criticalLogFile.close();
            criticalLogFile = null;
        }
    }

    /**
     * Delegates to the application's global settings and relies on SuperSync.instance already
     * being set.
     */
    public static boolean moreClient() {
        return SuperSync.instance.getGlobals().moreClient();
    }

    public static boolean moreServer() {
        return SuperSync.instance.getGlobals().moreServer();
    }

    public static boolean moreTransfer() {
        return SuperSync.instance.getGlobals().moreTransfer();
    }

    public static boolean morePlayer() {
        return SuperSync.instance.getGlobals().morePlayer();
    }

    public static boolean moreBonjour() {
        return SuperSync.instance.getGlobals().moreBonjour();
    }

    public static boolean moreiTunes() {
        return SuperSync.instance.getGlobals().moreITunes();
    }
}
