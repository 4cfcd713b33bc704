package ss.util.thread;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import ss.util.BugReport;
import ss.util.BugSender;
import ss.util.log.DebugLog;

/**
 * Deadlock watchdog: a daemon thread that looks for deadlocked threads now and then
 * and reports the first deadlock it finds.
 */
public class Deadlock implements Runnable {
	public static Deadlock instance = null;
	static final long kInterval = 15000;
	static final ThreadMXBean mx = ManagementFactory.getThreadMXBean();

	private volatile boolean running = true;
	private boolean reported = false;

	public static synchronized void start() {
		if (instance != null)
			return;
		instance = new Deadlock();
		Thread t = new Thread(instance, "Deadlock watchdog");
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.running = false;
			instance = null;
		}
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(kInterval);
			} catch (InterruptedException e) {
				return;
			}
			String d = findDeadlocks("\n");
			if (d != null && !reported && running) {
				reported = true;
				DebugLog.report("Deadlock detected:\n" + d);
				DebugLog.println(sendReport("Deadlock detected"));
			}
		}
	}

	/** the deadlocked threads with their stacks, or null when there are none */
	static String findDeadlocks(String lf) {
		long[] ids = mx.findDeadlockedThreads();
		if (ids == null)
			return null;
		StringBuilder out = new StringBuilder();
		for (ThreadInfo ti : mx.getThreadInfo(ids, true, true)) {
			if (ti == null)
				continue;
			out.append(ti.getThreadName()).append(" waits for ").append(ti.getLockName()).append(" held by ")
					.append(ti.getLockOwnerName()).append(lf);
			for (StackTraceElement e : ti.getStackTrace())
				out.append("    at ").append(e).append(lf);
		}
		return out.toString();
	}

	/** whether the watchdog runs and the deadlocks there are now */
	public static String inspect(String lf) {
		String d = findDeadlocks(lf);
		return (instance == null ? " watchdog off" : " watchdog on") + (d == null ? ", none" : lf + d) + lf;
	}

	/** sends a bug report with the deadlocks and threads; returns what came of it */
	public String sendReport(String why) {
		String d = findDeadlocks("\n");
		BugReport r = new BugReport(new Exception(why), "Deadlock");
		r.add("deadlock", d == null ? "none" : d);
		r.add("threads", ThreadInspector.inspectThreads());
		BugSender s = new BugSender(r);
		try {
			if (s.sendReport())
				return "Report sent. " + s.reportReply;
			return "Report not sent.";
		} catch (IOException e) {
			return "Report not sent: " + e.getMessage();
		}
	}
}
