/*
 * Runs AppleScript text by writing it to a numbered file in a temp directory and launching
 * osascript on that file, collecting standard output into result and error output into err.
 * Callers set the script, directly or from a resource, call exec, then read getResult and getErr.
 * When debug is on, enabled from Globals at construction, a tagged report of file, result and err
 * is written beside the script file. Static helpers escape double quotes so values can be embedded
 * in script text. clear empties the text and deletes log files unless debug is on.
 */
package ss.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ss.supersync.Globals;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.ResourceShop;

// Runs AppleScript through osascript; the script text is written to a UTF-8 file first
public class AppleScript {

	static Log log = Log.getLog("AppleScript");

	static File macTmpDir = Globals.getTempDir();
	public static boolean maxDebug = false;
	/**
	 * Shared counter raised by every exec; its value names the script file, so numbers are not
	 * reused within a run.
	 */
	static int tempFileIndex = 0;

	File scriptOutput, scriptInput;
	String script;
	String result = "";
	String err = "";
	private boolean debug = false; // generate log and input file [see inspect]
	boolean allowInteract = false;
	int index = 0;
	File logFile = null;
	File scriptFile = null;
	static boolean useScriptEngine = false;
	/**
	 * Prefix written before the UTF-8 text of every script and log file.
	 */
	static final byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }; // NLS-external

	public AppleScript(String s) {
		this();
		setScript(s);
	}

	public AppleScript() {
		if (Globals.getInstance().moreAppleScript())
			setDebug(true);
	}

	/**
	 * Each part is wrapped by fmt and empty parts drop out; the whole is wrapped in a "report"
	 * block, and the script is only included on request.
	 */
	public String inspect(boolean incScript) {
		String msg = "";
		if (scriptInput != null) {
			msg += fmt("file", scriptInput.getPath());
		}
		if (incScript) {
			msg += fmt("script", script);
		}
		msg += fmt("result", result);
		msg += fmt("err", err);

		if (logFile != null && logFile.exists()) {
			msg += fmt("log", logFile.getAbsolutePath());
		}
		msg = fmt("report", msg);
		return msg;
	}

	public static void setTempDir(File f) {
		macTmpDir = f;
	}

	/**
	 * The index is zero-padded to three digits, e.g. 7 gives 007.applescript and 42 gives
	 * 042.applescript; 1000 and above are left unpadded.
	 */
	private File toUTF8File(String cmd) throws IOException {
		String ind = index + "";
		switch (ind.length()) {
			case 1:
				ind = "00" + ind;
				break;
			case 2:
				ind = "0" + ind;
				break;
		}
		File f = new File(macTmpDir, ind + ".applescript"); // NLS-skip
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(bom);
		fos.write(cmd.getBytes("UTF-8")); // NLS-skip
		fos.close();
		return f;
	}

	/** return OSA Script escaped script */
	public static String escapeScript(String s) {
		if (s.indexOf('"') != -1) {
			s = NuUtils.searchAndReplace(s, "\"", escapedQuote);
		}
		return s;
	}

	static final String escapedQuote = "\\\"";

	/**
	 * Lines are joined with "\n" and no trailing newline, and the stream is closed after reading
	 * to the end.
	 */
	private static String read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String output = "";
		do {
			String line = reader.readLine();
			if (line == null)
				break;
			if (output.length() > 0)
				output += '\n';
			output += line;
		} while (true);
		reader.close();
		return output;
	}

	/** return OSA Script quoted and escaped string */
	public static String quoteString(String s) {
		return "\"" + escapeScript(s) + "\"";
	}

	public String getScript() {
		return script;
	}

	public void setScript(String s) {
		script = s;
	}

	/** return the changed script at the same time */
	public String searchAndReplace(String find, String replace) {
		setScript(NuUtils.searchAndReplace(getScript(), find, replace));
		return getScript();
	}

	public synchronized void loadFromResource(String resource) throws IOException {
		setScript(ResourceShop.getResourceString(resource));
	}

	public static String performOSAScript(String cmd) throws Exception {
		AppleScript s = new AppleScript(cmd);
		return s.exec();
	}

	/**
	 * Returns the output field even when the run produced only error output; that text is left in
	 * getErr. Launch failures are logged and rethrown as IOException carrying just the message.
	 */
	public String exec() throws Exception {
		index = ++tempFileIndex;
		scriptInput = toUTF8File(script);
		try {
			performOSAScript(scriptInput);
			return result;
		} catch (Exception t) {
			DebugLog.report(t, "Error running applescript");
			t.printStackTrace();
			throw new IOException(t.getMessage());
		}
	}

	/**
	 * The value must be non-null; empty gives "", otherwise fmt("err", "x") gives "[err \nx\n
	 * err]\n".
	 */
	private String fmt(String tag, String s) {
		if (s.length() == 0)
			return "";

		String out = "[" + tag + " "; // NLS-skip
		if (!"".equals(s))
			out += "\n" + s + "\n";
		out += " " + tag + "]\n";
		return out;
	}

	static String osaScriptBin = null;

	/**
	 * Standard output is read to its end before error output, and nothing else waits for the
	 * process. In debug mode, e.g. 003.applescript gets 003_script_log.txt with the inspect
	 * report.
	 */
	private String performOSAScript(File utfFile) throws IOException {
		result = "";
		err = "";

		String[] cmdargs = new String[] { "osascript", utfFile.getPath() };
		Process osaProcess = performRuntimeExec(cmdargs);

		result = read(osaProcess.getInputStream());
		err = read(osaProcess.getErrorStream());

		if (getDebug() && (result.length() > 0 || err.length() > 0)) {
			String path = utfFile.getAbsolutePath();
			int ch = path.lastIndexOf('.');
			if (ch != -1) {
				String msg = inspect(false);
				String oname = path.substring(0, ch) + "_script_log.txt"; // NLS-external
				File file = new File(oname);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bom);
				fos.write(("" + msg).getBytes("UTF-8")); // NLS-skip
				fos.close();
				log.println("result saved to " + file.getAbsolutePath());
				logFile = file;
			}
		}
		if (result.length() > 0)
			return result;
		return err;
	}

	public void deleteLog() {
		if (logFile != null)
			logFile.delete();
	}

	public void deleteScriptFile() {
		if (scriptFile != null)
			scriptFile.delete();
	}

	public static Process performRuntimeExec(String[] cmdargs) throws IOException {
		try {
			return Runtime.getRuntime().exec(cmdargs);
		} catch (IOException e) {
			log.report(e);
			throw e;
		}
	}

	public String getResult() {
		return result;
	}

	public String getErr() {
		return err;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	@Override
	public void finalize() {
		clear();
	}

	/**
	 * Files are kept when debug is on so they can be examined later.
	 */
	public void clear() {
		result = "";
		script = "";
		if (!this.getDebug()) {
			deleteLog();
			deleteScriptFile();
		}
	}
}
