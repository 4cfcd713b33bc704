/*
 * Runs a background job on its own thread while also acting as an IProgress, forwarding status
 * text, work units, log lines and completion to a wrapped IProgress supplied at construction or
 * through setProgress. Monitor updates are queued onto the SWT thread with SWTAsync.run, while
 * close waits for the UI thread with SWTAsync.block. Cancellation is cooperative: userCanceled
 * sets the canceled flag and interrupts this thread, and the job surfaces it through throwIfError,
 * which also rethrows any exception recorded with setError. A helper thread registered through
 * runSubThread counts as the progress thread for isProgress checks.
 */
package ss.gui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.util.log.DebugLog;

/**
 * A class that simulates the progress dialog using a progress task
 */
public class ProgressTaskThread extends Thread implements IProgress
{
	/**
	 * The wrapped progress that the forwarding methods write to; many of them skip their work when
	 * it is null.
	 */
	protected IProgress progress=null;
	public boolean canceled=false;
	public Exception exception=null;
	public String errStr="";
	public static ProgressTaskThread currentThread=null;
	boolean verbose=false;
	/**
	 * Extra thread started by runSubThread; isProgress treats calls from it like calls from this
	 * thread.
	 */
	Thread subThread=null;
	
    private ProgressTaskThread()
    {
    	super("");
    }
    
    public ProgressTaskThread(IProgress p,String name)
    {
    	super(name);
    	setProgress(p);
    }
    
    public ProgressTaskThread(String name)
    {
    	super(name);
    }

	public boolean isProgress() 
	{
		boolean t=Thread.currentThread().equals(this);
		if(!t&&subThread!=null)
			t=Thread.currentThread().equals(subThread);
		return t;
	}
	
	private void check()
	{
		// Only warns on stderr and the caller still goes ahead, so a call from another thread or
		// before setProgress is reported but not rejected.
		if(!isProgress()||progress==null)
			System.err.println("Error with progress ");
	}
	

	/**
	 * set the progress dialog to use for this task
	 * NOTE: do NOT call this multiple times as there is the race condition if called
	 * while a different thread is updating this progress dialog 
	 * @param p
	 */
	public void setProgress(IProgress p)
	{
		if(progress!=null&&p!=progress)
			System.err.println("Changing progress from "+progress+" to "+p);
		progress=p;
		/* the creator of the task thread knows best if is has a cancelable
		 * dialog 
		 */
		boolean cancancel=canCancel();
		p.setCancelable(cancancel);
	}
	
	
	public boolean canceled() {
		return canceled;
	}

	public IProgress getProgressDialog() {
		return progress;
	}

	public void setTask(String t,String s) throws InterruptedException
	{
		check();
		if(progress!=null)
			progress.setTaskAsync(t, s);
	}
	
	public boolean needUpdate() throws InterruptedException
	{
		check();
		if(progress!=null)
			return progress.needUpdate();
		return false;
	}
	
	public void beginWork(final String name,final int totalWork) 
	{
		check();
		if(progress!=null)
		{
			// Runs the monitor call later on the SWT thread, so beginWork returns without waiting
			// for the dialog to update.
			SWTAsync.run(new SWTAsync("begin work")
			{
				public void task() 
				{
					progress.getProgressMonitor().beginTask(name, totalWork);
				}
			});
		}
	}
	
	public void worked(final int i) throws InterruptedException 
	{
		check();
		// Zero units change nothing, so no SWT task is queued for them.
		if(i==0)
			return;
		SWTAsync.run(new SWTAsync("work")
		{
			public void task() 
			{
				progress.getProgressMonitor().worked(i);
			}
		});
	}
	
	public boolean isDone()
	{
		return !isAlive();
	}
	
	public boolean wasCanceled() {
		return canceled;
	}

	public void userCanceled() 
	{
		canceled=true;
		try
		{
			if(progress!=null)
				progress.setTaskAsync("Canceling...", null);
		}
		catch(InterruptedException e){}
		// Interrupting wakes the job from a sleep, wait or join (including the join loop in
		// runSubThread) so it can notice the canceled flag promptly.
		interrupt();
	}
	
