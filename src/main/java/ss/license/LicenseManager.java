package ss.license;

import java.security.GeneralSecurityException;

/**
 * the license manager reads the license data then verifies the signature
 * on the data.
 */
public abstract class LicenseManager {

    private static LicenseManager instance = null;
    // class instantiated by newImpl
    public static Class<?> im = LicenseManagerImpl.class;
    public static final LicenseManager getInstance() {
        if (instance == null) {
            instance = newImpl();
        }
        return instance;
    }

    private static LicenseManager newImpl() {
        try {
            instance = (LicenseManager) im.newInstance();
        } catch (Throwable th) {
        	th.printStackTrace();
            instance = new LicenseManagerImpl();
        }
        return instance;
    }

    public static LicenseManager refresh() {
        instance = newImpl();
        return instance;
    }

    /**
     * verifies the validity of the license
     */
    public abstract boolean isValid() throws GeneralSecurityException;

    /** return true if the application expired (upgrade to new version) */
    public boolean isAppExpired() {
        if (getState() == LicenseState.expiredApp) return true;
        return false;
    }
    
    // return true when the license has expired
    // i.e. must renew.
    public boolean isLicenseExpired() {
        if (getState() == LicenseState.expiredLicense) {
            return true;
        } else {
            return false;
        }
    }

    /** return true for a demo run. restrict. */
    public boolean isDemo() {
        if (getState() == LicenseState.none) return true;
        return false;
    }

    /** returns one of several demo or licensed states */
    public abstract LicenseState getState();

    public abstract String getFeature(String name);

    public abstract boolean isBeta();

    public boolean isCurrent() {
        LicenseState state = getState();
        return state == LicenseState.current;
    }

    public abstract String inspect(String sep);


}
