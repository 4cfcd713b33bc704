/*
 * Builds a bug report or user suggestion as an ordered list of name and value pairs; it is a
 * suggestion exactly when no exception is given. init gathers the task, build, date, Java and OS
 * properties, the state of sources, server and CRC manager when the application instance exists,
 * memory and stack trace when there is an exception, and every error recorded by the debug log.
 * toArray either condenses the pairs into a fixed seven-field form or returns them as they are,
 * and getReportString renders that result as text.
 */
package ss.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.LogRecord;

import org.apache.commons.httpclient.NameValuePair;

import ss.crc.CRCTrackManager;
import ss.gui.SuperSyncApp;
import ss.platform.Platform;
import ss.server.SuperSyncServer;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.supersync.SuperSync;
import ss.supersync.Version;
import ss.util.log.DebugLog;

public class BugReport {

	public ArrayList<NameValuePair> formData = new ArrayList<NameValuePair>();
	public Throwable exception;
	public boolean suggestion = false;
	public String where;
	/**
	 * While true, toArray emits the condensed seven-field form instead of the raw pairs.
	 */
	static boolean ticket = true;

	private BugReport() {
	}

	/**
	 * init runs at once, so pairs added later by callers, such as name or email, come after the
	 * collected diagnostics.
	 */
	public BugReport(Throwable exception, String where) {
		this.exception = exception;
		this.where = where;
		suggestion = (exception == null);
		init();
	}

	public String debugSource(Source s) {
		String out = "";
		if (s != null) {
			out = s.getName() + " " + s.sourceKind() + " " + s.getLibrarySize() + " dirs [";
			for (MediaDirectory m : s.getMediaDirectories()) {
				out += m.toString();
				out += ",";
			}
			out += "] download Allowed=" + s.isDownloadAllowed() + " upload Allowed=" + s.isUploadAllowed();
		} else
			out = "<none>";
		return out;
	}

	/**
	 * The value is converted by string concatenation, so null is stored as "null".
	 */
	public void add(String n, Object t) {
		add(new NameValuePair(n, t + ""));
	}

