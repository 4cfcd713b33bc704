/*
 * Runs a ProgressTaskThread behind a JFace modal progress dialog and gives that thread the
 * IProgress calls it uses to report status and check for cancellation. doProgressTask builds the
 * dialog on the SWT thread, hands it to the task and opens it. runTask then forks
 * LongRunningOperation, which starts the task thread and joins it. Status updates from the worker
 * are passed to the GUI through SWTAsync, and task names are coalesced so at most one update is
 * pending. The static currentProgress and progressParent fields track the single active dialog and
 * are reset whenever a dialog closes.
 */
package ss.gui.progress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.util.log.Log;

public class ProgressDialog extends ProgressMonitorDialog implements
		IProgress {
	static Log log = Log.getLog("Progress");

	boolean lock = false;

	/**
	 * The dialog now running, or null; set by the constructor and cleared by clearCurrent.
	 */
	public static ProgressDialog currentProgress = null;

	/**
	 * Stack traces recorded when a dialog becomes current and when doProgressTask starts;
	 * setCurrent prints them if a second dialog appears while one is still active.
	 */
	static Exception progressParent;
	static Exception progressParent2;
	static String debug = "";

	boolean verbose = false;

	public ProgressTaskThread getTask() {
		return progressTaskThread;
	}

	ProgressTaskThread progressTaskThread = null;

	public static void doProgressTask(ProgressTaskThread t) throws Exception {
		doProgressTask(null, t, false);
	}

	public static void doProgressTask(Shell s, ProgressTaskThread t)
			throws Exception {
		doProgressTask(s, t, false);
	}

	/**
	 * Same as doProgressTask, but any failure of the task is printed instead of thrown.
	 */
	public static void doProgressTaskIgnoreErrors(final Shell s,
			final ProgressTaskThread t) {
		try {
			doProgressTask(s, t, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the dialog's monitor first, then tells the task thread, so cancellation checks that
	 * go through the monitor already see it.
	 */
	public void userCanceled() {
		super.cancelPressed();
		progressTaskThread.userCanceled();
	};

	/**
	 * The whole dialog lifecycle runs inside SWTAsync.block. Once that returns, the task's own
	 * stored error, if any, is rethrown by throwIfError.
	 */
	public static void doProgressTask(final Shell s,
			final ProgressTaskThread t, final boolean extended)
			throws Exception {
		assert t != null;
		assert !Platform.isHeadless();

		// Records who started this task, so an overlapping dialog can be traced back to it.
		progressParent2 = new Exception(t.getName());
		SWTAsync.block(new SWTAsync("doProgressTask") {
			public void task() {
				ProgressDialog dialog = null;
				try {
					if (extended)
						dialog = new ProgressDialogExtended(s, t);
					else
						dialog = new ProgressDialog(s, t);
					if (t != null) {
						String firstTask = t.getName();
						// Becomes the label that LongRunningOperation passes to monitor.beginTask.
						dialog.message = firstTask;
					}
					// The task must know its dialog before runTask starts the thread, or its first
					// reports would have no target.
					t.setProgress(dialog);

					dialog.open();
					dialog.getShell().setText(t.getName());
					dialog.runTask();

				} finally {
					// Clears the static tracking even when opening or running throws, so the next
					// dialog does not report a false overlap.
					clearCurrent();
				}
			}
		});
		t.throwIfError();
	}

	void setMinimum(int c) {
	}

	void setMaximum(int c) {
	}

	/**
	 * Time in milliseconds at which needUpdate last returned true; zero forces the next call to
	 * return true.
	 */
	long timer = 0;

	final static String USER_CANCELED_MESSAGE = "User Canceled";

	/**
	 * Throttles redraws to one every 100 ms. With timer at 1000, a call at 1050 returns false and
	 * a call at 1101 returns true and moves timer to 1101. Cancellation is only checked when the
	 * call returns true.
	 */
	public boolean needUpdate() throws InterruptedException {
		final long now = System.currentTimeMillis();
		final long delta = now - timer;
		if (delta > 100) {
			timer = now;
			throwIfCanceled();
			return true;
		} else
			return false;
	}

	public void clearTimer() {
		timer = 0;
	}

	public void println(String o) throws InterruptedException {
		throwIfCanceled();
	}

	public boolean canceled() {
		return getProgressMonitor().isCanceled();
	}

	/**
	 * A null monitor is treated as not canceled.
	 */
	public void throwIfCanceled(IProgressMonitor m) throws InterruptedException {
		if ((m != null) && m.isCanceled())
			throw new InterruptedException(USER_CANCELED_MESSAGE);
	}

	public void throwIfCanceled() throws InterruptedException {
		throwIfCanceled(getProgressMonitor());
	}

	/**
	 * -1 is the value of IProgressMonitor.UNKNOWN, so the bar shows activity without a known
	 * total.
	 */
	public void beginTaskUndefined(String state) throws InterruptedException {
		beginTask(state, -1);
	}

	public void beginTask(final String state, final int count)
			throws InterruptedException {
		final IProgressMonitor m = getProgressMonitor();
		SWTAsync.run(new SWTAsync("progress dialog begin") {
			public void task() {
				m.beginTask(state, count);
			}
		});
		// Yields so the GUI thread gets a chance to apply the new task before the worker
		// continues.
		Thread.yield();
		throwIfCanceled(m);
	}

	public void worked(final int count) {
		final IProgressMonitor m = getProgressMonitor();
		SWTAsync.run(new SWTAsync("progress dialog worked") {
			public void task() {
				m.worked(count);
			}
		});
	}

	volatile boolean sendEvent = true;
	volatile String saveTask = null;
	volatile String saveSubTask = null;
	volatile Object saveLock = new Object();

	/**
	 * Shared GUI-side half of setTaskAsync. It takes the latest saved names and reopens sendEvent
	 * under saveLock, so the next call schedules a new update. A null name leaves the current
	 * label as it is.
	 */
	final SWTAsync asyncTask = new SWTAsync("progress task") {
		public void task() {
			String task, subtask;
			synchronized (saveLock) {
				task = saveTask;
				subtask = saveSubTask;
				sendEvent = true;
			}
			IProgressMonitor m = getProgressMonitor();
			if (task != null)
				m.setTaskName(task);
			if (subtask != null)
				m.subTask(subtask);
		}
	};

	/**
	 * Coalesces updates. The first call after an update sees sendEvent true, claims it and
	 * schedules asyncTask. Later calls only overwrite saveTask and saveSubTask. If A, B and C
	 * arrive before the GUI runs, one update runs and shows C. A null monitor makes the call a
	 * no-op.
	 */
	public void setTaskAsync(String task, String subtask)
			throws InterruptedException {
		IProgressMonitor m = getProgressMonitor();
		if (m == null)
			return;

		throwIfCanceled(m);
		boolean doit = false;
		synchronized (saveLock) {
			saveTask = task;
			saveSubTask = subtask;
			if (sendEvent == true) {
				doit = true;
				sendEvent = false;
			}
		}

		// A task with no subtask is also sent to println. Here that only checks cancellation, and
		// subclasses log it. Errors from println are ignored.
		if (task != null && (subtask == null || subtask.length() == 0)) {
			try {
				println(task);
			} catch (Exception e) {
			}
		}

		if (doit)
			SWTAsync.run(asyncTask);
	}

	Shell shell;

	/**
	 * Runs on the dialog's forked thread. It blocks there until the task thread finishes. A
	 * canceled monitor is reported as InterruptedException, so runTask takes its cancel path.
	 */
	class LongRunningOperation implements IRunnableWithProgress {
		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
			monitor.beginTask(message, IProgressMonitor.UNKNOWN);

			if (progressTaskThread != null) {
				progressTaskThread.start();
				progressTaskThread.join();
			}
			monitor.done();
			if (monitor.isCanceled())
				throw new InterruptedException("The operation was canceled");
		}
	}

	boolean showUserCanceledDialog = false;

	public void operationWasCanceled() {
		if (showUserCanceledDialog)
			MessageDialog.openInformation(shell, "Canceled",
					"Operation was caneled.");
	}

	Throwable runException = null;

	/**
	 * Every failure is logged and stored in runException. An InvocationTargetException also shows
	 * an error box, and a cancel goes to operationWasCanceled. The finally block calls done() in
	 * every case.
	 */
	public void runTask() {
		try {
			final IRunnableWithProgress task = new LongRunningOperation();
			boolean canCancel = progressTaskThread.canCancel();
			run(true, canCancel, task);
		} catch (InvocationTargetException e) {
			log.report(e);
			MessageDialog.openError(shell, "Error", e.getMessage());
			runException = e;
		} catch (InterruptedException e) {
			runException = e;
			log.report(e);
			operationWasCanceled();
		} catch (Throwable e) {
			runException = e;
			log.report(e);
		} finally {
			done();
		}
	}

	protected void init(Shell is) {
		shell = is;
		setOpenOnRun(true);
	}

	/**
	 * Only reports an overlap and never refuses it; the newest dialog always replaces
	 * currentProgress.
	 */
	private void setCurrent() {
		if (currentProgress != null) {
			System.err.println("Error with setCurrent in Progress Dialog:");
			if (progressParent2 != null)
				progressParent2.printStackTrace();
			if (progressParent != null)
				progressParent.printStackTrace();
		}
		currentProgress = this;
		progressParent = new Exception(progressTaskThread.getName());
	}

	private static void clearCurrent() {
		currentProgress = null;
		progressParent = null;
		progressParent2 = null;
	}

	/**
	 * A null parent falls back to the active shell of Display.getCurrent(), so this must run on
	 * the SWT thread. The shell field still receives the original parent, which may be null.
	 */
	public ProgressDialog(Shell parent, ProgressTaskThread t) {
		super(parent != null ? parent : Display.getCurrent().getActiveShell());
		progressTaskThread = t;

		setCurrent();

		init(parent);
	}

	void setSelection(int x) {
	}

	/**
	 * Hides the shell before the JFace close, then clears the static tracking. Must run on the GUI
	 * thread.
	 */
	public boolean close() {
		SWTAsync.assertGUI();
		Shell s = getShell();
		if (s != null && !s.isDisposed())
			s.setVisible(false);
		boolean b = super.close();
		clearCurrent();
		return b;
	}

	/**
	 * Marks the dialog closed and wakes any thread waiting on waitObj before closing it.
	 */
	public void done() {
		synchronized (waitObj) {
			closed = true;
			waitObj.notifyAll();
			lock = false;
		}
		close();
	}

	/**
	 * The shell is captured on the calling thread, and the disposed check is repeated on the GUI
	 * thread before it is used.
	 */
	public void setVisible(final boolean b) {
		final Shell s = getShell();
		SWTAsync.run(new SWTAsync("setVisible") {
			public void task() {
				if (s != null && !s.isDisposed())
					s.setVisible(b);
			}
		});
	}

	/**
	 * Only the throwable is kept, where runTask's errors are also stored; the message is not used.
	 */
	public void setError(Throwable th, String s) {
		runException = th;
	}

	/**
	 * Guarded by waitObj; set once done has run.
	 */
	boolean closed = false;
	Object waitObj = new Object();

	public boolean isVerbose() {
		return progressTaskThread.isVerbose();
	}

}