	public boolean canCancel()
	{
		return true;
	}

	public void setError(Throwable th)
	{
		setError(th,null);
	}
	
	public void setError(Throwable th,String s)
	{		
		assert th!=null;
		// A null label falls back to the current thread's name for the log report only; errStr is
		// left as it was.
		if(s==null)
			s=Thread.currentThread().getName();
		else
			errStr=s;
		if(th==null)
		{
			exception=null;
			return;
		}
		else if(th instanceof Exception)
			exception=(Exception)th;
		else
		{
			assert false;
			// Non-Exception throwables are wrapped so exception keeps its Exception type for
			// throwIfError, keeping the message when it is non-empty and using a fixed text
			// otherwise.
			String m=th.getMessage();
			if(m!=null&&m.length()>0)
				exception=new Exception(m);
			else
				exception=new Exception("Uncaught throwable in ProgressTask");
		}
		if(progress!=null)
		{
			try{
				// Logging goes through println, which forwards the report to the wrapped progress.
				println("setError: "+DebugLog.report(th,s));
			}catch(InterruptedException e){e.printStackTrace();}
		}
	}
	
	
	public void throwIfError() throws Exception
	{
		// A recorded exception takes priority, so a job that both failed and was canceled reports
		// the failure.
		if(exception!=null)
			throw exception;
		if(wasCanceled())
			throw new Exception("Operation canceled");
	}
	
	public void setError(Exception e)
	{
		check();
		exception=e;
		// Unlike setError(Throwable,String), this overload leaves errStr unchanged when the
		// message is null and writes nothing to the log.
		if(e!=null&&e.getMessage()!=null)
			errStr=e.getMessage();
		return;
	}

	public void clearAsync() 
	{
		// Headless runs have no SWT display to post the task to.
		if(Platform.isHeadless())return;
		SWTAsync.run(new SWTAsync("clear progress")
		{
			public void task()
			{
				IProgress d=getProgressDialog();
				// Only the shell of a ProgressDialog is hidden; other IProgress kinds are left
				// alone and nothing is disposed.
				if(d!=null&&d instanceof ProgressDialog)
				{
					ProgressDialog pd=(ProgressDialog)d;
					Shell s=pd.getShell();
					if(s!=null&&!s.isDisposed())
						s.setVisible(false);
				}
			}
		});
	}
	
	public boolean close()
	{
		boolean ret=false;
		final IProgress d = getProgressDialog();
		if(d!=null)
		{
			ret=true;
			// block waits for the UI thread to run close, so the dialog is closed when this
			// returns true; false means no progress was attached.
			SWTAsync.block(new SWTAsync("begin work")
			{
				public void task()
				{
					d.close();
				}
			});
		}
		return ret;
	}

	public void setCancelable(boolean cancelable) 
	{
		progress.setCancelable(cancelable);
	}

	public void setTaskAsync(String task, String subtask)throws InterruptedException
	{
		setTask(task,subtask);
	}

	public IProgressMonitor getProgressMonitor()
	{
		return null;
		
	}

	public void done() {
		check();
		if(progress!=null)
			progress.done();
		
	}
	
	public void setVisible(boolean b)
	{
		if(progress!=null)
			progress.setVisible(b);
	}

	public void println(String o) throws InterruptedException 
	{
		check();
		if(progress!=null)
			progress.println(o);
	}

	public void beginTask(String state, int count) throws InterruptedException 
	{
		beginWork(state,count);
	}

	public boolean isVerbose()
	{
		check();
		return verbose;
	}

	public void runSubThread(Thread t) throws InterruptedException
	{
		assert subThread==null;
		subThread=t;
		subThread.start();
		// Polls with 500 ms joins instead of one join so that a cancel on the wrapped progress
		// ends the wait even while the helper thread is still running.
		while(subThread.isAlive()&&!progress.canceled())
		{
			subThread.join(500);
		}
	}

}
