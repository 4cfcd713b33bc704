/*
 * Hands file actions to the host desktop, choosing the route by platform. On a Mac it builds
 * AppleScript source and runs it through AppleScript.performOSAScript. On Linux it opens a
 * directory through BrowserShop, and otherwise it runs explorer.exe with a select argument.
 * Revealing a file on a Mac and opening a file with its default application run through
 * SWTAsync.runOutsideGUI, off the GUI thread. Static fields cache the file browser name and hold
 * flags that turn off a route for later calls once it has failed.
 */
package ss.util;

import com.eaio.nativecall.IntCall;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import ss.gui.SWTAsync;
import ss.gui.controls.MessageBoxFactory;
import ss.platform.Platform;
import ss.util.log.Log;
import ss.util.shop.BrowserShop;

/**
 * Utilities to help deal with the different platforms types: windows and mac
 */
public class PlatformUtils 
{
    /**
     * Logger shared by the static and instance methods alike.
     */
    static Log log = Log.getLog("GUI:ShowFile");

    /**
     * The constructor is private, so showFile reaches the instance method showFileCarbon through
     * this single object.
     */
    public static PlatformUtils instance = new PlatformUtils();

    static File macTmpDir = new File("/tmp");

    public static boolean maxDebug = false;

    private PlatformUtils() {
    }

    /**
     * set the temp directory on the Mac.
     */
    public static void setTempDir(File f) {
        macTmpDir = f;
    }

    /**
     * call: /bin/chmod +x filename
     * 
     * @param f
     *            file to allow execution
     */
    public static void chmod(File f) throws Exception
    {
        final String command[] = new String[] { "/bin/chmod", "+x",
                f.getAbsolutePath() };
        // Passing an argument array keeps a path with spaces as one argument, and waitFor blocks
        // until chmod has exited before this returns.
        Process p = Runtime.getRuntime().exec(command);
        p.waitFor();
    }

    /**
     * perform a 'delete' of the file to the trash.
     * 
     * @param path
     *            path of the file to delete
     */
    public void performRecoverableFileDelete(String path) throws Exception {
        // A missing path is only logged, so the caller gets no exception in that case.
        File file = new File(path);
        if (!file.exists()) {
            log.error("Cannot find " + file.getName());
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("tell application \"");
        sb.append("Finder");
        sb.append("\" to move (posix file \"");
        // The path is escaped because it sits inside a double-quoted AppleScript string.
        sb.append(AppleScript.escapeScript(path));
        sb.append("\" as alias) to the trash");
        AppleScript.performOSAScript(sb.toString());
    }

    public static void showFile(String path) throws IOException {
        // Linux opens a directory path as given and a file's parent directory otherwise, so
        // /home/u/a.txt opens /home/u.
        if (Platform.isMac())
            instance.showFileCarbon(path);
        else if (Platform.isLinux())
            BrowserShop.openLink(new File(path).isDirectory() ? path : new File(path).getParent());
        else
            showFileWin32(path);
    }

    /**
     * shows the file in the file browser, outside the GUI thread. Logs an
     * error if unable to find the file.
     * 
     * @param path
     *            the full path of the file to show
     */
    public void showFileCarbon(final String path) throws IOException {
        SWTAsync.runOutsideGUI(new SWTAsync("showFileCarbon") {
            public void task() {
                File file = new File(path);
                if (!file.exists()) {
                    log.error("Cannot find " + file.getName());
                }
                showInFinder(file);
            }
        });
    }

    private static boolean useAppleFileManager = false;
    
    public void showInFinder(File path) {
    	// If the reflective call throws, the flag is cleared so later calls go straight to the
    	// AppleScript route.
    	if (useAppleFileManager) {
			try {
				Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
				Method openURL = fileMgr.getDeclaredMethod("revealInFinder",
						new Class[] { File.class });
				openURL.invoke(null, new Object[] { path });
				return;
			} catch (Throwable t) {
				useAppleFileManager = false;
			}
		}
    	boolean useOSA = true;
    	StringBuffer sb = new StringBuffer();
        if (useOSA) {
	        // The script is one statement per line: a tell block naming the browser, then reveal
	        // of the path as an alias, then activate. If it fails, the error is logged together
	        // with the full script text.
	        sb.append("tell application \"");
	        sb.append(getFileBrowserName());
	        sb.append("\"\nreveal (posix file \"");
	        sb.append(AppleScript.escapeScript(path.getAbsolutePath()));
	        sb.append("\" as alias)\n");
	        sb.append("activate\n");
	        sb.append("end tell\n");
	        try {
	            AppleScript.performOSAScript(sb.toString());
	        } catch (Exception e) {
	            log.error(e + "\n" + sb.toString());
	        }
        }
    }

    /**
     * Each double quote becomes backslash plus quote, so say "hi" becomes say \"hi\". A string
     * without quotes is returned unchanged.
     */
    public static String escapeScript(String s) {
        if (s.indexOf('\"') != -1) {
            s = NuUtils.searchAndReplace(s, "\"", escapedQuote);
        }
        return s;
    }

    static final String escapedQuote = "\\\"";

    /**
     * Wraps the escaped text in quotes, so a"b yields "a\"b".
     */
    public static String quoteString(String s) {
        return "\"" + escapeScript(s) + "\"";
    }

    public static Process performRuntimeExec(String[] cmdargs)
            throws IOException {
        try {
            // A failed launch is logged here and then rethrown, so callers still see the
            // IOException.
            return Runtime.getRuntime().exec(cmdargs);
        } catch (IOException e) {
            log.report(e);
            throw e;
        }
    }

    /**
     * generate a URL from a file.
     * 
     * @param file
     *            file to convert
     * @return URL for thie file, null if malformed.
     */
    public static URL fileToURL(File file) {
        // The canonical form resolves relative parts such as ..; if that throws, the absolute path
        // is used instead. A MalformedURLException leaves the result null.
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            file = file.getAbsoluteFile();
        }
        URL url = null;
        try {
            url = file.toURL();
        } catch (MalformedURLException e) {
        }
        return url;
    }

