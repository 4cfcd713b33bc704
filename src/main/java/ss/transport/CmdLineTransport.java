/*
 * Starts a helper executable as a child process and drives it through a line protocol. Each
 * command is written as one line to the process input, and output lines are read until the first
 * one not starting with "#"; that trimmed line is the reply. Construction finds and starts the
 * executable, registers a shutdown hook that quits and kills it, then asks the process for its
 * pid. The volatile connecting and connected flags let other threads poll progress while connect
 * blocks inside exec. quit tears down the streams, removes the hook and clears the shared
 * instance, and every exchange is echoed into a static capped text buffer.
 */
package ss.transport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import ss.platform.IProgress;
import ss.platform.Platform;
import ss.supersync.Directories;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;

// Transport class
public class CmdLineTransport extends Thread {
	volatile boolean working = false;
	Process osaProcess; // armed when cmdline executed
	BufferedReader reader; // process output
	BufferedWriter writer; // process input
	static String lf = "\n";
	/**
	 * -1 means the process id is unknown or already killed; kill and quit run an OS kill command
	 * only when it is set.
	 */
	int pid = -1;
	volatile boolean connecting = false; // when connecting initially
	volatile boolean connected = false; // when connected
	volatile String cmdInProgress = "";

	/**
	 * Shared transcript of all traffic; println empties it once it passes 10240 characters and
	 * then keeps appending, so it holds only text since the last reset.
	 */
	public static StringBuffer iPhoneBuffer = new StringBuffer(10240);

	/**
	 * Set by getInstance and cleared by quit, so the next getInstance starts a fresh process.
	 */
	private static CmdLineTransport instance;

	public CmdLineTransport() throws Exception {
		println("create transport");
		startExecutable();
	}

	@Override
	public void finalize() {
		if (osaProcess != null)
			osaProcess.destroy();
	}

	/**
	 * Registered at most once per transport, so a JVM exit sends "quit" and then kills the child
	 * process; the quit call also tries to remove this hook, and that failure during shutdown is
	 * caught and printed there.
	 */
	static class shutdownHook extends Thread {
		final CmdLineTransport transport;

		shutdownHook(CmdLineTransport transport) {
			this.transport = transport;
		}

		@Override
		public void run() {
			System.err.println("shutdownHook:");
			if (transport != null) {
				System.err.println("process:" + transport);
				transport.quit(null);
				transport.kill();
			}
		}
	}

	private shutdownHook hook = null;

	/**
	 * Headless platforms are rejected; Windows uses an executable under "dll" relative to the
	 * working directory, other platforms use the Mac OS directory, and a missing file throws
	 * IOException.
	 */
	public static File getExecutable() throws IOException {
		File f = null;
		if (Platform.isHeadless()) {
			IOException e = new IOException("unimplemented for linux");
			e.printStackTrace();
			throw e;
		}
		if (Platform.isWindows()) {
			f = new File("dll", "supersync_iphone.exe").getCanonicalFile();
		} else {
			f = new File(Directories.instance.getMacOSDir(), "supersync_ios");
		}
		if (!f.exists())
			throw new IOException("library not found:" + f.getAbsolutePath());
		return f;
	}

	private void startExecutable() throws Exception {
		File f = getExecutable();
		if (osaProcess != null)
			throw new Exception("already started");
		String[] cmdarray = { f.getAbsolutePath(), "lf5" }; // NLS-external
		// A start failure whose message contains "Permission denied" makes the file executable and
		// retries once; any other failure propagates.
		try {
			osaProcess = Runtime.getRuntime().exec(cmdarray);
		} catch (Exception e) {
			String s = e.toString();
			if (!s.contains("Permission denied"))
				throw e;
			PlatformUtils.chmod(f);
			osaProcess = Runtime.getRuntime().exec(cmdarray);
		}

		InputStream is = osaProcess.getInputStream();
		reader = new BufferedReader(new InputStreamReader(is));

		OutputStream os = osaProcess.getOutputStream();
		writer = new BufferedWriter(new OutputStreamWriter(os));

		if (hook == null) {
			hook = new CmdLineTransport.shutdownHook(this);
			Runtime.getRuntime().addShutdownHook(hook);
		}

		// The pid query is the first command sent; a non-numeric reply leaves pid at -1, so kill
		// later only destroys the Process object.
		try {
			pid = Integer.parseInt(exec("pid").trim());
			println("running transport " + pid);
		} catch (NumberFormatException e) {
			println("Unable to determine pid:" + e);
		}
	}

