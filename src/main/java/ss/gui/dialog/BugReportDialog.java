/*
 * A crash or feedback reporter built on the JFace ErrorDialog. Two static entry points,
 * reportError and submitFeedback, open a dialog through SWTAsync; they share one counter and allow
 * at most one open dialog of each kind. createDialogArea builds the contact fields, a description
 * box, a read-only preview and a row of checkboxes. Ticking a box updates checkSettings, and
 * refreshText then rebuilds the preview and refills the more array with the chosen diagnostic
 * sections. Any button press stores the contact fields in the BugReport and copies the report to
 * the clipboard. OK then calls sendData, which hands the report to BugSender.
 */
package ss.gui.dialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.priverel.ipod.IPhone;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.tables.TrackTable;
import ss.license.LicenseManager;
import ss.net.BonjourListener;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.DaapSite;
import ss.server.SiteManager;
import ss.server.SuperSyncServer;
import ss.supersync.Directories;
import ss.supersync.EventManager;
import ss.supersync.SuperSync;
import ss.supersync.Version;
import ss.transport.CmdLineTransport;
import ss.util.BugReport;
import ss.util.BugSender;
import ss.util.NetworkInfo;
import ss.util.shop.FileShop;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;
import ss.util.thread.ThreadInspector;

public class BugReportDialog extends ErrorDialog implements Version {

	/**
	 * Width in dialog units; initializeBounds converts it to pixels and uses it as the lower bound
	 * of the shell width.
	 */
	private static final int dialogMinWidth = 500;

	Text name;
	Text email;
	StyledText what; // user entered suggestion/bug report

	private int i = 0;

	StyledText rpt; // text description of report, displayed to users

	SuperSync sync = SuperSync.instance;

	/**
	 * The error dialog opened by reportError; while its shell is alive, further error reports are
	 * dropped.
	 */
	static BugReportDialog instance = null;

	BugReport report;

	static final String lf = "\n";