    /**
     * windows showfile function
     * 
     * @param file_name
     */
    public static void showFileWin32(String file_name) throws IOException {
        // showFile sends every platform that is neither Mac nor Linux here, so the WinNativeUtils
        // conversion runs only when the platform really is Windows.
        if (Platform.isWindows())
            file_name = WinNativeUtils.getEightPointThree(file_name);

        file_name = "\"" + file_name + "\"";
        // The name was wrapped in quotes above so explorer gets a path with spaces as a single
        // value after /select.
        String args[] = { "explorer.exe", "/e,/select,", file_name };
        Runtime.getRuntime().exec(args);
    }

    static String fb = null;

    private static String getFileBrowserName()
    {
    	// The answer is cached in fb, so the System Events query runs only once. If the query
    	// throws, the fallback below caches Finder, so the query is not retried either.
    	if (fb == null)
    	{
	        try
	        {
	        	String isRunning = "tell application \"System Events\" to exists process \"Path Finder\"";
	        	String isR = AppleScript.performOSAScript(isRunning);
	        	// osascript prints the boolean result as text, so the comparison is made against
	        	// the string "true".
	        	if ("true".equalsIgnoreCase(isR))
	        	{
	        		log.println("Path Finder is running");
	        		fb = "Path Finder";
	        	}
	        	else
	        		fb = "Finder";
	        }
	        catch (Exception e)
	        {
	        	log.report(e);
	        }
    	}
        if (fb == null)
        	fb = "Finder";
        return fb;
    }

    public static void showFileWithError(File f)
    {
        // A null or missing file is ignored without notice. Only an IOException from showFile
        // brings up an error dialog.
        if (f == null)
            return;
        if (f.exists()) {
            try {
                PlatformUtils.showFile(f.getAbsolutePath());
            } catch (IOException err) {
                MessageBoxFactory.showError(null,
                        "Unable to show file path:\n" + f.getAbsolutePath(),
                        err);
            }
        }
    }

    static IntCall setState = null;
    static boolean skipSetState = false;

    public static void preventSleep() {
        if (skipSetState)
            return;

        try {
            if (Platform.isWindows()) {
                skipSetState = true;
            }
        } catch (Throwable t) {
            skipSetState = true;
            t.printStackTrace();
        }
    }

    public static String execCommand(String[] args) throws IOException {
        Process osaProcess = performRuntimeExec(args);
        // read blocks until the process closes its standard output. Standard error is not
        // collected.
        return read(osaProcess.getInputStream());
    }

    public static String read(InputStream i) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(i));
        String output = "";
        // Lines are joined by single newlines with none at the end, so output "a\nb\n" reads as
        // "a\nb". An empty stream gives "".
        while (true) {
            String l = reader.readLine();
            if (l == null)
                break;
            if (output.length() > 0)
                output += '\n';
            output += l;
        }
        reader.close();
        return output;
    }

    public static String which(String exe) throws IOException {
        String which = Platform.isWindows() ? "scripts/which.bat"
                : "scripts/which.sh";
        return "";
    }

    /*
     * true if the AWT Desktop is to be used to open files, false if the
     * platform's open command is to be used.
     */
    static boolean useAWTDesktop = !Platform.isCarbon();

    public static void openFileWithDefaultApplication(final String absolutePath) 
    {
        SWTAsync.runOutsideGUI(new SWTAsync("openFileWithDefaultApplication")
        {
            public void task()
            {
                try {
                    // On Carbon the flag starts false. After the first Desktop failure it is
                    // cleared, so later calls go straight to the command below.
                    if (useAWTDesktop && Desktop.isDesktopSupported()) {
                        Desktop d = Desktop.getDesktop();
                        d.open(new File(absolutePath));
                        return;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    useAWTDesktop = false;
                }
                // Fallback command: the rundll32 handler on Windows, /usr/bin/open elsewhere, with
                // the path as the last argument.
                String[] cmd = new String[] {
                        (Platform.isWindows() ? "rundll32 url.dll,FileProtocolHandler"
                                : "/usr/bin/open"), absolutePath };
                try {
                    performRuntimeExec(cmd);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

}
