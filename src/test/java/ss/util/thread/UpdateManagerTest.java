package ss.util.thread;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ss.gui.SuperSyncApp;
import ss.supersync.Globals;
import ss.supersync.GuiStart;

/**
 * Check for Updates in the desktop program (behind a licence that answers demo) with the updateURL
 * setting on 127.0.0.1: a small answer with a newer build is offered, a refused connection reported.
 */
public class UpdateManagerTest {

	@Test
	public void newerVersionIsOfferedAndRefusedConnectionReported() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 5440), 0);
		http.createContext("/", x -> {
			byte[] b = "{\"build\":99999999}".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		GuiStart.start(null);
		GuiStart.answering = false;
		Globals.getInstance().updateURL = "http://127.0.0.1:5440/update";
		SuperSyncApp.instance.checkUpdate(true);
		String offer = "" + GuiStart.answer("A new version of SuperSync is available");
		assertTrue(offer, offer.contains("A newer version of SuperSync is available"));
		Globals.getInstance().updateURL = "http://127.0.0.1:5441/update";
		SuperSyncApp.instance.checkUpdate(true);
		String refused = "" + GuiStart.answer("Check for Updates");
		assertTrue(refused, refused.contains("Unable to check for updates") && refused.contains("refused"));
		http.stop(0);
	}
}
