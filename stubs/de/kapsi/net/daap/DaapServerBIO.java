// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the server on blocking sockets: one thread accepts, one thread per client connection.
package de.kapsi.net.daap;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DaapServerBIO implements DaapServer {
	final Library library;
	final DaapConfig config;
	final DaapRequestProcessor processor = new DaapRequestProcessor(new DaapResponseFactory());
	DaapStreamSource streamSource;
	DaapAuthenticator authenticator;
	final List<DaapConnection> connections = Collections.synchronizedList(new ArrayList<DaapConnection>());
	private final Set<Integer> sessions = new HashSet<Integer>();
	private final Random random = new Random();
	private ServerSocket socket;
	private volatile boolean running;

	public DaapServerBIO(Library library, DaapConfig config) {
		this.library = library;
		this.config = config;
	}

	public void setStreamSource(DaapStreamSource source) {
		streamSource = source;
	}

	public void setAuthenticator(DaapAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	boolean requiresAuthentication() {
		return config.getAuthenticationMethod() == DaapConfig.PASSWORD && authenticator != null
				&& authenticator.requiresAuthentication();
	}

	synchronized int newSession() {
		int id;
		do {
			id = 1 + random.nextInt(Integer.MAX_VALUE - 1);
		} while (!sessions.add(id));
		return id;
	}

	synchronized boolean isSession(int id) {
		return sessions.contains(id);
	}

	synchronized void endSession(int id) {
		sessions.remove(id);
	}

	public void bind() throws IOException {
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(config.getInetSocketAddress(), config.getBacklog());
	}

	public void run() {
		running = true;
		try {
			while (running) {
				Socket s = socket.accept();
				if (connections.size() >= config.getMaxConnections()) {
					s.close();
					continue;
				}
				DaapConnectionBIO c = new DaapConnectionBIO(this, s);
				connections.add(c);
				Thread t = new Thread(c, "DAAP connection " + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			if (running)
				e.printStackTrace();
		} finally {
			running = false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		running = false;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		for (DaapConnection c : getDaapConnections())
			((DaapConnectionBIO) c).close();
	}

	public int getNumberOfDaapConnections() {
		return connections.size();
	}

	public int getNumberOfAudioConnections() {
		int n = 0;
		for (DaapConnection c : getDaapConnections())
			if (c.audio)
				n++;
		return n;
	}

	public List<DaapConnection> getDaapConnections() {
		synchronized (connections) {
			return new ArrayList<DaapConnection>(connections);
		}
	}
}
