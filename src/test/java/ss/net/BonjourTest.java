package ss.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.Headless;
import ss.supersync.Globals;
import ss.util.SimplePrefs;

/**
 * A headless server started by Headless.main registers its _supersync._tcp service under its
 * library name; a jmdns listener of the test sees it. Both are bound to the loopback address, so
 * nothing leaves the machine.
 */
public class BonjourTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headlessServerRegistersItsLibrary() throws Throwable {
		// Bonjour binds to the host name's addresses, or with none but loopback to jmdns's net.mdns.interface
		assumeTrue("the host name has an address beside loopback", Bonjour.getBroadcastList().isEmpty());
		System.setProperty("net.mdns.interface", "127.0.0.1");
		final List<ServiceInfo> found = new CopyOnWriteArrayList<ServiceInfo>();
		JmDNS listener = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		listener.addServiceListener("_supersync._tcp.local.", new ServiceListener() {
			public void serviceAdded(ServiceEvent e) {
				e.getDNS().requestServiceInfo(e.getType(), e.getName());
			}

			public void serviceRemoved(ServiceEvent e) {
			}

			public void serviceResolved(ServiceEvent e) {
				found.add(e.getInfo());
			}
		});
		int port = 5445;
		SimplePrefs config = new SimplePrefs();
		config.set("MUSIC_DIR", tmp.newFolder("music").getAbsolutePath());
		config.set("APP_DIR", tmp.newFolder("app").getAbsolutePath());
		config.set("PID_FILE", new File(tmp.getRoot(), "supersync.pid").getAbsolutePath());
		config.set("PORT", port);
		Headless.config = config;
		Thread server = new Thread(() -> Headless.main(new String[0]), "Headless");
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 60 && found.isEmpty(); i++)
			Thread.sleep(500);
		assertTrue("no _supersync._tcp service seen", !found.isEmpty());
		assertEquals(Globals.getInstance().libraryName, found.get(0).getName());
		assertEquals(port, found.get(0).getPort());
		listener.close();
	}
}
