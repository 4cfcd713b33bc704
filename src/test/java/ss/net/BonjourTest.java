package ss.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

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

import ss.headless.HeadlessTest;
import ss.supersync.Globals;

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
		HeadlessTest.start(tmp, tmp.newFolder("music"), port, true);
		for (int i = 0; i < 60 && found.isEmpty(); i++)
			Thread.sleep(500);
		assertTrue("no _supersync._tcp service seen", !found.isEmpty());
		assertEquals(Globals.getInstance().libraryName, found.get(0).getName());
		assertEquals(port, found.get(0).getPort());
		listener.close();
	}
}
