package ss.gui.configwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.gui.controls.GUI;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.IPodSource;
import ss.sources.Source;
import ss.supersync.GuiStart;
import ss.tracks.Track;

/**
 * Remote > Configure Remote Library..., kind "iPod/iPhone/iPad", the iPod's top folder (laid out like a
 * mounted iPod, its iTunesDB as IPodDatabaseTest reads it) as location, Finish: the iPod is the remote library.
 */
public class IPodWizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void buttons(Composite c, List<Button> out) {
		for (Control k : c.getChildren()) {
			if (k instanceof Button)
				out.add((Button) k);
			if (k instanceof Composite)
				buttons((Composite) k, out);
		}
	}

	@Test
	public void wizardOpensTheChosenIPodFolder() throws Exception {
		final File ipod = tmp.newFolder("ipod");
		new File(ipod, "iPod_Control/iTunes").mkdirs();
		Files.copy(getClass().getResourceAsStream("/ipod/iTunesDB"), new File(ipod, "iPod_Control/iTunes/iTunesDB").toPath());
		for (String f : new String[] { "F00/AAAA.mp3", "F01/BBBB.mp3", "F02/CCCC.mp3" }) {
			File m = new File(ipod, "iPod_Control/Music/" + f);
			m.getParentFile().mkdirs();
			Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), m.toPath());
		}
		GuiStart.enabledOnly = true;
		GuiStart.start(tmp.newFolder("home"));
		GuiStart.answering = false;
		// the user: opens the wizard, picks the iPod kind and (as the Set... dialog would give) the iPod's folder,
		// then Next, Next, Finish
		final Display d = GUI.display;
		d.syncExec(() -> { // the local library wizard the start-up's overview opened waits for an iTunes XML: Cancel
			if (ConfigureWizard.cw != null)
				ConfigureWizard.cw.getWizardWindow().dispose();
		});
		d.asyncExec(() -> ConfigureWizard.createLibraryWizard(1));
		final boolean[] sawSet = { false };
		for (int i = 0; i < 240 && !(Source.getRemote() instanceof IPodSource && Source.getRemote().isOpen()); i++) {
			Thread.sleep(500);
			d.asyncExec(() -> {
				for (Shell s : d.getShells()) {
					if (s == GUI.shell || s.isDisposed() || !s.isVisible())
						continue;
					ConfigureWizard w = ConfigureWizard.cw;
					if (w != null && w.getWizardWindow() == s && w.isRemote()) {
						List<Button> bs = new ArrayList<Button>();
						buttons(w.getPanel(), bs);
						for (Button b : bs) {
							if (b.getText().startsWith("iPod/iPhone") && !b.getSelection()) {
								b.setSelection(true);
								b.notifyListeners(SWT.Selection, new Event());
								w.setMainLibraryPath(ipod.getPath());
							}
							sawSet[0] |= b.getText().equals("Set...");
						}
					}
				}
				GuiStart.pressDefaults();
			});
		}
		assertTrue("location panel with Set...", sawSet[0]);
		Source remote = Source.getRemote();
		assertTrue("remote: " + remote, remote instanceof IPodSource);
		TreeSet<String> titles = new TreeSet<String>();
		for (Track t : remote.getAllTracks())
			titles.add(t.getTitle() + "/" + t.getArtist() + "/" + t.getFile().length());
		long size = new File(ipod, "iPod_Control/Music/F00/AAAA.mp3").length();
		assertEquals("[A Podcast/Artist B/" + size + ", First Song/Artist A/" + size + ", Second Song/Artist A/" + size + "]",
				titles.toString());
		TreeSet<String> mix = new TreeSet<String>();
		for (int i = 0; i < 40 && mix.isEmpty(); i++) { // the playlists are read after the tracks
			Thread.sleep(250);
			for (Playlist p : PlaylistManager.instance.getPlaylists(remote.getSourceID())) {
				if (p.getName().equals("My Mix"))
					for (Track t : p.getTracks())
						mix.add(t.getTitle());
			}
		}
		assertEquals("[A Podcast, First Song]", mix.toString());

		// "iPod not found" for a folder without iPod_Control
		final String plain = tmp.newFolder("plain").getPath();
		final File[] found = { ipod };
		GUI.display.syncExec(() -> found[0] = new ConfigureWizard(false, ConfigureWizard.kLibraryKindPanel, 1, -1).getIPODDir(plain));
		assertNull(found[0]);
	}
}
