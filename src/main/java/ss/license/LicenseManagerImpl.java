package ss.license;

import BlowfishJ.BlowfishEasy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;
import java.util.Properties;

import ss.platform.Platform;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.ByteHex;
import ss.util.DateParser;
import ss.util.KeyUtil;
import ss.util.log.DebugLog;

/**
 * the license manager reads the public key from the resources and the license data,
 * decrypts the data, then verifies its signature.
 */
public class LicenseManagerImpl extends LicenseManager implements SuperSyncConstants {
    private long expTime = -1;

    /**
     * encoded public key used to verify the signature
     */
    private byte[] key;
    /**
     * the decoded and unpacked blob.
     */
    protected License lic;
    /**
     * the clear text bytes of the license file
     */
    public byte[] raw;
    String debug = "";
    LicenseState state = LicenseState.unknown;
    private static final String algorithm = "DSA";

    private void debug(Object t) {
        this.debug += t;
    }
    
    protected void load() throws IOException, LicenseNotFoundException {
        String mw = Platform.winMacLin();
        String typ = hasLicenseFile()?"reg":"demo";
        debug("Start as "+typ);
        if (Platform.isAppStore()) {
        	typ = "app";
        } else
        if (Version.isBeta && !hasLicenseFile()) {
        	typ = "beta";
        }

        // resource name depends on platform and license type
        String r = "/resources/" + mw + "_" + typ + ".cfg";
        debug("Loading "+r);
        InputStream is = LicenseManagerImpl.class.getResourceAsStream(r);
        if (is == null) throw new IOException("resource not found " + r);
        debug("is "+is);
        try {
            Properties p = new Properties();
            p.load(is);
            debug("Loaded");
            String pk = p.getProperty("pk");
            String bl = p.getProperty("bf");
            if (pk == null) throw new LicenseNotFoundException("pk null");
            if (bl == null) throw new LicenseNotFoundException("bl null");

            /* resolve the source for the data */

            key = ByteHex.convert(pk);
            // load the data
            InputStream keyInput = null;
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            try {
                if (hasLicenseFile()) {
                    keyInput = new FileInputStream(Globals.getLicenseFile());
                } else {
                    String res = "/resources/" + mw + "_" + typ + "1.dat";
                    debug(res);
                    keyInput = LicenseManagerImpl.class.getResourceAsStream(res);
                }
                if (keyInput == null) throw new LicenseNotFoundException("No keyInput");
                debug("keyInput "+keyInput);
                int c;
                while ((c = keyInput.read()) != -1) {
                    bas.write((byte) c);
                }
            } finally {
                if (keyInput != null) keyInput.close();
            }
            debug("blow="+bl);
            BlowfishEasy bfe = new BlowfishEasy(bl.toCharArray());
            String enc = new String(bas.toByteArray());
            debug("enc="+enc);
            String rs = bfe.decryptString(enc);
            raw = rs.getBytes();
            lic = License.loadLicense(new ByteArrayInputStream(raw));
            String s = lic.getFeature("Kind");
            debug("LM: Impl done: ..."+s);
            debug(lic.format());
            setState(determineState());
            debug("state="+state);
            debug = "";
            
        } finally {
            is.close();
        }
    }

    /** true if the file exists */
    private boolean hasLicenseFile() {
        File ff = Globals.getLicenseFile();
        return ff.exists();
    }

    protected LicenseManagerImpl() {
        try {
            load();
        } catch (Exception e) {
        	debug+="\nload exception: "+e + " "+DebugLog.stackTrace(e);
            e.printStackTrace();
            throw new RuntimeException(e.getMessage()+" debug:"+debug);
        }
    }

    /**
     * return true if the license UID marks a beta
     */
    @Override
    public boolean isBeta() {

        String p = getFeature("UID");
        if ("PB1".equals(p)) return true;
        return false;
    }

    /** demo when there is no UID or the UID marks a demo */
    @Override
    public boolean isDemo() {
        String p = getFeature("UID");
        if (p == null) return true; // by policy
        if ("DEMO1".equals(p)) return true;
        return super.isDemo();
    }

    /**
     * this signature is formed by taking the concatenated items by
     * license.format() which makes an attribute=value map in specific order.
     * Then verifies the signature
     */
    private boolean verify(String data, byte[] signature, byte[] encodedPublicKey) {
        try {
            Signature sig = Signature.getInstance(algorithm);
            PublicKey key = KeyUtil.getPublic(encodedPublicKey);
            sig.initVerify(key);
            sig.update(data.getBytes());
            boolean ver = sig.verify(signature);
            return ver;
        } catch (Throwable t) {
            this.debug = "Error on sig check:" + t;
            DebugLog.report(t, "err on sig verify");
            return false;
        }
    }

	public void setState(LicenseState s) {
		state = s;
		}

	/**
     * always reports a valid license
     */
    @Override
    public boolean isValid() {
        boolean valid = true; 
        if (!isDemo()) {
            Platform.isLinux();
        }
        return valid;
    }

    // -1 == never expiring
    // -2 == error
    // 0 == exp
    // >0 days left
    public int daysLeft() {
        if (lic == null) return -2;
        String expiration = lic.getExpiration();
        if (expiration == null) return -2;
        if (expiration.trim().length() == 0 || expiration.indexOf("never") != -1) {
            return -1;
        }
        Date licDate = DateParser.toUtilDate(expiration);
        long time = licDate.getTime() - System.currentTimeMillis();
        int days = 1 + (int) (time / (24 * 60 * 60 * 1000));
        if (days < 0) return 0;
        return days;
    }

    private LicenseState determineState() {
        try {
        if (lic == null) return LicenseState.none;

        int left = daysLeft();
        if (left == 0) return LicenseState.expiredApp;

        // real verification of the signature
        boolean valid = false;
        String signature = lic.getSignature();
        if (signature != null) {
            valid = verify(lic.format(), ByteHex.convert(signature), key);
        }
        if (!valid) return LicenseState.faulty;
        // signed demo license
        if ("TRUE".equals(lic.getFeature("DEMO"))) return LicenseState.none;

        String orderDate = getFeature("Date");
        if (orderDate == null) return LicenseState.needActivate;
        if (orderDate.length() == 0) return LicenseState.expiredLicense;
        if (orderDate.length() < 10) return LicenseState.faulty;
        String dt = orderDate.substring(0, 10);

        dt = dt.replaceAll("-", "");
        // get the payment date. expired if before the cutoff date
        try {
            int od = Integer.parseInt(dt);
            if (od < 20100601) {
                return LicenseState.expiredLicense;
            }
        } catch (Throwable th) {
            return LicenseState.faulty;
        }

        // at this point, it is current
        return LicenseState.current;
        } catch (Throwable th) {
        	th.printStackTrace();
        	return LicenseState.faulty;
        }
    }

    /**
     * returns the stored license state. use isDemo and isGood()
     */
    @Override
    public LicenseState getState() {
        return state;
    }

    /**
     * returns null if not stored, else the attribute value.
     */
    @Override
    public String getFeature(String name) {
        if (lic != null)
            return lic.getFeature(name);
        return null;
    }

    @Override
    public String inspect(String sep) {
        String out = "License: " + state + sep;
        if (lic != null) {
            out += lic.inspect(sep);
        }
        return out;
    }

}
