package ss.license;

/** the licence data or a part of it is missing */
public class LicenseNotFoundException extends LicenseException {
    public LicenseNotFoundException(String message) {
        super(message);
    }
}