	/**
	 * Joins every system property as key=value lines; this is the text of the "Properties"
	 * section.
	 */
	public String sysProps() {
		String s = "";
		Properties p = System.getProperties();
		Iterator iter = p.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			s += entry.getKey()+"="+entry.getValue()+lf;
		}
		return s;
	}

	/**
	 * getShellStyle runs when the shell is created, after the constructor has set report. For
	 * suggestions it keeps only a title and a close box, so that window has no resize or minimize
	 * trim.
	 */
	protected int getShellStyle() {
		int d = super.getShellStyle();
		if (report.suggestion)
			return SWT.TITLE | SWT.CLOSE;
		return d;
	}

	/**
	 * A status mask of 0xFFFF accepts every severity. A null exception marks plain user feedback:
	 * the status is replaced with an INFO one and the message is changed.
	 */
	public BugReportDialog(Shell shell, Throwable exception, String where,
			boolean allowContinue) {
		super(shell, "SuperSync Error Reporter",
				"Help us make SuperSync better by sending in your bug reports and suggestions.",
				new Status(IStatus.ERROR,"SuperSync",0,
						"Fatal error: "+exception, exception),
						0xFFFF
		);
		// The report must exist before open(), because getShellStyle, getImage and
		// createDialogArea all read it.
		report = new BugReport(exception, where);

		if (exception == null) {
			setStatus(new Status(IStatus.INFO,"SuperSync",0,
					"Suggestion or Bug Report",null));
			message = "User Feedback";
		}
	}

	/**
	 * Shared by reportError and submitFeedback for the life of the class. It is incremented before
	 * the test, so ignored calls still count.
	 */
	static int count = 0;
	final static int maxReports = 5;

	public static void reportError(final Shell shell, 
			final Throwable exception, final String where, 
			final boolean allowContinue) {
		// With maxReports 5, the sixth call to either method, and every later one, returns at
		// once.
		if (++count > maxReports) return;
		// If the previous error dialog is still showing, the new error is dropped rather than
		// stacked.
		if (instance != null && instance.getShell() != null && 
				!instance.getShell().isDisposed())
			return;
		SWTAsync.block(new SWTAsync("reportError") {
			public void task() {
				instance = new BugReportDialog(shell, exception, where,
						allowContinue);
				instance.open();
			}
		});
	}

	static BugReportDialog suggestionDialog = null;
	public static void submitFeedback(final Shell shell) {
		if (++count > maxReports) return;
		// An open feedback window is brought to the front instead of being opened a second time.
		if (suggestionDialog != null) {
			Shell s = suggestionDialog.getShell();
			if (s!= null && !s.isDisposed()) {
				suggestionDialog.getShell().setActive();
				return;
			}
		}
		SWTAsync.block(new SWTAsync("reportError") {
			public void task() {
				suggestionDialog = new BugReportDialog(shell, null, 
						"User Suggestion",true);
				suggestionDialog.open();
			}
		});
	}

	@Override
	protected boolean shouldShowDetailsButton() {
		return false;
	}

	/**
	 * Cancel is created first and OK is the default button; the details button is skipped because
	 * shouldShowDetailsButton returns false.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Cancel", false);
		createButton(parent, IDialogConstants.OK_ID,
				"Send Error Report", true );
		if (shouldShowDetailsButton())
			createButton(parent,IDialogConstants.DETAILS_ID,
					IDialogConstants.SHOW_DETAILS_LABEL,false);
	}

	/**
	 * Feedback shows the info icon and crash reports show the warning icon.
	 */
	@Override
	protected Image getImage() {
		if (report.exception == null)
			return getInfoImage();
		return getWarningImage();
	}

	private void bugToClipboard() {
		EventManager.instance.setClipboard(report.getReportString(false));
	}

	/**
	 * This runs for every button, Cancel included, before super routes the press to okPressed or
	 * cancelPressed. So the contact fields are added to the report and the clipboard copy is made
	 * even when nothing is sent.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		String n = email.getText();
		// The email is blanked unless it contains both "@" and "."; for example "bob@host" becomes
		// "" because it has no dot.
		if (n.indexOf("@") == -1) n = "";
		if (n.indexOf(".") == -1) n = "";

		String userReport = what.getText();
		report.add(new NameValuePair("email",n));
		report.add(new NameValuePair("what",userReport));
		report.add(new NameValuePair("name",name.getText()));

		bugToClipboard();

		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		boolean send = true;
		// Feedback with fewer than 5 characters of text is not sent, but the dialog still closes;
		// crash reports are always sent.
		if (report.exception == null && what.getText().length() < 5)
			send = false;
		if (send)
			sendData();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (! Platform.isMac()) 
			shell.setImages(PaintShop.appIcon);
	}

	/**
	 * The label name is translated through GUI.i18n and a colon is added.
	 */
	Label newLabel(Composite composite, String labelName) {
		Label l = new Label(composite,SWT.NONE);
		l.setText(GUI.i18n.getTranslation(labelName)+": ");
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setFont(FontShop.tableFontBold());
		return l;
	}

	Label newLabelPair(Composite composite, String labelName) {
		newLabel(composite, labelName);
		Label d = new Label(composite,SWT.NONE);
		d.setText("To be entered");
		d.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		d.setFont(FontShop.tableFont());
		return d;
	}

	/**
	 * The second GridData replaces the first, so the field keeps fixed hints of 160 by 16 pixels.
	 */
	Text newTextPair(Composite composite, String labelName) {
		newLabel(composite, labelName);
		Text d = new Text(composite, SWT.NONE);
		d.setText("");
		d.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		d.setFont(FontShop.tableFont());
		GridData gd = new GridData();
		gd.heightHint = 16;
		gd.widthHint = 160;
		d.setLayoutData(gd);
		return d;
	}

	/**
	 * Editable areas wrap words, while read-only areas scroll without wrapping; callers overwrite
	 * the placeholder text.
	 */
	StyledText newTextArea(Composite composite, boolean editable) {
		int style = SWT.V_SCROLL | SWT.MULTI;
		if (!editable)
			style |= SWT.READ_ONLY;
		else
			style |= SWT.WRAP;
		StyledText d = new StyledText(composite, style);
		d.setText("To be entered\ntest\n\test\ntest");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 80;
		gd.widthHint = 460;
		gd.verticalAlignment = GridData.CENTER;
		d.setEditable(editable);
		d.setLayoutData(gd);
		d.setFont(FontShop.textFont());
		d.setWordWrap(editable);
		WidgetShop.tweakTextWidget(d);
		return d;
	}

	/**
	 * The two empty labels fill one row of the two-column parent as a spacer, so each group starts
	 * on its own row spanning both columns.
	 */
	protected Group newGroup(Composite parent, String title) {
		Label l1 = new Label(parent, SWT.NONE);
		Label l2= new Label(parent, SWT.NONE);
		Group group = new Group(parent, SWT.NONE);
		group.setText(GUI.i18n.getTranslation(title));
		group.setLayout(new GridLayout(2, false));
		GridData data = LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,2);
		group.setLayoutData(data);
		group.setFont(FontShop.dialogFont());
		return group;
	}

	/**
	 * Track manager summaries plus TrackTable's list count, item count and virtual count.
	 */
	public String inspectTracks() {
		String s = "";
		s += sync.trackManager.inspect(", ")+lf;
		s += "Track Counts: lc="+TrackTable.instance.getListCount()+", ic="+TrackTable.instance.getItemCount()+lf;
		s += sync.trackManager.inspectFlags(lf);
		s += lf+"TrackTable: displayCount:"+
		TrackTable.instance.getListCount()+" virtual list:"+
		TrackTable.instance.virtualCount();
		return s;
	}

	public String inspectBonjour() {
		BonjourListener daap = sync.getDAAPServiceListener();
		String s = "";
		if (daap != null)
			s += daap.inspect()+lf;
		else
			s += "No listener enabled."+lf;
		s += "Daap Site Manager:"+lf;
		for (DaapSite d : SiteManager.instance.getSitesList()) {
			s += d+lf;
		}
		return s;
	}

	/**
	 * Cached network configuration, built on the first inspectNetworking call and reused on later
	 * refreshes; an exception message is cached the same way.
	 */
	String ifConfig = "";
	public String inspectNetworking() {
		String s = "";
		SuperSyncServer d = sync.getSuperSyncServer();
		if (d != null) {
			s += "Server: "+d.getServerName()+lf;
			s += d.getStatus1()+lf;
			s += d.getStatus2()+lf;
		} else 
			s += "No server..."+lf;
		s += "UPnP: "+lf;
		s += UPnPManager.inspect(lf);
		s += "Bonjour: "+lf;
		s += inspectBonjour();


		if (ifConfig.length() == 0) {
			ifConfig = "network config:";
			try {
				ifConfig += NetworkInfo.getNetworkConfig();
			} catch(Exception e) {
				ifConfig += e.getMessage();
			}
		}
		s += ifConfig;
		return s;
	}

	public String inspectPlayLists() {
		String s = "";
		Iterator<Playlist>
		iter = PlaylistManager.instance.getAllSorted().iterator();
		while(iter.hasNext()) {
			Playlist p = iter.next();
			String info = p.toString()+" ";
			s += info+lf;
		}
		return s;
	}

	/**
	 * Returns the diagnostic section for checkbox i only when that box is ticked, named by
	 * debugChecks[i]. Any Throwable while gathering it yields null, so a failing section simply
	 * drops out of the preview.
	 */
	private NameValuePair addDeleteOne(int i) {
		String s = null;

		try {
			if (!checkSettings[i])
				return null;

			switch(i) {
			case kMoreNetworking:
				s = inspectNetworking();
				break;
			case kMorePlaylists:
				s = inspectPlayLists();
				break;
			case kMoreThreads:
				s = ThreadInspector.inspectThreads();
				break;
			case kMoreTracks:
				s = inspectTracks();
				break;
			case kMoreProps:
				s = sysProps();
				break;
			case kMoreSettings:
				// Blanks the value of any tag whose name contains "pass", case-insensitively:
				// <userPassword value="abc"/> becomes <userPassword value=""/>.
				s = FileShop.getContent(Directories.instance.getPrefsFile()).replaceAll("(?i)(<\\w*pass\\w* value=\")[^\"]*", "$1");
				break;
			case kMoreIPod:
				// Only a marker sentence goes here; the actual iPod log is attached in sendData.
				s = "Include last iPod file";
				break;
			}
			if (s == null)
				return null;
			NameValuePair p = new NameValuePair(debugChecks[i],s);
			return p;
		} catch(Throwable t) {
			s = "Exception getting more:"+i+" "+t.getMessage();
			return null;
		}
	}

	/**
	 * Called once when the dialog area is built and again on every checkbox toggle. First the base
	 * report fields are written as "name: value" lines, then each selected section is wrapped in
	 * <Name>...</Name>.
	 */
	protected void refreshText() {
		StringBuffer t = new StringBuffer();
		NameValuePair[] form_data = report.toArray(false);
		for(int x=0;x<form_data.length;x++) {
			if(form_data[x] != null) {
				String n = form_data[x].getName();
				String v = form_data[x].getValue();
				t.length();
				t.append(n);
				t.append(": ");
				t.length();
				t.append(v);
				t.append(lf);
			}
		}
		// This loop also refills more, which sendData reads later. Every box starts unticked
		// (initialSetting returns false), so more stays all null until the user ticks one.
		for(int x=0;x<debugChecks.length;x++) {
			more[x] = addDeleteOne(x);
			if (more[x] != null) {
				String n = more[x].getName();
				String v = more[x].getValue();
				t.append("<"+n+">");
				t.append(v);
				t.append("</"+n+">"+lf);
			}
		}

		rpt.setText(t.toString());
	}

	/**
	 * The order must match the kMore constants: one index selects the checkbox label, the
	 * checkSettings slot, the more slot and the switch case in addDeleteOne.
	 */
	private final static String[] debugChecks = {"Networking",
		"Playlists", "Threads", "Tracks", "Properties", "Settings",
		"iPhone/iPod"};

	private final static int kMoreNetworking = 0;
	private final static int kMorePlaylists = 1;
	private final static int kMoreThreads = 2;
	private final static int kMoreTracks = 3;
	private final static int kMoreProps = 4;
	private final static int kMoreSettings = 5;
	private final static int kMoreIPod = 6;

	/**
	 * The sections collected by the latest refreshText, in debugChecks order.
	 */
	NameValuePair[] more = new NameValuePair[debugChecks.length];

	boolean initialSetting(int i) {
		return false;
	}

	/**
	 * Tick state of each checkbox, updated by the checkbox listener.
	 */
	boolean[] checkSettings = new boolean[debugChecks.length];

	final boolean useMoreDebugChecks = true;

	private Button addCheckbox(Composite parent, int i) {
		Button check = new Button(parent, SWT.CHECK );
		check.setText(debugChecks[i]);
		// The index is stored on the widget so the shared listener can find its slot.
		check.setData(new Integer(i));
		check.setSelection(initialSetting(i));

		GridData data = new GridData();
		data.horizontalAlignment = SWT.LEFT;
		check.setLayoutData(data);

		// On toggle, the tick state is recorded and the preview is rebuilt.
		Listener radioListener = new Listener() {
			public void handleEvent(Event event) {
				try {
					Button b = (Button) event.widget;
					Integer I = (Integer) b.getData();
					checkSettings[I.intValue()] = b.getSelection();
					refreshText();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		check.addListener(SWT.Selection, radioListener);

		return check;
	}

	private void createChecks(Composite parent) {
		GridLayout layout;

		int numCols = 1;
		// One column per checkbox plus one, so all seven boxes sit in a single row.
		numCols += debugChecks.length;
		layout = new GridLayout();
		layout.numColumns = numCols;
		parent.setLayout(layout);

		for(int x=0;x<debugChecks.length;x++) {
			addCheckbox(parent, x);
		}
	}

	protected Control createDialogArea(Composite parent) {
		// The form is placed in a new two-column composite nested inside the ErrorDialog area.
		Composite composite = (Composite) super.createDialogArea(parent);
		composite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth= Platform.isMac()?3:0;
		layout.marginHeight= 0;
		layout.marginWidth= 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group general = newGroup(composite, "Your Information (optional)");
		name = newTextPair(general, "Name");
		// The name defaults to the OS user name, and the license "Name" feature replaces it if
		// non-empty; licence lookup failures keep the default.
		String user = System.getProperty("user.name");
		try {
			String nn = LicenseManager.getInstance().getFeature("Name");
			if (nn != null && nn.length() > 0)
				user = nn;
		} catch(Throwable t) {}
		name.setText(user);

		email = newTextPair(general, "E-Mail");
		try {
			String nn = LicenseManager.getInstance().getFeature("Email");
			if (nn != null && nn.length() > 0)
				email.setText(nn);
		} catch(Throwable t) {}

		String whatGroupText = "Please describe what you were doing...";
		if (report.exception == null)
			whatGroupText = "Suggestion or Bug Report...";

		Group wg = newGroup(composite, whatGroupText);
		what = newTextArea(wg, true);
		what.setText("");

		Group g = newGroup(composite, "Report to be sent...");
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		g.setLayoutData(gd);

		// rpt must exist before refreshText, which writes the preview into it.
		rpt = newTextArea(g, false);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 80;
		gd.widthHint = 460;
		rpt.setLayoutData(gd);
		refreshText();

		Group gr = newGroup(composite, "Send more details...");		
		createChecks(gr);

		Label l1 = new Label(composite,SWT.NONE);
		Label l2 = new Label(composite,SWT.NONE);

		Label l = new Label(composite,SWT.NONE);
		String bug =
			"Please submit a bug report and we'll do our best to fix what went wrong. " +
			"\nAll editable fields are optional. Leave your email blank if you don't need or want a reply.\n";

		String suggestion = 
			"Please submit your bug report or suggestion. Please provide as much detail as you can." +
			"\nYou may leave your email blank if you don't need or want a reply.\n";

		String boilerplate = 
			"\nSending your report is done through the net (port 80) and will contain the above information only." +
			"\nYour privacy is important--we will not share your name/email with anyone, ever." +
			"\nA copy of the bug report has been saved to your clipboard, in case you want to view or email it later." +
			"\nClick Cancel to quit without sending a report or to send it via email." +
			"\nClick 'Send Error Report' to immediately send a report directly to the development team at bugs.example!\n";

		String r = (report.exception != null) ? bug : suggestion;
		r += boilerplate;

		l.setText(r);

		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		// The separator holder goes into the outer parent, not the inner composite, so it spans
		// the area below the form.
		Composite sepHolder = new Composite(parent, SWT.NULL);
		sepHolder.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,
				2));

		sepHolder.setLayout(LayoutShop.createGridLayout(1,0,0));

		Label dummy = new Label(sepHolder,SWT.NONE);
		Label separator = new Label(sepHolder,SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Focus goes to the first empty field: name, then email, otherwise the description.
		int nl = name.getText().length();
		int el = email.getText().length();

		if (nl==0) 
			name.setFocus();
		else if (el==0) 
			email.setFocus();
		else  
			what.setFocus();

		return composite;
	}

	/**
	 * The width is at least dialogMinWidth DLUs in pixels, widened to the natural width if that is
	 * larger; the height comes from computeSize at the fixed width.
	 */
	protected void initializeBounds() {
		super.initializeBounds();
		Point bestSize = getShell().computeSize(
				convertHorizontalDLUsToPixels(dialogMinWidth),
				SWT.DEFAULT);
		// As the content varies, width is fixed but height varies
		int bestSizeWidth= getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (bestSizeWidth > bestSize.x)
			bestSize.x= bestSizeWidth;
		getShell().setSize(bestSize.x, bestSize.y);			
		LayoutShop.positionShell(getShell());
	}

	public boolean hasIPodFile() {
		if (getIPodFile() != null)
			return true;
		return false;
	}

	/**
	 * Prefers the last iTunesCDB file and falls back to the iTunesDB; returns null if neither
	 * exists.
	 */
	public File getIPodFile() {
		File f = IPhone.getLastiTunesCDB();
		if (!f.exists())
			f = IPhone.getLastiTunesDB();
		if (f.exists())
			return f;
		return null;
	}

	/**
	 * Posts the raw database file as an octet stream with an 8-second connection timeout. Returns
	 * "" once the request completes, whatever the status code, a fixed message when no file
	 * exists, or the exception message on failure.
	 */
	protected String sendIPod() {
		String out = "";

		File f = getIPodFile();
		if (f == null) {
			return "no ipod db file found";
		}

		try {
			HttpClient client = new HttpClient();
			PostMethod postMethod=new PostMethod("http://bugs.example/debugitunesdb.php");

			client.setConnectionTimeout(8000);

			postMethod.setRequestBody(new FileInputStream(f));
			postMethod.setRequestHeader("Content-type",
				"application/octet-stream");

			int statusCode1=client.executeMethod(postMethod);

			System.out.println("post debugitunesdb: statusLine: "+
					postMethod.getStatusLine()+" code="+statusCode1);

			postMethod.releaseConnection();

		} catch(Throwable t) {
			return t.getMessage();
		}

		return out;
	}


	protected void setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// Buttons are at least 61 DLUs wide, or wider if their label needs it.
		int widthHint = convertHorizontalDLUsToPixels(61);
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}

	/**
	 * Ensures the collected sections are appended to the report only on the first sendData call,
	 * so a repeat call does not duplicate them.
	 */
	boolean addedOnce = false;

	public boolean sendData() {
		boolean success = false;

		try {
			if (!addedOnce) {
				addedOnce = true;
				for(int x=0;x<debugChecks.length;x++) {
					if (more[x] != null) {
						report.add(more[x]);
					}
				}
			}

			// A ticked iPod box attaches the CmdLineTransport iPhone buffer as "ipod_log"; this
			// step is outside the addedOnce guard.
			if (checkSettings[kMoreIPod]) {
				report.add(new NameValuePair("ipod_log",CmdLineTransport.iPhoneBuffer.toString()));
			}

			BugSender send = new BugSender(report);
			send.sendReport();			
			// BugSender's reply text is shown in an info box only when its reportError flag is
			// set.
			if (send.reportError)
				MessageBoxFactory.showInfo(getShell(),"Thank you",send.reply);

		} catch(Exception e) {
			// Errors are only printed; okPressed still closes the dialog afterwards.
			e.printStackTrace();
		}

		return success;
	}
}
