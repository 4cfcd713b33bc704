package ss.license;

public class LicenseException extends Exception {
    @SuppressWarnings("unused")
	private LicenseException() {}
    public LicenseException(String message) {
        super (message);
    }

}
