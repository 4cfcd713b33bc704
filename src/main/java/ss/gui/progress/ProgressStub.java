/*
 * Provides progress reporting without a GUI, acting as its own IProgressMonitor. Reported text
 * goes to an optional log file and to an optional output stream. On the stream, each line starts
 * with a letter for its kind: p for println, t for task, s for subtask. Cancellation is a plain
 * flag. Bar updates, done and visibility calls are ignored.
 */
package ss.gui.progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import ss.platform.IProgress;
import ss.util.log.DebugLog;

public class ProgressStub implements IProgress, IProgressMonitor,
		IProgressLogger {

	/**
	 * With no display to throttle, every update is allowed.
	 */
	@Override
	public boolean needUpdate() throws InterruptedException {
		return true;
	}

	boolean canCancel = true;
	boolean wasCanceled = false;
	boolean done = false;

	public boolean verbose = false;

	FileOutputStream logFile = null;
	byte[] lf = System.getProperty("line.separator").getBytes();
	OutputStream outputStream = null;

	public ProgressStub() {
		super();
		System.currentTimeMillis();
	}

	public void setOutputStream(OutputStream o) {
		outputStream = o;
	}

	public boolean canceled() {
		return wasCanceled;
	}

	/**
	 * Ignored when setCancelable(false) was called; setCanceled still changes the flag directly.
	 */
	public void userCanceled() {
		if (canCancel)
			wasCanceled = true;
	}

	/**
	 * Only records that the stub finished; it always returns false.
	 */
	public boolean close() {
		done = true;
		return false;
	}

	public void setCancelable(boolean cancelable) {
		canCancel = cancelable;
	}

	@Override
	public void setTaskAsync(String task, String subtask)
			throws InterruptedException {
		if (task != null)
			setTaskName(task);
		if (subtask != null)
			subTask(subtask);
	}

	@Override
	public void worked(int i) {
	}

	@Override
	public IProgressMonitor getProgressMonitor() {
		return this;
	}

	@Override
	public void done() {
	}

	@Override
	public void setVisible(boolean b) {
	}

	@Override
	public void println(String o) throws InterruptedException {
		logToFile(o);
		netWrite('p', o);
	}

	@Override
	public void beginTask(String state, int count) {
		logToFile("Begin :" + state + " " + count);
	}

	@Override
	public void internalWorked(double work) {
	}

	@Override
	public boolean isCanceled() {
		return wasCanceled;
	}

	@Override
	public void setCanceled(boolean value) {
		wasCanceled = value;
	}

	@Override
	public void setTaskName(String name) {
		logToFile(name);
		netWrite('t', name);
	}

	/**
	 * An empty subtask name is not written to the file, but it is still sent to the stream.
	 */
	@Override
	public void subTask(String name) {
		if (name.length() > 0)
			logToFile(name);
		netWrite('s', name);
	}

	/**
	 * subTask("copy") writes "s:copy" and a line separator, then flushes. If any write fails, the
	 * error is reported and the stream is dropped, so later writes skip it. Synchronized so lines
	 * from different threads do not mix.
	 */
	private synchronized void netWrite(char c, String text) {
		if (outputStream != null) {
			try {
				outputStream.write(c);
				outputStream.write(':');
				outputStream.write(text.getBytes());
				outputStream.write(lf);
				outputStream.flush();
			} catch (Exception e) {
				DebugLog.report(e);
				outputStream = null;
			}
		}
	}

	public void openLogFile(File f) {
		synchronized (this) {
			if (logFile != null)
				closeLogFile();
			try {
				logFile = new FileOutputStream(f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the text and a line separator. With no open file nothing is written, and IO errors
	 * are only printed.
	 */
	public void logToFile(String text) {
		try {
			if (logFile != null) {
				synchronized (this) {
					logFile.write(text.getBytes());
					logFile.write(lf);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void closeLogFile() {
		synchronized (this) {
			if (logFile != null) {
				try {
					logFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				logFile = null;
			}
		}
	}

	/**
	 * Logs the message, if any, and then the text returned by DebugLog.report for the throwable.
	 */
	public void setError(Throwable th, String s) {
		if (s != null)
			logToFile(s);
		logToFile(DebugLog.report(th, s));
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}
}
