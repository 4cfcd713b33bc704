package ss.daap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.daap.FieldPair;
import ss.sources.Source;
import ss.sources.SourceFactory;
import ss.tracks.Track;

/**
 * Starts the DAAP server the way the program does (ss.daap.server.Test.startDaap)
 * on a local library of two tracks, and asks it over HTTP for the items.
 */
public class SyncDaapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		ss.daap.server.Test.stopDaap();
	}

	private static FieldPair get(String url) throws IOException {
		DataInputStream in = new DataInputStream(new URL("http://localhost:5367" + url).openStream());
		try {
			return new FieldPair(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void listsTheTracksOfTheLocalLibrary() throws Exception {
		Source local = SourceFactory.createHeadlessSource(0);
		for (String title : new String[] { "First Song", "Second Song" }) {
			File f = tmp.newFile(title + ".mp3");
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[1024]);
			out.close();
			Track t = new Track(0);
			t.setFile(f);
			t.setTitle(title);
			local.add(t);
		}

		ss.daap.server.Test.startDaap();
		for (int i = 0; i < 600 && (ss.daap.server.Test.instance == null || !ss.daap.server.Test.instance.isRunning()); i++)
			Thread.sleep(100);
		assertTrue("server running", ss.daap.server.Test.instance.isRunning());

		int session = ((FieldPair) get("/login").getSubfields().get("mlid")).getInt();
		FieldPair items = get("/databases/1/items?session-id=" + session + "&meta=dmap.itemid,dmap.itemname");
		byte[] listing = ((FieldPair) items.getSubfields().get("mlcl")).value();
		List<String> names = new ArrayList<String>();
		for (int off = 0; off < listing.length;) {
			FieldPair item = new FieldPair(listing, off);
			names.add(((FieldPair) item.getSubfields().get("minm")).getString());
			off += item.totalLength();
		}
		Collections.sort(names);
		assertEquals("[First Song, Second Song]", names.toString());
	}
}
