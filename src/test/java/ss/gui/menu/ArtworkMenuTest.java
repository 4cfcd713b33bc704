package ss.gui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.jaudiotagger.ToTrack;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ss.gui.controls.GUI;
import ss.supersync.GuiStart;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;

/**
 * The desktop program with a music folder whose track has an embedded cover, and its Artwork menu; the
 * image search (the imageSearchHost setting) answered by a small page on this machine.
 */
public class ArtworkMenuTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Track[] tracks;

	@BeforeClass
	public static void start() throws Exception {
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 120; y++)
				img.setRGB(x, y, r.nextInt());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		HttpServer search = HttpServer.create(new InetSocketAddress("127.0.0.1", 5412), 0);
		search.createContext("/", x -> {
			byte[] b = x.getRequestURI().getPath().equals("/cover.png") ? png.toByteArray()
					: "<html><body><div id=ImgCont><a href=\"/imgres?imgurl=http://127.0.0.1:5412/cover.png&amp;w=120\"><img src=\"/t.png\"></a></div></body></html>"
							.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		search.start();
		System.setProperty("imageSearchHost", "http://127.0.0.1:5412");

		File app = new File(System.getenv("APPDATA"), "SuperSync");
		for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
			new File(app, f).delete();
		GuiStart.start(null);
		File music = tmp.newFolder("music");
		File in = new File(ArtworkMenuTest.class.getResource("/audio/tone.mp3").toURI());
		Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", in.getPath(), "-f", "lavfi", "-i",
				"color=c=red:s=32x32:d=0.1", "-map", "0:a", "-map", "1:v", "-c:a", "copy", "-c:v", "png", "-frames:v", "1",
				"-disposition:v", "attached_pic", new File(music, "cover.mp3").getPath()).inheritIO().start();
		assertTrue("ffmpeg", p.waitFor() == 0);
		Files.copy(new File(music, "cover.mp3").toPath(), new File(music, "cover2.mp3").toPath());
		tracks = GuiStart.openLocal(music, 2).getAllTracks();
	}

	@Test
	public void trackWithEmbeddedCoverHasArtwork() {
		assertTrue(tracks[0].hasArtwork() && tracks[1].hasArtwork());
	}

	/** a track with two embedded covers gives two images (Show Artwork, artwork sync) */
	@Test
	public void trackWithTwoCoversGivesBothImages() throws Exception {
		File in = new File(ArtworkMenuTest.class.getResource("/audio/tone.mp3").toURI());
		File two = new File(tmp.newFolder("two"), "two.mp3");
		Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", in.getPath(), "-f", "lavfi", "-i",
				"color=c=red:s=32x32:d=0.1", "-f", "lavfi", "-i", "color=c=blue:s=32x32:d=0.1", "-map", "0:a", "-map", "1:v",
				"-map", "2:v", "-c:a", "copy", "-c:v", "png", "-frames:v", "1", "-disposition:v", "attached_pic",
				two.getPath()).inheritIO().start();
		assertTrue("ffmpeg", p.waitFor() == 0);
		File[] art = ToTrack.getArtwork(ToTrack.createTrack(0, two), tmp.newFolder("art"));
		assertEquals(2, art.length);
		assertFalse("two different images", Arrays.equals(Files.readAllBytes(art[0].toPath()), Files.readAllBytes(art[1].toPath())));
	}

	/** opens the Artwork menu and chooses the item id if it is enabled */
	static boolean choose(int id) {
		return GuiStart.onGui(() -> {
			for (MenuItem m : GUI.shell.getMenuBar().getItems())
				if (m.getText().replace("&", "").equals("Artwork")) {
					m.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem i : m.getMenu().getItems())
						if (Integer.valueOf(id).equals(i.getData()) && i.isEnabled()) {
							i.notifyListeners(SWT.Selection, new Event());
							return true;
						}
				}
			return false;
		});
	}

	static void select(Track... t) {
		GuiStart.onGui(() -> {
			SelectedTracks.setSelected(new ArrayList<Track>(Arrays.asList(t)));
			return null;
		});
	}

	@Test
	public void findArtworkGetsAnImageFromTheSearchPage() throws Exception {
		GuiStart.answering = false;
		select(tracks[0]);
		assertTrue("Find Artwork enabled", choose(115));
		String status = "";
		for (int i = 0; i < 40 && !status.equals("Loaded 1"); i++) {
			Thread.sleep(500);
			status = GuiStart.onGui(() -> {
				for (Shell s : GUI.display.getShells())
					if (s.isVisible() && "Album Artwork Search".equals(s.getText()))
						return loaded(s);
				return "no dialog";
			});
		}
		GuiStart.answering = true;
		assertTrue(status, status.equals("Loaded 1"));
	}

	/** Update One with the found image: the local track's image goes to the iTunes accessor, whose answer the dialog shows */
	@Test
	public void findArtworkUpdateOneShowsTheITunesAnswer() throws Exception {
		findArtworkGetsAnImageFromTheSearchPage();
		GuiStart.answering = false;
		GuiStart.onGui(() -> {
			for (Shell s : GUI.display.getShells())
				if (s.isVisible() && "Album Artwork Search".equals(s.getText())) {
					Table t = (Table) GuiStart.find(s, Table.class, null);
					Event e = new Event();
					e.item = t.getItem(0);
					t.notifyListeners(SWT.Selection, e);
					Control b = GuiStart.find(s, Button.class, "Update One");
					GUI.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
				}
			return null;
		});
		String said = GuiStart.answer("Error updating artwork");
		GuiStart.waitFor(() -> GuiStart.onGui(() -> Arrays.stream(GUI.display.getShells()).noneMatch(s -> "Update Art".equals(s.getText()))), 10);
		GuiStart.answering = true;
		assertTrue(said, said != null && said.contains("Not supported"));
	}

	static String loaded(Control c) {
		if (c instanceof Label && ((Label) c).getText().startsWith("Loaded"))
			return ((Label) c).getText();
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				if (loaded(child) != null)
					return loaded(child);
		return c instanceof Shell ? "none loaded" : null;
	}

	@Test
	public void showAndCompareArtworkOpenTheCovers() throws Exception {
		select(tracks[0]);
		assertTrue("Show Artwork enabled", choose(110));
		select(tracks);
		assertTrue("Compare Artwork enabled", choose(112));
		int windows = 0;
		for (int i = 0; i < 20 && windows < 3; i++) {
			Thread.sleep(500);
			windows = GuiStart.onGui(() -> {
				int n = 0;
				for (Shell s : GUI.display.getShells())
					if (s.isVisible() && s.getText().startsWith("Test Tone"))
						n++;
				return n;
			});
		}
		assertTrue("cover windows: " + windows, windows == 3);
	}
}
