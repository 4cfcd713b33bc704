package ss.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import ss.platform.Platform;
import ss.util.log.DebugLog;

/**
 * A piece of work that runs on the SWT display thread. Subclasses override task();
 * run queues it, block waits for it, slow queues work that may take long (dialogs).
 * Without a display (headless) the work runs in the caller's thread.
 */
public abstract class SWTAsync implements Runnable {

	public static volatile boolean quit = false;

	private static Display display;
	private static Thread displayThread;

	/** tasks slower than this on the display thread are reported */
	private static final long kSlowMillis = 1000;

	/** name -> {count, total ms, max ms} */
	private static final HashMap<String, long[]> timeStats = new HashMap<String, long[]>();

	private final String name;
	private boolean isSlow = false;

	public SWTAsync(String name) {
		this.name = name;
	}

	public abstract void task();

	public void run() {
		long start = System.currentTimeMillis();
		try {
			task();
		} catch (Throwable e) {
			DebugLog.report(e, "SWTAsync task " + name);
		} finally {
			long took = System.currentTimeMillis() - start;
			addTime(took);
			if (took > kSlowMillis && !isSlow && inDisplayThread())
				DebugLog.println("SWTAsync: '" + name + "' held the display thread " + took + "ms");
		}
	}

	/**
	 * Remembers the display of the calling thread (none when headless).
	 */
	public static synchronized void initOnce() {
		if (display != null || Platform.isHeadless())
			return;
		display = Display.getCurrent();
		if (display != null)
			displayThread = display.getThread();
	}

	public static boolean inDisplayThread() {
		return displayThread != null && displayThread == Thread.currentThread();
	}

	private static boolean noDisplay() {
		return display == null;
	}

	/**
	 * Queues the task on the display thread and returns at once.
	 */
	public static void run(SWTAsync task) {
		if (noDisplay()) {
			task.run();
			return;
		}
		if (quit || display.isDisposed())
			return;
		display.asyncExec(task);
	}

	/**
	 * Queues a task that may take long (a dialog waiting for the user).
	 */
	public static void slow(SWTAsync task) {
		task.isSlow = true;
		run(task);
	}

	/**
	 * Runs the task on the display thread and waits until it is done.
	 */
	public static void block(SWTAsync task) {
		if (noDisplay() || inDisplayThread()) {
			task.run();
			return;
		}
		if (display.isDisposed())
			return;
		display.syncExec(task);
	}

	/**
	 * Runs the task in a thread of its own, so the display thread does not wait on it.
	 */
	public static void runOutsideGUI(SWTAsync task) {
		Thread t = new Thread(task, task.name);
		t.setDaemon(true);
		t.start();
	}

	public static void redrawComposite(final Control c) {
		run(new SWTAsync("redrawComposite") {
			public void task() {
				if (!c.isDisposed())
					c.redraw();
			}
		});
	}

	public static void assertGUI() {
		assert noDisplay() || inDisplayThread() : "not in the display thread";
	}

	public static void assertNot() {
		assert !inDisplayThread() : "in the display thread";
	}

	private void addTime(long took) {
		synchronized (timeStats) {
			long[] s = timeStats.get(name);
			if (s == null) {
				s = new long[3];
				timeStats.put(name, s);
			}
			s[0]++;
			s[1] += took;
			if (took > s[2])
				s[2] = took;
		}
	}

	public static String inspectTimeStats() {
		StringBuilder sb = new StringBuilder("SWTAsync times (count, total ms, max ms):\n");
		synchronized (timeStats) {
			ArrayList<String> names = new ArrayList<String>(timeStats.keySet());
			Collections.sort(names);
			for (String n : names) {
				long[] s = timeStats.get(n);
				sb.append(n).append(": ").append(s[0]).append(", ").append(s[1]).append(", ").append(s[2]).append("\n");
			}
		}
		return sb.toString();
	}
}
