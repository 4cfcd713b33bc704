/*
 * Builds a text report of the threads found from the root thread group, followed by Deadlock's
 * inspection output.
 */
package ss.util.thread;

/**
 * Inspector utility to find all Java threads, including daemons.
 */

public class ThreadInspector {
	static String lf = "\n";

	public static void main(String[] args) {
	}

	public static ThreadGroup rootThreadGroup() {
		ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		ThreadGroup parentGroup;

		while ((parentGroup = rootGroup.getParent()) != null) {
			rootGroup = parentGroup;
		}

		return rootGroup;
	}

	public static String threadState(Thread t) {
		// Upper case means the flag is set, so a live daemon reads "DA".
		return t.getName() + " " + (t.isDaemon() ? "D" : "d") + (t.isAlive() ? "A" : "a");
	}

	public static String inspectThreads() {
		ThreadGroup rootThreadGroup = rootThreadGroup();
		Thread[] tArray = new Thread[rootThreadGroup.activeCount()];
		// Threads beyond the array length are skipped; count bounds the loop, since activeCount is
		// only an estimate.
		int count = rootThreadGroup.enumerate(tArray);
		String out = "Threads: " + count + lf;
		for (int i = 0; i < count; i++) {
			out = out + threadState(tArray[i]) + lf;
		}
		out = out + "Deadlock:";
		out = out + Deadlock.inspect(lf);
		return out;
	}

}
