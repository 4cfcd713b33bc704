/*
 * Declares a progress-reporting contract built around an Eclipse IProgressMonitor, covering task
 * naming, work increments, printed messages, errors, visibility and cancellation.
 */
package ss.platform;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProgress {

	/**
	 * Reporting calls here may throw InterruptedException, so a caller inside a long loop must be
	 * ready to stop when one does.
	 */
	public abstract boolean needUpdate()
			throws InterruptedException;

	public abstract boolean canceled();

	/**
	 * Records a cancel, while canceled() only queries one.
	 */
	public abstract void userCanceled();

	public abstract boolean close();

	public abstract void setCancelable(boolean canCancel);

	public abstract void setTaskAsync(String name, String localString)
			throws InterruptedException;

	public abstract void worked(int i)
			throws InterruptedException;

	public abstract IProgressMonitor getProgressMonitor();

	public abstract void done();

	public abstract void setVisible(boolean visable);

	public abstract void println(String s)
			throws InterruptedException;

	public abstract void beginTask(String name, int count)
			throws InterruptedException;

	public abstract void setError(Throwable ex, String err);

	public abstract boolean isVerbose();

}
