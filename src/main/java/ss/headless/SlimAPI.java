package ss.headless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.bff.squeezeserver.exception.ConnectionException;

/**
 * Talks to the Logitech Media Server (SqueezeBox server) on this machine
 * through its command line interface.
 */
public class SlimAPI {
	static final String kHost = "localhost";
	static final int kCLIPort = 9090;
	static final int kTimeout = 10000;

	/** asks the media server to rescan its library */
	public static void rescanStatic() throws ConnectionException {
		command("rescan");
	}

	/** sends one CLI command and returns the server's answer line */
	static String command(String cmd) throws ConnectionException {
		Socket s = null;
		try {
			s = new Socket(kHost, kCLIPort);
			s.setSoTimeout(kTimeout);
			OutputStream os = s.getOutputStream();
			os.write((cmd + "\n").getBytes("UTF-8"));
			os.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String answer = in.readLine();
			if (answer == null)
				throw new ConnectionException("No answer from media server to " + cmd);
			return answer;
		} catch (IOException e) {
			throw new ConnectionException("Unable to reach media server at " + kHost + ":" + kCLIPort, e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
