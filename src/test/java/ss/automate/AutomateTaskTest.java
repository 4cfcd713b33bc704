package ss.automate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.sources.rescan.RescanOptions.OPT;
import ss.supersync.GuiStart;

/**
 * The desktop program with a music folder as its local library and a rescan scheduled (Preferences >
 * Schedule): when the schedule is due, the rescan adds the file that came into the folder.
 */
public class AutomateTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dueScheduleRescanAddsNewFile() throws Exception {
		File app = new File(System.getenv("APPDATA"), "SuperSync");
		for (String f : new String[] { "local.dat", "remote.dat" }) // libraries an earlier run left open
			new File(app, f).delete();
		GuiStart.start(null);
		File music = tmp.newFolder("music");
		Files.copy(getClass().getResourceAsStream("/audio/tone.mp3"), new File(music, "tone.mp3").toPath());
		GuiStart.openLocal(music, 1);
		Files.copy(getClass().getResourceAsStream("/audio/tone.m4a"), new File(music, "tone.m4a").toPath());
		AutoSyncOptions o = AutomateManager.instance.getOptions();
		o.getRescanOptions().set(OPT.ADD, true);
		o.setAutoRescanEnabled(true);
		o.setIntervalIndex(1);
		o.nextTime = 1; // due
		GuiStart.openLocal(music, 2);
	}

	@Test
	public void startHourListedAs12AMIsMidnight() {
		RescanInterval r = new RescanInterval();
		r.setInterval(24 * 3600 * 1000L); // "Every Day"
		r.setStartHour(Arrays.asList(RescanInterval.getStartHoursStringArray()).indexOf("12AM")); // as Schedule's combo sets it
		assertEquals(0, new Date(r.getNextTime()).getHours());
	}
}
