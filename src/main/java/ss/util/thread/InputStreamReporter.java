/*
 * Reads a stream to its end on a daemon thread, then logs everything read as one message under the
 * thread's name, or reports a read failure.
 */
package ss.util.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ss.util.log.DebugLog;

public class InputStreamReporter extends Thread {
	InputStream is;
	String name;
	
	public InputStreamReporter(String name, InputStream is) {
		this.is = is;
		this.name = name;
		this.setName(name + " reporter");
		this.setDaemon(true);
	}

	public void run() {
		try {
			String msg = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				// readLine strips line breaks, so lines "a" and "b" log as "ab".
				msg = msg + line;
			}
			if (! msg.equals("")) {
				DebugLog.println(getName() + " " + msg);
			}
		} catch (IOException e) {
			DebugLog.report(e, getName());
		}
	}
}
