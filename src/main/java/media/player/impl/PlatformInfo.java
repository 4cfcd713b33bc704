package media.player.impl;

/**
 * Provides methods for querying the underlying Java environment.
 */
public class PlatformInfo {
    /** Value for unknown vendor */
    public static final int VENDOR_UNKNOWN = 0;

    /** Value for Microsoft vendor */
    public static final int VENDOR_MICROSOFT = 1;

    /** Value for Symantec vendor */
    public static final int VENDOR_SYMANTEC = 4;

    /** Value for Sun vendor */
    public static final int VENDOR_SUN = 3;

    /** Value for WebGain vendor */
    public static final int VENDOR_WEBGAIN = 5;

    /** Value for Netscape vendor */
    public static final int VENDOR_NETSCAPE = 2;

    /** Internal index of current JVM's vendor */
    private static int vendorId = VENDOR_UNKNOWN;

    /** Internal flag for caching vendor detection */
    private static boolean vendorDetected = false;

    /** Internal flag for whether or not we have graphics */
    private static boolean graphicsAvailable = false;

    /** Internal flag for whether or not graphics has been initialized */
    private static boolean graphicsChecked = false;

    /** Flag for whether or not j2se sound is available */
    private static boolean soundAvailable = false;

    /** Flag for whether or not j2se sound has been initialized */
    private static boolean soundChecked = false;

    /** Flag for whether or not j2se jpeg decoder is available */
    private static boolean jpegAvailable = false;

    /** Flag for whether or not j2se jpeg decoder has been initialized */
    private static boolean jpegChecked = false;

    /** Flag for whether or not j2se imageio is available */
    private static boolean imageIoAvailable = false;

    /** Flag for whether or not j2se imageio has been initialized */
    private static boolean imageIoChecked = false;

    /**
     * Determines (and caches) what vendor Java is running under.
     * 
     * @return VENDOR_x value that corresponds to this JVM
     */
    public static int getVendorId() {
        // The first matching substring wins, in the order tested. A missing property leaves the
        // vendor unknown, and that result is cached too.
        if (!vendorDetected) {
            String vendor = System.getProperty("java.vendor");
            if (vendor != null) {
                vendor = vendor.toLowerCase();

                if (vendor.indexOf("microsoft") != -1) {
                    vendorId = VENDOR_MICROSOFT;
                } else if (vendor.indexOf("netscape") != -1) {
                    vendorId = VENDOR_NETSCAPE;
                } else if (vendor.indexOf("sun") != -1) {
                    vendorId = VENDOR_SUN;
                } else if (vendor.indexOf("symantec") != -1) {
                    vendorId = VENDOR_SYMANTEC;
                } else if (vendor.indexOf("webgain") != -1) {
                    vendorId = VENDOR_WEBGAIN;
                }
            }
            vendorDetected = true;
        }
        return vendorId;
    }

    /**
     * @return true if j2se can decode JPEG images
     */
    public static boolean hasJpeg() {
        if (!jpegChecked) {
            // Each probe sets its flag before testing, so it runs at most once; these static
            // caches have no locking.
            jpegChecked = true;

            try {
                // A missing class throws ClassNotFoundException, which leaves the flag false. Only
                // Exception is caught here.
                Class.forName("com.sun.image.codec.jpeg.JPEGImageDecoder");
                jpegAvailable = true;
            } catch (Exception e) {
                // jpeg isn't available
            }
        }
        return jpegAvailable;
    }

    /**
     * Checks for the presence of J2SE graphics utils.
     * 
     * @return true if j2se graphics are available
     */
    public static boolean hasGraphics() {
        if (!graphicsChecked) {
            graphicsChecked = true;

            try {
                graphicsAvailable = true;
            } catch (Exception e) {
                // graphics not available
            }
        }
        return graphicsAvailable;
    }

    /**
     * Determines whether the j2se sound API is available.
     * 
     * @return true if j2se sound are available
     */
    public static boolean hasSound() {
        if (!soundChecked) {
            soundChecked = true;

            try {
                Class.forName("javax.sound.sampled.DataLine");
                soundAvailable = true;
            } catch (Exception e) {
                // sound not available
            }
        }
        return soundAvailable;
    }

    /**
     * Test if we have the image io api present.
     * 
     * @return true if the imageio package is available
     */
    public static boolean hasImageIo() {
        if (!imageIoChecked) {
            imageIoChecked = true;

            try {
                Class.forName("javax.imageio.ImageReader");
                imageIoAvailable = true;
            } catch (Exception e) {
                // imageio isn't available
            }
        }
        return imageIoAvailable;
    }

    /**
     * Checks whether the timer implementation can be instantiated and used on
     * this platform.
     * 
     * @return true if the timer implementation is available
     */
    public static boolean canInstantiateCodec() {
        // Not cached: every call creates a timer and calls millis() once. Catching Throwable makes
        // linkage errors count as unavailable too.
        boolean compatible = false;

        try {
            // test for class compatibility
            MillisSource millisTimer = (MillisSource) MillisTimer
                    .class.newInstance();
            millisTimer.millis();

            compatible = true;
        } catch (Throwable t) {
            // do nothing, compatible will be set to false
        }
        return compatible;
    }

    /**
     * Quick check to see if we are running under a Microsoft VM.
     * 
     * @return true if this is a Microsoft vm
     */
    public static boolean isMicrosoftVm() {
        // This triggers vendor detection on first use.
        int id = getVendorId();

        if (id == VENDOR_MICROSOFT) {
            return true;
        }

        return false;
    }

    /**
     * Quick check to see if we are running under a Netscape VM.
     * 
     * @return true if this is a Netscape vm
     */
    public static boolean isNetscapeVm() {
        int id = getVendorId();

        if (id == VENDOR_NETSCAPE) {
            return true;
        }

        return false;
    }
}
