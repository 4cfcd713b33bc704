/*
 * Extends the progress dialog with a read-only text log below the bar, a Run in Background button
 * and an optional log file. Lines from the worker are queued in strs and flushed in batches on the
 * GUI thread. Each flushed line goes to the file, the panel and Log. When the task ends, done does
 * not close the dialog. waitForUserClose instead turns the button into "Done" and runs a nested
 * event loop until the user closes the dialog, runs it in the background, or Globals.quitting is
 * set.
 */
package ss.gui.progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.supersync.Globals;

public class ProgressDialogExtended extends ProgressDialog implements
		IProgressLogger {

	Button runInBackgroundButton;
	Button detailsButton;
	StyledText textPanel;
	Point textAreaSize;
	final static int textAreaHeight = 300;

	final static int RUN_BACKROUND = 999;
	final static int CLOSE_ON_FINISH = 998;

	Composite textParent;
	boolean useCloseOnFinish = true;

	/**
	 * The base constructor already hands the plain dialog to the task; calling setProgress again
	 * makes the task report to this extended version.
	 */
	public ProgressDialogExtended(Shell parent, ProgressTaskThread t) {
		super(parent, t);
		_init();
		t.setProgress(this);
	}

	/**
	 * Gives the dialog a resizable, closable title bar, so the details panel can be enlarged.
	 */
	private void _init() {
		setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.RESIZE
				| getDefaultOrientation());
	}

	FileOutputStream logFile = null;
	/**
	 * Platform line separator as bytes in the default charset, written after each log line.
	 */
	byte[] lf = System.getProperty("line.separator").getBytes();

	/**
	 * Must run on the GUI thread because it touches the panel. A disposed or not yet created panel
	 * is skipped, but the file and Log still get the line.
	 */
	private void _println(String o) {
		logToFile(o);
		if ((textPanel != null) && !textPanel.isDisposed()) {
			textPanel.append(o);
			textPanel.append("\n");
		}
		log.println(o);
	}

	/**
	 * Lines waiting for the GUI thread; guarded by its own monitor.
	 */
	ArrayList<String> strs = new ArrayList<String>();

	/**
	 * The queue is copied and cleared under the lock, and the lines are printed outside it. A line
	 * added after the copy finds the list empty, which schedules a fresh flush. The caret is then
	 * moved to the end so the newest text stays in view.
	 */
	private void flush() {
		SWTAsync.run(new SWTAsync("Progress Dialog Ex println_quiet") {
			public void task() {
				String[] toFlush;
				synchronized (strs) {
					toFlush = new String[strs.size()];
					strs.toArray(toFlush);
					strs.clear();
				}
				for (String s : toFlush)
					_println(s);
				if ((textPanel != null) && !textPanel.isDisposed())
					textPanel.setSelection(textPanel.getText().length());
			}
		});
	}

	@Override
	public void println(String o) throws InterruptedException {
		println_quiet(o);
		throwIfCanceled();
	}

	/**
	 * Only the call that makes the list size 1 schedules a flush. If lines a, b and c arrive
	 * before the GUI runs, one flush prints all three.
	 */
	public void println_quiet(String o) {
		boolean doit = false;
		synchronized (strs) {
			strs.add(o);
			if (strs.size() == 1)
				doit = true;
		}
		if (doit)
			flush();
	}

	/**
	 * JFace passes a button's data as its id. Id 12 is the id that waitForUserClose sets on the
	 * Done button, so pressing it sets userClosed. RUN_BACKROUND hides the shell and sets
	 * runInBackground, which also ends the wait loop. Every id is then passed to the JFace
	 * handler.
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case 7:
			userClosed = true;
			break;
		case 12:
			userClosed = true;
			break;
		case 14:
			// Toggles the details panel. Its size is remembered before it is shrunk to zero, and
			// it is restored later, or set to 300 by 300 on first show.
			if (textPanel.isVisible()) {
				textPanel.setVisible(false);
				detailsButton.setText("Show Details");
				textAreaSize = textPanel.getSize();
				textPanel.setSize(0, 0);
			} else {
				textPanel.setVisible(true);
				detailsButton.setText("Hide Details");
				if (textAreaSize == null)
					textAreaSize = new Point(textAreaHeight, textAreaHeight);
				textPanel.setSize(textAreaSize);
			}
			// Both the parent and the shell are laid out again so the dialog adjusts to the new
			// panel size.
			textPanel.getParent().layout();
			textPanel.getParent().getShell().layout();
			break;
		case RUN_BACKROUND:
			getShell().setVisible(false);
			runInBackground = true;
			break;
		default:
			break;
		}
		super.buttonPressed(buttonId);
	}

	protected void createTextArea(Composite parent) {
		textParent = parent;
		int t = 3858;

		// The panel is read-only, spans two grid columns and takes any extra space, with a
		// preferred height of textAreaHeight.
		textPanel = new StyledText(parent, t);
		GridData gd = new GridData();
		gd.heightHint = textAreaHeight;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 2;
		textPanel.setLayoutData(gd);

		textPanel.setEditable(false);
		textPanel.setVisible(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control c = super.createDialogArea(parent);
		return c;
	}

	/**
	 * The text area is added after the standard contents, so it sits below the message and the
	 * bar.
	 */
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		createTextArea(parent);
		return c;
	}

	/**
	 * Replaces the standard buttons with Cancel and Run in Background. The inherited arrowCursor
	 * is created only once and reused.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createCancelButton(parent);
		runInBackgroundButton = createButton(parent, RUN_BACKROUND,
				"Run in Background", true);

		if (arrowCursor == null)
			arrowCursor = new Cursor(cancel.getDisplay(), SWT.CURSOR_ARROW);
		runInBackgroundButton.setCursor(arrowCursor);

	}

	/**
	 * Writes the cancel note into the panel instead of showing a message box, then pauses the
	 * caller for 500 ms; an interrupted sleep is ignored.
	 */
	public void operationWasCanceled() {
		println_quiet("Operation Canceled");
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
	}

	/**
	 * Returns at once if the user has already closed the dialog. Otherwise the dialog stays open
	 * after the task ends.
	 */
	public void waitForUserClose() {
		if (userClosed)
			return;
		if (useCloseOnFinish) {
			SWTAsync.slow(new SWTAsync("waitForUserClose") {

				public void task() {
					try {
						// Reduces the dialog's nesting count before the nested event loop starts
						// below.
						decrementNestingDepth();
						Shell s = getShell();
						if (s == null)
							return;
						boolean sdis = s.isDisposed();
						boolean pdis = ProgressDialogExtended.this.progressIndicator
								.isDisposed();
						if (!sdis && !pdis) {
							progressIndicator.done();
							runInBackgroundButton.setText("Done");
							runInBackgroundButton.setData(new Integer(12));
							s.setDefaultButton(runInBackgroundButton);
							runInBackgroundButton
									.setCursor(s.getDisplay().getSystemCursor(
											SWT.CURSOR_ARROW));
							cancel.setEnabled(false);
							clearCursors();
							// A nested event loop keeps the dialog responsive. A disposed shell or
							// userClosed returns without calling close. Only runInBackground or
							// Globals.quitting reaches close().
							while (!Globals.quitting && !runInBackground) {
								if (userClosed || s == null || s.isDisposed())
									return;
								Display d = s.getDisplay();
								if (!d.readAndDispatch())
									d.sleep();
							}
							close();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	String logFileLocation = "";

	/**
	 * An open log file is closed before the new one replaces it. If the file can't be created, the
	 * error goes into the panel and no location is kept.
	 */
	public void openLogFile(File f) {
		synchronized (this) {
			if (logFile != null)
				closeLogFile();
			try {
				logFile = new FileOutputStream(f);
				logFileLocation = f.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				println_quiet("Unable to create/open log file: " + e.toString());
				logFileLocation = "";
			}
		}
	}

	/**
	 * Writes the text and a line separator. The object's lock is held so open, write and close
	 * don't overlap. Without an open file nothing is written.
	 */
	public void logToFile(String text) {
		synchronized (this) {
			try {
				if (logFile != null) {
					logFile.write(text.getBytes());
					logFile.write(lf);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After closing, the file path is printed into the panel. A file that failed to open never
	 * prints a path.
	 */
	public void closeLogFile() {
		synchronized (this) {
			if (logFile != null) {
				try {
					logFile.close();
					if (logFileLocation.length() > 0)
						println_quiet("Log File: " + logFileLocation);
				} catch (IOException e) {
					e.printStackTrace();
				}
				logFile = null;
			}
		}
	}

	/**
	 * On the GUI thread, hides the dialog, marks its monitor canceled and sets userClosed, so
	 * waitForUserClose returns without waiting.
	 */
	public void abort() {
		SWTAsync.block(new SWTAsync("quit progress") {
			public void task() {
				Shell s = getShell();
				if (s == null)
					return;
				if (s.isDisposed())
					return;
				getShell().setVisible(false);
				getShell().setActive();
				getProgressMonitor().setCanceled(true);
				userClosed = true;
				waitForUserClose();
			}
		});
	}

	/**
	 * The log file is closed first, so its "Log File:" line appears before "Finished.". The closed
	 * flag makes any second call return early. Unlike the base class, this method does not close
	 * the dialog; waitForUserClose decides when it closes.
	 */
	public void done() {
		closeLogFile();
		synchronized (waitObj) {
			if (closed)
				return;
			closed = true;
			waitObj.notifyAll();
			lock = false;
		}
		println_quiet("Finished.");
		waitForUserClose();
	}

	public void toFront() {
		Shell s = getShell();
		if ((s != null) && !s.isDisposed()) {
			s.setVisible(true);
			s.setActive();
		}
	}

	volatile public boolean userClosed = false;
	volatile public boolean runInBackground = false;

	/**
	 * A dialog with no shell yet, or one already gone, counts as disposed.
	 */
	public boolean isDisposed() {
		Shell s = getShell();
		if (s == null)
			return true;
		return s.isDisposed();
	}
}
