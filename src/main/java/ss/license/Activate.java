package ss.license;

import java.io.File;
import java.net.URL;

import ss.platform.IProgress;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.util.ComputerID;
import ss.util.StringUtil;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.URLShop;

/**
 * this validates/extracts the license file from the license server (passed back as text)
 */
public class Activate {
    // marker in reply text
    static final String startLicense = "<licensedata>";
    static final String endLicense = "</licensedata>";
    public String error = "";
    public final String cid;
    // state before the attempt
    public LicenseState startState;
    // final state
    public LicenseState endState = LicenseState.unknown;

    public Activate() {
        cid = ComputerID.getHashString();
    }

    /**
     * uses platform url reading to programmatically call the web service and
     * get back the license data.
     *
     * @param reg reg number (null or not.)
     */
    public boolean run(String reg, String name, IProgress progress) {
        startState = LicenseManager.getInstance().getState();
        // need a cid to activate!
        if (cid == null || cid.length() < 3) {
            error = "CID error with activation. Please contact support.";
            return false;
        }
        Globals.getInstance().cid = cid;
        String url = "http://" + Globals.getInstance().licenseServer + "/activate.php";

        // construct the URL to read
        url += "?reg=" + reg + "&cid=" + cid + "&vers=" + 20150701;
        if (name != null && name.length() > 0 && name.length() < 20 && name.indexOf(";") == -1) {
            url += "&name=" + URLShop.urlEncode(name);
        }

        doActivateRequest(url, null, progress);
        // only keep the code once the license is no longer a demo
        if (!Globals.isDemo()) {
            Globals.getInstance().licenseCode = reg;
            SuperSync.instance.saveUserSettings();
        }
        endState = LicenseManager.getInstance().getState();
        return "".equals(error);
    }

    // do the request and process the reply
    private void doActivateRequest(String url, String customPath, IProgress progress) {
        int contentLen = -1;
        try {
            if (progress != null) {
                progress.setTaskAsync("Activating...", "Connecting to license-server.example...");
                progress.println("url = " + url);
            }
            URL activateUrl = new URL(url);

            String content = FileShop.getContent(activateUrl);
            contentLen = content.length();
            processContent(content, customPath);
        } catch (Throwable e) {
            DebugLog.report(e, "Error registering license");
            e.printStackTrace();
            error = StringUtil.wrap("An error occurred connecting to the activation server. \n\nPlease check your firewall and allow SuperSync to connect to 'license-server.example'. Or try later. \n\nIf you do not have network access, you may register manually at:\nhttp://license-server.example/gencode.php with a reg code and this computer's ID ["+ Globals.getInstance().cid +"] \n\nThe error message is: "+ e.getMessage()+". len="+contentLen, 60);
        }
    }

    // keeps only upper case letters and digits
    public String stripNonAscii(String s) {
        String out = "";
        for (int x = 0; x < s.length(); x++) {
            int c = s.charAt(x);
            boolean isAZ = (c >= 'A') && (c <= 'Z');
            boolean is09 = ((c >= '0') && (c <= '9'));
            if (isAZ || is09) {
                out += s.charAt(x);
            }
        }
        return out;
    }


    /**
     * import a license from some given text
     */
    public boolean doImport(String content) {
        if (content != null) {
            int ch = content.indexOf(startLicense);
            int ch2 = content.indexOf(endLicense, ch);
            if (ch != -1 && ch2 != -1) {
                content = content.substring(ch, ch2 + endLicense.length());
            } else {
                // just wrap it and cross your fingers...
                content = startLicense + content + endLicense;
            }
            if (content.length() > 200) {
                try {
                    processContent(content, null);
                    return true;
                } catch (Exception e) {
                    error = "Error importing your license.. Please let support know.\nThe error message is " + e.getMessage();
                    return false;
                }
            }
        }
        error = "Unable to import your reg code. Please select the emailed code and copy it, then try again.";

        return false;
    }

    // keeps only letters and digits; returns the input unchanged if it has nothing else
    private static String trimHex(String in) {
        String out = "";
        boolean ok = true;
        for (int x = 0; x < in.length(); x++) {
            char c = in.charAt(x);
            if ((c >= '0' && c <= '9') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z')) {
                out += c;
            } else {
                ok = false;
            }
        }
        if (ok) return in;
        else {
            return out;
        }
    }

    /**
     * customPath == where to write the license to as a filename (after processing)
     * customPath can be null
     */
    private void processContent(String content, String customPath) throws Exception {
        int ch = content.indexOf(startLicense);
        if (ch != -1) {
            String reg = content.substring(ch + startLicense.length(), content.indexOf(endLicense));
            // don't allow stray characters
            reg = trimHex(reg);

            String path = customPath;
            if (customPath == null) {
                path = Globals.getLicenseFile().getAbsolutePath();
            }
            File f = new File(path);
            FileShop.writeFile(f, reg, true);
            if (customPath != null) {
                System.err.println("Wrote license to:" + f.getAbsolutePath());
                return;
            }
            SuperSync.instance.resetLicense();
            LicenseManager lm = LicenseManager.getInstance();
            if (!lm.isValid()) {
                // reject
                Globals.getInstance().licenseCode = "";
                f.delete();
                SuperSync.instance.resetLicense();
                throw new Exception("Error validating new license!");
            }

            EventManager.instance.demoStateChanged();
        } else {
            // Error: message
            ch = content.indexOf("Error: ");
            if (ch != -1) {
                String msg = content.substring(ch + 7, content.length());
                error = msg;
            } else {
                throw new Exception("Unexpected error parsing reply. length=" + content.length() + ". Contact support.");
            }
        }
    }

    /**
     * take a current licensed state and update it
     */
    public LicenseState updateLicense(IProgress progress) {
        LicenseManager lm = LicenseManager.getInstance();
        String r = lm.getFeature("REG");
        if (r != null && r.length() > 0) {
            run(r, null, progress);
        }
        return LicenseManager.getInstance().getState();
    }
}
