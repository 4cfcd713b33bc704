package ss.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.headless.ImpPass;
import ss.platform.Platform;
import ss.supersync.Directories;

/**
 * The licence check stays in force: the shipped demo data are unsigned, so no licence is current,
 * and the headless server runs as demo.
 */
public class LicenseManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void directories() throws Exception {
		Platform.initPlatform();
		Directories.initOnce(tmp.newFolder("etc"), tmp.newFolder("app"));
	}

	@Test
	public void shippedDemoDataIsFaultyAndHeadlessRunsAsDemo() {
		LicenseManager.im = LicenseManagerImpl.class;
		LicenseManager lm = LicenseManager.refresh();
		assertEquals(LicenseManagerImpl.class, lm.getClass());
		assertEquals(LicenseState.faulty, lm.getState());
		assertFalse(lm.isCurrent());
		assertFalse(lm.getState().isGood());

		LicenseManager.im = ImpPass.class;
		lm = LicenseManager.refresh();
		assertEquals(ImpPass.class, lm.getClass());
		assertFalse(lm.isCurrent());
		assertTrue(lm.isDemo());
	}
}