	/** kill the executable */
	public void kill() {
		// Destroying the Process is followed by an explicit OS kill by pid (/bin/kill on Mac,
		// taskkill /F elsewhere), waited on to completion; pid is reset first so a repeated call
		// skips the command.
		if (osaProcess != null) {
			osaProcess.destroy();
			osaProcess = null;
		}
		if (pid != -1) {
			int thePid = pid;
			pid = -1;
			try {
				String[] mac = { "/bin/kill", thePid + "" }; // NLS-external
				String[] win = { "taskkill", "/F", "/PID", thePid + "" }; // NLS-external
				String[] cmd = Platform.isMac() ? mac : win;
				Process p = Runtime.getRuntime().exec(cmd);

				int result = p.waitFor();

				println("Kill supersync_iphone process: " + thePid + " result=" + result);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public String status() throws Exception {
		String s = exec("status");
		return s;
	}

	/**
	 * connecting stays true for the whole blocking exec and is cleared in finally even when exec
	 * throws; any reply other than "ok" is thrown as the exception message and leaves connected
	 * false.
	 */
	public void connect() throws Exception {
		connected = false;
		connecting = true;
		String result;
		try {
			result = exec("connect");
		} finally {
			connecting = false;
		}
		if (!"ok".equals(result)) {
			throw new IOException(result);
		}
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * True only when neither a connect is running nor one has succeeded.
	 */
	public boolean isDisconnected() {
		if (connected || connecting)
			return false;
		return true;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void disconnect() {
		if (this.isConnected()) {
			try {
				exec("disconnect");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Lines starting with "#" also go to the debug log; every line goes to the shared buffer.
	 */
	private void println(String s) {
		if (s.startsWith("#"))
			DebugLog.println(s);
		if (iPhoneBuffer != null) {
			if (iPhoneBuffer.length() > 10240)
				iPhoneBuffer.setLength(0);
			iPhoneBuffer.append(s + "\n");
		}
	}

	private String readLine() throws IOException {
		return reader.readLine();
	}

	/** throws if the command did not answer "ok" */
	public synchronized void execThrowNotOK(String cmd) throws IOException {
		String s = exec(cmd);
		if (!"ok".equals(s)) {
			DebugLog.println("exec error: " + s);
			throw new IOException(s);
		}
	}

	/**
	 * synchronized so exactly one command and reply pair is in flight. With no writer, either
	 * never started or after quit, "quit" is answered "ok" locally so quit can run twice; other
	 * commands throw.
	 */
	public synchronized String exec(String cmd) throws IOException {
		if (writer == null) {
			if ("quit".equals(cmd)) {
				return "ok";
			}
			throw new IOException("Not connected to iPhone for exec:" + cmd);
		}
		String s;
		println("iPhone> " + cmd);
		writer.write(cmd + lf);
		writer.flush();

		while (true) /* process non-responses */
		{
			s = readLine();
			/** null means the transport stream ended */
			if (s == null) {
				throw new IOException("Timed out (transport read null)");
			}
			println("iPhone< " + s);
			if (!s.startsWith("#")) /* ignore comment lines */
				break;
		}
		return s.trim();
	}

	/**
	 * Arguments are joined with single spaces and any containing a space are wrapped in quotes,
	 * e.g. {"getFile", "/a b", "/tmp/x"} becomes getFile "/a b" /tmp/x.
	 */
	public synchronized String exec(String[] cmdargs) throws IOException {
		String cmd = "";
		for (int x = 0; x < cmdargs.length; x++) {
			if (cmd.length() > 0)
				cmd += " ";
			cmd += (cmdargs[x].indexOf(' ') != -1 ? ("\"" + cmdargs[x] + "\"") : cmdargs[x]);
		}
		return exec(cmd);
	}

	public void getFile(String rfile, File dest) throws IOException {
		String[] arg = { "getFile", rfile, dest.getAbsolutePath() };
		String e = exec(arg);
		if (!"ok".equals(e))
			throw new IOException(e);
	}

	/**
	 * Waits out or kills a pending connect, sends "quit" when connected, then drops the streams,
	 * the hook and the shared instance, killing the process if its pid is still set.
	 */
	public void quit(IProgress progress) {
		println("quit entr");
		try {
			if (progress != null) {
				progress.setTaskAsync(null, "Closing iPhone/iPod accessor");
			}

			// exec is synchronized, so "quit" cannot be sent while connect holds the lock; off Mac
			// this polls every 500 ms for the connect to finish, on Mac the process is killed
			// instead.
			if ((this.isConnecting()) && pid != -1) {
				if (!Platform.isMac()) {
					while (isConnecting()) {
						println("waiting for windows executable to complete");
						try {
							Thread.sleep(500);
						} catch (Throwable e) {
						}
					}
				} else {
					kill(); // left in connecting mode;
				}
			}
			if (this.isConnected()) {
				try {
					String result = exec("quit");
					// An "ok" reply means the process exits by itself, so pid is cleared to skip
					// the final kill; any other reply forces a kill.
					if ("ok".equals(result))
						pid = -1;
					else {
						println("quit returned: " + result);
						kill();
					}
					if (progress != null) {
						progress.setTaskAsync(null, "Closed iPhone/iPod accessor");
					}
					osaProcess = null;
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
		}
		// With the streams cleared, later exec calls throw except "quit", which returns "ok".
		osaProcess = null;
		writer = null;
		reader = null;
		try {
			if (hook != null)
				Runtime.getRuntime().removeShutdownHook(hook);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		hook = null;
		instance = null;

		// Reached with pid still set when quit was never acknowledged, for example when not
		// connected.
		if (pid != -1) { // see if still alive
			kill();
		}
		println("quit exit");
	}

	public static CmdLineTransport getInstance() throws Exception {
		if (instance == null)
			instance = new CmdLineTransport();
		return instance;
	}

	public void startFind() throws IOException {
		execThrowNotOK("find");
	}

	public String drive() throws IOException {
		return exec("drives");
	}
}
