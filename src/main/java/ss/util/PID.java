/*
 * Keeps a single instance of a service running in two ways: a lock file holding this process's id,
 * and a static server socket bound to a fixed port. checkLock reads the id left by an earlier run,
 * createLock writes the current id and registers a shutdown hook, and releaseLock deletes the file
 * only if this object created it.
 */
package ss.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;

import ss.util.log.DebugLog;

public class PID {
	public final File lockFile;
	final ShutdownHookThread hook;
	private boolean created=false;
	static ServerSocket lockSocket;
	/**
	 * At JVM shutdown, run calls releaseLock on the enclosing PID, so the lock file is removed on
	 * a normal exit.
	 */
	class ShutdownHookThread extends Thread
	{
		final PID pid;
		public ShutdownHookThread(PID p)
		{
			pid = p;
		}
		@Override public void run()
			{
			 PID.this.releaseLock();
			}
	}	
	
	/**
	 * Reads the private "pid" field of the Process by reflection and throws if that class has no
	 * such field or access is refused.
	 */
	static int getPID(final Process process)
			  throws IllegalAccessException,
			           IllegalArgumentException
			           , NoSuchFieldException
			           , SecurityException
			{
				final Field field = process.getClass().getDeclaredField ("pid");
				field.setAccessible(true);
				return field.getInt(process);
			}
	@Override
	public String toString()
	{
		return "lock: "+lockFile+" created="+created 
		+" pid="+getPID()+" exist="+(lockFile!=null?lockFile.exists():"null");
	}
	public static int getPID() {
	    try {
	        // The runtime name usually looks like "1234@host", which gives 1234; a name without
	        // '@', non-numeric text or any thrown error gives 0.
	        String s = ManagementFactory.getRuntimeMXBean().getName();
	        if (s == null) return 0;
	        int ch = s.indexOf('@');
	        if (ch == -1) return 0;
	        String n = s.substring(0, ch);
	        return Integer.parseInt(n);
	    } catch (Throwable th) {
	        th.printStackTrace();
	        return 0;
	    }
	}
	
	public static void releasePortLock()
	{
		if (lockSocket != null) try {
			lockSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void setPortLock(String serviceName, 			
			int port) {
		try{
			// The socket stays bound in the static field until releasePortLock; if the port is
			// already taken, the process exits with -1.
			lockSocket= new ServerSocket(port);
		}
		catch (BindException ex)
		{
			DebugLog.report(ex,"Service bind check");
			System.err.println("service "+serviceName+" is already running. Please check for running instances. [lock port "+port+"]");
			System.exit(-1);
					
		}
		catch (Throwable ex)
		{
			DebugLog.report(ex,"Service check failed");
			System.err.println("service "+serviceName+" unable to bind lock port "+port+" "+ex);
			System.exit(-1);
		}
	}
	

	public PID(File f)
	{
		this.lockFile = f;
		this.hook = new ShutdownHookThread(this);
	}
	
	public int checkLock() throws IOException
	{
		FileInputStream fis=null;
		if (lockFile.exists())
			try{
			 fis = new FileInputStream(lockFile);
			 String pids = "";
			 // Only the first line is read; an empty one returns 0, and non-numeric text throws
			 // NumberFormatException.
			 while (true)
			 {
			  int c = fis.read();
			  if (c==-1 || c=='\n') break;
			  pids = pids+(char)c;
			 }
			  
			 if (pids.length()>0)
			 {
			  int pid = Integer.parseInt(pids.trim());
			  return pid;
			 }
			}
			finally
			{
			 if (fis!=null) fis.close();
			}
		return 0;
	}
	
	
	
	
	
	public void releaseLock()
	{
		if (created)
		{
			lockFile.delete();
			created=false;
		}
	}
	public int createLock() throws Exception
	{
		assert !created;
		// The flag is set before writing, and the hook is added in finally, so a partly written
		// file is still deleted at shutdown.
		created=true;
		int pid = getPID();
		FileOutputStream fos = null;
		try
		{
			lockFile.deleteOnExit();
			fos = new FileOutputStream(lockFile);
			String msg = pid+"\n";
			fos.write(msg.getBytes());
		}
		finally{
			Runtime.getRuntime().addShutdownHook(hook);
			if (fos != null) fos.close();
		}
		return pid;
	}
	
}