	public void init() {
		add(new NameValuePair("task", where));
		add(new NameValuePair("build", SuperSyncApp.buildInfo()));
		add(new NameValuePair("date", DateParser.formatDate(true)));
		add(new NameValuePair("java.runtime.version", System.getProperty("java.runtime.version")));
		add(new NameValuePair("os.name-vers", System.getProperty("os.name") + " " + System.getProperty("os.version")));
		add(new NameValuePair("sun.arch.data.model", System.getProperty("sun.arch.data.model")));
		add(new NameValuePair("os.arch", System.getProperty("os.arch")));
		add(new NameValuePair("vers", "20150701"));
		add(new NameValuePair("kind", Version.BUILD_KIND));

		if (SuperSync.instance != null) {
			add(new NameValuePair("local", debugSource(Source.getLocal())));
			add(new NameValuePair("remote", debugSource(Source.getRemote())));
			add(new NameValuePair("remote", debugSource(Source.getRemote())));
			add(new NameValuePair("demo", SuperSync.instance.isDemo() ? "true" : "false"));
			ITunesSource it = Source.getITunesSource();
			if (it != null) {
				add(new NameValuePair("itunes", it.iTunesStatus1() + " " + it.iTunesStatus2()));
				add(new NameValuePair("itunes_xml", it.iTunesInfo()));
			}
			SuperSyncServer superSyncServer = SuperSync.instance.getSuperSyncServer();
			if (superSyncServer != null) {
				add(new NameValuePair("server", superSyncServer.getStatus1() + " " + superSyncServer.getStatus2()));
			} else {
				add(new NameValuePair("server", "off"));
			}
			if (CRCTrackManager.instance != null) {
				add(new NameValuePair("CRCMgr", (CRCTrackManager.instance.getStatus())));
			}
		}

		if (exception != null) {
			Runtime runtime = Runtime.getRuntime();
			// Used memory is total minus free heap; max is the upper limit the heap may grow to.
			long inuse = runtime.totalMemory() - runtime.freeMemory();
			long max = runtime.maxMemory();
			String mem = "total=" + runtime.totalMemory() + " free=" + runtime.freeMemory() + " used=" + inuse + " max=" + max;
			add(new NameValuePair("memory", mem));

			add(new NameValuePair("error.message", exception.toString()));
			{
				// The trace is printed into a StringWriter so its buffer holds the full text.
				StringWriter sw = new StringWriter();
				StringBuffer wb = sw.getBuffer();

				try {
					PrintWriter pw = new PrintWriter(sw, false);
					exception.printStackTrace(pw);
					pw.flush();
					add(new NameValuePair("error.stacktrace", wb.toString()));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		// Numbers are padded to two digits for the first nine errors, e.g. the third error adds
		// 03_Error, 03_Exception and 03_Date; from 10 on no padding is added.
		int errCount = 0;
		for (LogRecord rec : DebugLog.getErrors()) {
			String n = ""; // padding
			if (errCount < 9)
				n = "0"; // NLS-skip
			n += (++errCount);
			add(new NameValuePair(n + "_Error", rec.getMessage())); // NLS-skip
			add(new NameValuePair(n + "_Exception", DebugLog.stackTrace(rec.getThrown()))); // NLS-skip
			add(new NameValuePair(n + "_Date", DateParser.formatDate(new Date(rec.getMillis()), true)));
		}
	}

	public void add(NameValuePair p) {
		formData.add(p);
	}

	public static void main(String[] args) {
	}

	/**
	 * Condensed form: "name" and "email" pairs replace the defaults, a later duplicate winning,
	 * and all other pairs become "name=value\r\n" lines of one message, URL-encoded on request.
	 * Subject and topicId depend on whether this is a suggestion.
	 */
	public NameValuePair[] toArray(boolean urlEncode) {

		if (ticket) {
			String msg = "";
			String name = "SuperSync Beta";
			String email = "reports@vendor.example";
			NameValuePair nv[] = new NameValuePair[7];
			for (int x = 0; x < formData.size(); x++) {
				NameValuePair p = formData.get(x);
				if (p.getName().equals("email"))
					email = p.getValue();
				else if (p.getName().equals("name"))
					name = p.getValue();
				else
					msg += p.getName() + "=" + p.getValue() + "\r\n";
			}
			nv[0] = new NameValuePair("name", name);
			nv[1] = new NameValuePair("email", email);

			String vers = Platform.isMac() ? "Mac" : "Win";
			vers += " " + Version.MAJOR_VERSION;

			String subj = suggestion ? "User Suggestion" : "Bug Report";
			subj += " " + vers;

			nv[2] = new NameValuePair("message", urlEncode ? URLEncoder.encode(msg) : msg);
			nv[3] = new NameValuePair("subject", subj);
			nv[4] = new NameValuePair("topicId", (suggestion ? "3" : "4"));
			nv[5] = new NameValuePair("vers", "20150701");
			nv[6] = new NameValuePair("kind", Version.BUILD_KIND);
			return nv;
		}
		// Without condensing, all pairs are returned in insertion order.
		NameValuePair nv[] = new NameValuePair[formData.size()];
		formData.toArray(nv);
		return nv;
	}

	/**
	 * Writes a header, then one "name: value" line per pair using the system line separator,
	 * skipping null entries; a failure is appended as a report_err line instead of thrown.
	 */
	public String getReportString(boolean urlEncode) {
		String sep = System.getProperty("line.separator");

		StringBuffer out = new StringBuffer();
		try {
			if (suggestion)
				out.append("SuperSync feedback: ");
			else
				out.append("SuperSync bug report: ");
			out.append(sep + "  [please email to reports@vendor.example]." + sep);
			NameValuePair form_data[] = toArray(urlEncode);
			for (int x = 0; x < form_data.length; x++) {
				if (form_data[x] == null)
					continue;
				String n = form_data[x].getName();
				String v = form_data[x].getValue();
				out.append(n);
				out.append(": ");
				out.append(v);
				out.append(sep);
			}
		} catch (Throwable th) {
			out.append("report_err: " + th.getMessage());
			th.printStackTrace();
		}
		return out.toString();
	}
}
