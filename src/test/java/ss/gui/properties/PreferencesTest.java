package ss.gui.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.automate.AutomateManager;
import ss.gui.SuperSyncApp;
import ss.gui.canvas.TrackInfoCanvas;
import ss.gui.controls.GUI;
import ss.gui.dialog.BugReportDialog;
import ss.playlists.PreferenceTabs;
import ss.sources.rescan.RescanOptions;
import ss.sources.rescan.RescanOptions.OPT;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.GuiStart;
import ss.supersync.SuperSync;
import ss.util.shop.FontShop;

/**
 * The desktop program started on settings an earlier run saved, with a music folder as its local
 * library; its Preferences as the user meets them. A server port and library name typed on the Network
 * page are written to preferences.xml and read back as the next start reads it.
 */
public class PreferencesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/** the window as the start left it, before a test's Preferences OK applies the settings again */
	static String window;

	@BeforeClass
	public static void start() throws Exception {
		File app = new File(System.getenv("APPDATA"), "SuperSync");
		app.mkdirs();
		for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
			new File(app, f).delete();
		Files.writeString(new File(app, "preferences.xml").toPath(), "<SuperSync><last_version value=\"20150701\"/><colorScheme value=\"0\"/>"
				+ "<fontSizeChoice value=\"Bigger\"/><showArtwork value=\"true\"/><enableServer value=\"false\"/></SuperSync>");
		GuiStart.start(null);
		window = GuiStart.onGui(() -> SuperSyncApp.instance.trackTable.getTable().getFont().getFontData()[0].getHeight() + " " + GuiStart.find(GUI.shell, TrackInfoCanvas.class, null).isVisible());
		File music = tmp.newFolder("music");
		Files.copy(PreferencesTest.class.getResourceAsStream("/audio/tone.mp3"), new File(music, "tone.mp3").toPath());
		GuiStart.openLocal(music, 1);
	}

	@AfterClass
	public static void forgetSettings() {
		Directories.instance.getPrefsFile().delete(); // the next test class starts as a new user
	}

	@Test
	public void savedSettingsComeBackAfterARestart() throws Exception {
		assertEquals(0, Globals.getInstance().getColorScheme());
		assertEquals("Bigger", Globals.getInstance().fontSize.name());
		String saved = Files.readString(Directories.instance.getPrefsFile().toPath());
		assertTrue(saved, saved.matches("(?s).*<colorScheme value=\"0\"/>.*<fontSizeChoice value=\"Bigger\"/>.*")
				|| saved.matches("(?s).*<fontSizeChoice value=\"Bigger\"/>.*<colorScheme value=\"0\"/>.*"));
		assertEquals("table font height, artwork shown", FontShop.tableFont().getFontData()[0].getHeight() + " true", window);
	}

	@Test
	public void settingsSavedTwiceKeepTheirLength() throws Exception {
		Globals.save();
		long once = Directories.instance.getPrefsFile().length();
		Globals.save();
		assertEquals(once, Directories.instance.getPrefsFile().length());
	}

	@Test
	public void schedulePageLetsOkThrough() throws Exception {
		GuiStart.answering = false;
		PreferencesDialog.lastOpenedPropertyPage = PreferenceTabs.kScheduleID.ordinal();
		GUI.display.asyncExec(() -> PreferencesDialog.open(GUI.shell));
		Thread.sleep(4000); // the dialog checks its page each heartbeat
		Button ok = GuiStart.onGui(() -> {
			for (Shell s : GUI.display.getShells())
				if (s.isVisible() && "Preferences".equals(s.getText()))
					return (Button) GuiStart.find(s, Button.class, GUI.i18n.getTranslation("BUTTON_OK"));
			return null;
		});
		assertTrue("OK of the Schedule page", GuiStart.onGui(() -> ok.isEnabled()));
		GUI.display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
		GuiStart.answering = true;
	}

	@Test
	public void scheduleRescanChoicesAreKept() throws Exception {
		RescanOptions o = AutomateManager.instance.getOptions().getRescanOptions();
		o.set(OPT.ADD, true); // the Schedule page's two boxes, ticked
		o.set(OPT.DEL, true);
		Globals.save(); // as Preferences' OK saves them
		o.clear();
		Globals.create(); // as the next start reads them
		assertTrue(o.inspect(), o.add() && o.remove());
	}

	@Test
	public void serverStartsWhenEnabledInPreferences() throws Exception {
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SuperSync Server starter")))
			Thread.sleep(200); // the start-up's (server off) is through
		Globals g = (Globals) Globals.getInstance().clone();
		g.enableServer = true;
		g.listenPort = 5411;
		GuiStart.onGui(() -> { // Preferences' OK: the core takes the settings, then the GUI its part (slow on a big library)
			SuperSync.instance.applyGlobals(g);
			Thread.sleep(1000);
			return null;
		});
		int code = 0;
		for (int i = 0; i < 40 && code == 0; i++) {
			Thread.sleep(500);
			try {
				code = ((HttpURLConnection) new URL("http://127.0.0.1:5411/check-server").openConnection()).getResponseCode();
			} catch (Exception notYet) {
			}
		}
		assertTrue("no server on 5411", code > 0);
	}

	@Test
	public void serverPortAndLibraryNameAreKept() throws Exception {
		File prefs = Directories.instance.getPrefsFile();
		byte[] before = prefs.exists() ? Files.readAllBytes(prefs.toPath()) : null;
		GuiStart.answering = false;
		try {
			GUI.display.asyncExec(() -> EventManager.instance.showPreferences());
			GuiStart.answer("Preferences", "Library Name", "Kept Library", "Preferred Port", "5443");
			String xml = "";
			for (int i = 0; i < 20 && !xml.contains("5443"); i++, Thread.sleep(500))
				xml = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
			assertTrue(xml, xml.contains("<listenPort value=\"5443\"/>") && xml.contains("<libraryName value=\"Kept Library\"/>"));
			Globals.create(); // as CommandLine's start-up reads them
			assertEquals(5443, Globals.getInstance().listenPort);
			assertEquals("Kept Library", Globals.getInstance().libraryName);
		} finally { // the preferences as they were, for the other tests
			GuiStart.answering = true;
			if (before != null)
				Files.write(prefs.toPath(), before);
			else
				prefs.delete();
		}
	}

	@Test
	public void ctrlBracketAfterPreferencesClosedIsNoError() throws Exception {
		GuiStart.answering = false;
		try {
			GUI.display.asyncExec(() -> EventManager.instance.showPreferences());
			GuiStart.answer("Preferences"); // OK closes it
			assertTrue(GuiStart.waitFor(() -> GuiStart.onGui(() -> {
				for (Shell s : GUI.display.getShells())
					if ("Preferences".equals(s.getText()))
						return false;
				return true;
			}), 20));
			GuiStart.onGui(() -> { // Ctrl+] typed in the main window
				Event e = new Event();
				e.stateMask = SWT.CTRL;
				e.keyCode = ']';
				GUI.shell.notifyListeners(SWT.KeyDown, e);
				return null;
			});
		} finally {
			GuiStart.answering = true;
		}
	}

	@Test
	public void bugReportSettingsLeaveOutThePassword() throws Exception {
		Globals.getInstance().lastCloudPass = "cloud secret";
		Globals.save();
		GuiStart.answering = false;
		try {
			GUI.display.asyncExec(() -> BugReportDialog.submitFeedback(GUI.shell));
			String[] report = { null };
			assertTrue(GuiStart.waitFor(() -> (report[0] = GuiStart.onGui(() -> {
				for (Shell s : GUI.display.getShells()) {
					Button settings = (Button) GuiStart.find(s, Button.class, "Settings");
					if (settings != null) { // "Send more details...": Settings ticked
						settings.setSelection(true);
						settings.notifyListeners(SWT.Selection, new Event());
						GuiStart.find(s, StyledText.class, null).dispose(); // the description box, before the report's
						String text = ((StyledText) GuiStart.find(s, StyledText.class, null)).getText();
						s.close();
						return text;
					}
				}
				return null;
			})) != null, 20));
			assertTrue(report[0], report[0].contains("<lastCloudPass value=\"\"/>"));
		} finally {
			GuiStart.answering = true;
		}
	}
}
