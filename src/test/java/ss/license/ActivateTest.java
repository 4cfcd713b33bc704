package ss.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.GuiStart;

/**
 * Network activation in the desktop program (behind a licence that answers demo) with a made-up code
 * while the licenseServer setting names a refused port on 127.0.0.1: refused, the licence as it was.
 */
public class ActivateTest {

	@Test
	public void madeUpCodeWithServerUnreachableIsRefused() throws Exception {
		GuiStart.start(null);
		GuiStart.answering = false;
		LicenseState before = LicenseManager.getInstance().getState();
		Globals.getInstance().licenseServer = "127.0.0.1:5442";
		new Thread(() -> EventManager.instance.activateLicense()).start();
		GuiStart.answer("Network Activation of your SuperSync License", "Activation Code", "AB12CD34EF");
		String error = "" + GuiStart.answer("Activation Error");
		assertTrue(error, error.contains("refused"));
		assertEquals(before, LicenseManager.getInstance().getState());
		assertTrue(Globals.demo);
		assertEquals("", Globals.getInstance().licenseCode);
		assertFalse(Globals.getLicenseFile().exists());
	}
}
