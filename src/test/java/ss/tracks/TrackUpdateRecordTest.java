package ss.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.HeadlessTest;
import ss.sources.Source;
import ss.supersync.Globals;

/**
 * A track of the headless server's library beside its copy in the other library, compared as the
 * meta data update compares them: the unrated side takes the rating, and only the ticked fields go.
 */
public class TrackUpdateRecordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unratedSideIsUpdatedWithTheTickedFieldsOnly() throws Throwable {
		File music = tmp.newFolder("music");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), new File(music, "tone.mp3").toPath());
		HeadlessTest.start(tmp, music, 5399, true);
		HeadlessTest.rescanUntil(5399, 1);
		Globals.getInstance().metaAllEnabled = true; // as the desktop program has them
		Globals.getInstance().metaDataToCheck.addAll(Arrays.asList(TrackElement.kRating, TrackElement.kComposer));
		Track local = TrackManager.instance.getTracks(Source.getLocal().getSourceID()).iterator().next();
		Track remote = local.clone(1);
		remote.setMeta(TrackElement.kRating, 80); // rated there only
		local.setMeta(TrackElement.kComposer, "Me"); // so each side has as many empty tags
		TrackUpdateRecord ur = new TrackUpdateRecord(local, remote);
		assertTrue(ur.inspect(","), ur.updateLocal());
		int composer = ur.getUpdateArray().indexOf(TrackElement.kComposer);
		ur.setEnabled(composer, false); // the update dialog's box for it unticked
		assertEquals(ur.inspect(","), 1, new TrackUpdateRecord(local, ur.listToByteArray()).getUpdateCount());
	}
}
