package ss.headless;

import ss.license.LicenseManagerImpl;

/**
 * The headless server's licence manager: LicenseManagerImpl's check, and
 * demo unless that check finds a current licence.
 */
public class ImpPass extends LicenseManagerImpl {

	@Override
	public boolean isDemo() {
		return !isCurrent() || super.isDemo();
	}
}
