package ss.license;

/**
 * Stores the state of the License as a convenience
 */
public enum LicenseState {
    unknown, // not yet determined
    none, // demo
    current, // activated
    needActivate, // signed license without order date
    expiredApp, // app expiration date passed
    expiredLicense, // order date too old
    faulty; // bad signature or some exception

    public boolean isDemo() {
        if (this == LicenseState.none || this == LicenseState.needActivate) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isExpired() {
        if (this == LicenseState.expiredApp || this == LicenseState.expiredLicense) {
            return true;
        } else {
            return false;
        }
       }

	public boolean isGood() {
		if (this == LicenseState.current) { 
			return true;
		} else {
			return false;
		}
	}
}
