package ss.gui.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ss.gui.controls.GUI;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.util.thread.UpdateManagerTest;

/**
 * Preferences in the desktop program (behind a licence that answers demo): a server port and library
 * name typed on the Network page are written to preferences.xml and read back as the next start reads it.
 */
public class PreferencesDialogTest {

	@Test
	public void serverPortAndLibraryNameAreKept() throws Exception {
		UpdateManagerTest.start();
		File prefs = Directories.instance.getPrefsFile();
		byte[] before = prefs.exists() ? Files.readAllBytes(prefs.toPath()) : null;
		try {
			GUI.display.asyncExec(() -> EventManager.instance.showPreferences());
			UpdateManagerTest.answer("Preferences", "Library Name", "Kept Library", "Preferred Port", "5443");
			String xml = "";
			for (int i = 0; i < 20 && !xml.contains("5443"); i++, Thread.sleep(500))
				xml = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
			assertTrue(xml, xml.contains("<listenPort value=\"5443\"/>") && xml.contains("<libraryName value=\"Kept Library\"/>"));
			Globals.create(); // as CommandLine's start-up reads them
			assertEquals(5443, Globals.getInstance().listenPort);
			assertEquals("Kept Library", Globals.getInstance().libraryName);
		} finally { // the preferences as they were, for the other tests
			if (before != null)
				Files.write(prefs.toPath(), before);
			else
				prefs.delete();
		}
	}
}
