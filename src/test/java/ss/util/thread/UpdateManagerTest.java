package ss.util.thread;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.license.LicenseManager;
import ss.supersync.Globals;
import ss.supersync.SyncLoader;
import ss.supersync.SyncLoaderTest;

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
		start();
		Globals.getInstance().updateURL = "http://127.0.0.1:5440/update";
		SuperSyncApp.instance.checkUpdate(true);
		String offer = "" + answer("A new version of SuperSync is available");
		assertTrue(offer, offer.contains("A newer version of SuperSync is available"));
		Globals.getInstance().updateURL = "http://127.0.0.1:5441/update";
		SuperSyncApp.instance.checkUpdate(true);
		String refused = "" + answer("Check for Updates");
		assertTrue(refused, refused.contains("Unable to check for updates") && refused.contains("refused"));
		http.stop(0);
	}

	/** starts the desktop program as a user does behind a licence that answers demo; waits for its main window */
	public static void start() throws Exception {
		LicenseManager.im = SyncLoaderTest.DemoLicense.class;
		Thread gui = new Thread(() -> SyncLoader.main(new String[0]), "SyncLoader");
		gui.setDaemon(true);
		gui.start();
		assertTrue("main window did not open", answer(null) != null);
	}

	/**
	 * Waits for the dialog with the title, types each value into the field after the label that
	 * starts with the key before it (key, value, ...), presses its default button and returns its
	 * words. Without a title: answers every dialog so, until the main window shows.
	 */
	public static String answer(String title, String... input) throws Exception {
		final String[] seen = { null };
		for (int i = 0; i < 240 && seen[0] == null; i++) {
			Thread.sleep(500);
			final Display d = GUI.display;
			if (d != null && !d.isDisposed())
				d.syncExec(() -> {
					for (Shell s : d.getShells())
						if (s == GUI.shell)
							seen[0] = title == null && s.isVisible() ? "" : seen[0];
						else if (s.isVisible() && (title == null || title.equals(s.getText()))) {
							seen[0] = title == null ? seen[0] : words(s, input);
							Button b = s.getDefaultButton();
							if (b != null)
								d.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
						}
				});
		}
		return seen[0];
	}

	private static String words(Control c, String[] input) {
		String w = c instanceof Shell ? ((Shell) c).getText() : c instanceof Label ? ((Label) c).getText() : "";
		Control[] in = c instanceof Composite ? ((Composite) c).getChildren() : new Control[0];
		for (int i = 0; i < in.length; i++) {
			w += "\n" + words(in[i], input);
			for (int k = 0; k + 1 < input.length && in[i] instanceof Label && i + 1 < in.length; k += 2)
				if (((Label) in[i]).getText().startsWith(input[k]) && in[i + 1] instanceof Text)
					((Text) in[i + 1]).setText(input[k + 1]);
		}
		return w;
	}
}
