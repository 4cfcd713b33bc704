/*
 * Shows a resizable report of this machine's IP addresses, the local server and UPnP status, and
 * the public address returned by a remote lookup service, and can test whether the server is
 * reachable from outside. Once the widgets exist, start() runs on a background thread: it collects
 * local addresses, fetches the global IP without a reachability check, and queues SWTAsync tasks
 * that rewrite the read-only text area. The Test Connection button runs doPing(), which asks the
 * service to contact the server and then polls CheckServer.lastHit for up to 15 seconds before
 * reporting in a message box. Fields such as ipList, globalIP, canPing and serverTestedOk are
 * written by worker threads and read by the queued UI tasks.
 */
package ss.gui.dialog;

import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.net.UPnPManager;
import ss.platform.Platform;
import ss.server.SuperSyncServer;
import ss.servlet.CheckServer;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.NetworkInfo;
import ss.util.shop.FileShop;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

public class IPAddressDialog extends Dialog implements SuperSyncConstants, Version {

	private static final int dialogMinWidth = 600;

	private static final int dialogMinHeight = 600;

	int trackIndex = 0;

	Group tags;

	Label tName;

	StyledText info;

	boolean server_running;

	int server_port;

	Button pingButton;

	/**
	 * Set by openIPAddressDialog and cleared in close(); doPing's wait loop and refreshInfo test
	 * it to tell whether the dialog is still open.
	 */
	static IPAddressDialog instance = null;

	static final String ip_help = "Each computer on a network has one or more IP (Internet Protocol) " +
	"addresses. IP addresses are groups of 4 numbers between 0 and 255 separated by dots, " +
	"for example 192.168.100.100.\n\nIf you want to connect to another SuperSync, you'll need to know " +
	"the IP address of the other computer that it is running on.\n\nTwo types of IP addresses are " +
	"common, global and NAT addresses. Global addresses are available across the entire internet. " +
	"NAT addresses are only available in the local environment.\n\nOnce you know the IP " +
	"address of the SuperSync you wish to connect to, from a SuperSync 'Remote' menu, select 'Connect to " +
	"server...' and enter the IP address:port";


	static final String nat_user = "Analysis\nBecause you are using NAT, if you would like to use SuperSync's server from " +
	"outside your LAN, you'll need to enable port forwarding on the NAT gateway, which is usually the " +
	"cable/dsl modem or router.\n\n";

	static final String nat_working = "** GLOBAL ACCESS VERIFIED **\n\nAnalysis\nYour NAT configuration appears to be working. " +
	"Use the IP address info from above. Because your " +
	"server is accessible from outside the LAN, always use a secure password to " +
	"prevent unauthorized access to your music.";

	static final String global_user = "Analysis\nYou appear to be using SuperSync from a computer with a global IP address. " +
	"You should be able to connect to this SuperSync from any Internet location by running another " +
	"copy of SuperSync on another computer and entering the globalIP address above into the Connect to remote " +
	"server... dialog. \n\n";

	static final String mixed_user = "Analysis\nYou appear to have a mixed network environment. Your global IP address can be used " +
	"outside your lan and a NAT address can be used to connect within your LAN. \n\n";


	static final String final_thoughts = "Final Notes\nNetworking can be tricky. Your IP address may change " +
	"if your ISP hasn't assigned you a static IP address. Talk to your network admin or computer tech " +
	"friend if you get stuck. Some network environments may not allow you to connect to a remote SuperSync " +
	"due to a firewall, blocking by an ISP, or due to other circumstances beyond your control.\n\n" +
	"Additional resources are available on the web. SuperSync is similar to a web server " +
	"(except that it uses port 5360 by default, instead of port 80) so if you find " +
	"a way to set up and access a web server on your computer, you should " +
	"also be able to set up a SuperSync server. \n\n" +
	"Unfortunately, we cannot provide free tech support to help with server trouble-shooting. \n\n" +
	"Good luck and happy networking!";

	public static void openIPAddressDialog(boolean running, int port) {
		instance = new IPAddressDialog(null, running, port);
		instance.open();
	}


	public IPAddressDialog(Shell parentShell, boolean running, int port) {
		super(parentShell);
		server_running = running;
		server_port = port;
	}


	/**
	 * super.create() builds the shell, text area and buttons first, so the background work that
	 * start() launches always has info and pingButton to write into.
	 */
	public void create() {
		super.create();
		start();
	}


	protected int getShellStyle() {
		int v = super.getShellStyle();
		v |= SWT.RESIZE;
		return v;
	}

	/**
	 * Writes into the StyledText, so it must run on the UI thread; displayIPList calls it from
	 * inside its queued task. When no server object exists, server_running is cleared, and
	 * displayGlobalIP then never enables the ping button.
	 */
	public void setServerStatus() {
		append("Server status: ");
		SuperSyncServer ds = SuperSync.instance.getSuperSyncServer();
		if ( ds != null ) {
			if (ds.isRunning())
				append("Running on port " + ds.getPort());
		} else {
			append("Server status: Offline. (Enable server from Network setting in Preferences)");
			server_running = false;
		}
		append("\n");
		if ( SuperSync.instance.getGlobals().useUPnP() )
			append("UPnP status: " + UPnPManager.getShortState() + "");
		else
			append("UPnP status: Not enabled in network preferences");
		append("\n");
		append("\n");
	}

	/**
	 * Local addresses from NetworkInfo.getIPAddresses(). The worker threads assign it before
	 * queuing the display tasks, which read it without a null check.
	 */
	String[] ipList;

	/**
	 * Clears the text area and rebuilds it from scratch: server status, then the address list.
	 * displayGlobalIP only appends, so it has to come after this call.
	 */
	public void displayIPList() {
		SWTAsync.run(new SWTAsync("display ip list") {
			public void task() {
				if ( info.isDisposed() )
					return;
				info.setText("");
				setServerStatus();
				if ( ipList.length != 0 ) {
					append("Your computer has the following IP address");
					if ( ipList.length > 1)
						append("es");
					append(":\n");
					for ( int x = 0; x < ipList.length; x++ ) {
						String typ = NetworkInfo.isNATAddress(ipList[x]) ? "NAT" : "GLOBAL";
						String ip = ipList[x];
						int c = 15 - ip.length();
						for (int i = 0; i < c; i++) ip += " ";
						String line = "\t" + ip + "\t" + typ + "\n";
						append(line);
					}
				} else {
					// With no addresses found, the raw output that NetworkInfo last captured from
					// the system's IP configuration command is shown instead.
					append("Here is the result of the ");
					append(NetworkInfo.ipConfigCmdName());
					append(" command:\n");
					append(NetworkInfo.lastIPConfig);
				}
				append("\n");
			}
		});
	}


	String globalIP = null;
	String error = null;
	boolean canPing = false;

	public String getGlobalIP(boolean doCheck) {
		try {
			SuperSync s = SuperSync.instance;
			String url = "http://ipcheck.example/getipaddress.php";
			url += "?check=" + ( doCheck ? "1" : "0" );
			if ( doCheck ) {
				url +="&port=" + server_port + "&vers=" + MAJOR_VERSION + "&kind=" + BUILD_KIND +
				"&reqid=" + SuperSync.getPublicKey();
			}
			String content = FileShop.getContent(new URL(url));
			int ch = content.indexOf("ip=");
			if ( ch == -1 )
				throw new Exception("Unable to get IP from supersync server. It may be offline or unavailable.");
			int nl = content.indexOf("\n", ch);
			if ( nl == -1 )
				throw new Exception("bad content 1");
			globalIP = NetworkInfo.nextIP(content.substring( ch + 3, nl));
			canPing = false;
			// The can_ping line is optional; if it is missing, canPing stays false and the test
			// button stays disabled.
			ch = content.indexOf("can_ping");
			if ( ch != -1 ) {
				nl = content.indexOf("\n", ch);
				if ( nl == -1 )
					throw new Exception("bad content 1");
				String arg = content.substring(ch, nl);
				System.out.println(arg);
				if ( arg.indexOf("=true") > -1)
					canPing = true;
			}

			// Once a test has succeeded, canPing is forced off so the button cannot start another
			// test.
			if ( serverTestedOk )
				canPing = false;

			if ( globalIP == null )
				throw new Exception("Unable to find IP from content...\n" + content);
		} catch (Throwable e) {
			error = "Unable to get your global IP from the supersync server. " +
					"Check your firewall to allow SuperSync access to ipcheck.example. " +
					"Or ipcheck.example may be offline or unavailable error (" + e.getMessage() + ")";
		}
		refreshInfo();
		return globalIP;
	}


	/**
	 * If the global IP matches a local address, the machine is treated as directly on the
	 * internet. Otherwise the global IP is treated as a NAT gateway, and the text lists LAN and
	 * outside addresses separately.
	 */
	public void displayGlobalIP() {
		SWTAsync.run(new SWTAsync("display ip list") {
			public void task() {

				if ( info.isDisposed() )
					return;

				pingButton.setEnabled(false);
				if ( globalIP != null ) {
					boolean found = false;
					boolean global = false;
					boolean nat = false;

					for ( int x = 0; x < ipList.length; x++ ) {
						if ( globalIP.equals(ipList[x]) )
							found = true;
						if ( ! NetworkInfo.isNATAddress(ipList[x]) )
							global = true;
						else
							nat = true;
					}

					// The button is enabled only when addresses exist, the server is running and
					// the service allowed a ping.
					if ( ipList.length > 0 && server_running && canPing )
						pingButton.setEnabled(true);

					if ( found ) {
						append("Your global IP address appears to be:\n\t" + globalIP + "\n\n");
						if ( ! nat )
							append(global_user);
						else
							append(mixed_user);
						append("Access this server by connecting to: \n");
						append("" + globalIP);
						append(":" + server_port);
						append("\n");
					} else {
						append("Your NAT gateway IP address is:\n" +
								"\t" + globalIP + "\n\n");

						if ( nat ) {
							append("Inside your LAN, access this server by connecting to:\n");
							for ( int x = 0; x < ipList.length; x++ ) {
								if ( NetworkInfo.isNATAddress(ipList[x]) ) {
									append("\t" +ipList[x]);
									append(":" + server_port);
									append("\n");
								}
							}
							append("\n");

							// The gateway address is offered for outside access only when the
							// machine has no global address of its own. Otherwise the global
							// addresses listed below are used.
							if ( ! global ) {
								append("From outside the LAN, access this server by connecting to: \n");
								append("\t" + globalIP + ":" + server_port);
								append("\n");
								append("\n");
							}
						}

						if ( global ) {
							append("From outside the LAN, access this server by connecting to: \n");
							for ( int x = 0; x < ipList.length; x++ ) {
								if ( ! NetworkInfo.isNATAddress(ipList[x]) ) {
									append("\t" +ipList[x]);
									append(":" + server_port);
									append("\n");
								}
							}
							append("\n");
						}


						if ( serverTestedOk ) {
							append(nat_working);
						} else
							append(nat_user);
					}
				} else {
					append("SuperSync was unable to get your global IP address.\n");
					if ( error != null )
						append("Error returned was:\n  " + error + "\n\n");
				}
				append("\n");


				append("General Notes\n");
				append(ip_help);

				append(final_thoughts);
			}
		});
	}

	/**
	 * volatile because the ping thread writes it while doPing's guard and refreshInfo's UI task
	 * read it.
	 */
	volatile boolean testInProgress = false;
	
	/**
	 * Runs on its own thread. It waits for the service's connection to show up as a non-zero
	 * CheckServer.lastHit, then reports success or failure on the UI thread.
	 */
	public void doPing() {
		
		if ( testInProgress)
			return;
		
		Thread t1 = new Thread() {
			public void run() {
				testInProgress = true;
				refreshInfo();
				try {
					// Both flags are reset before the request, so a hit left over from an earlier
					// attempt cannot count for this test.
					serverTestedOk = false;
					CheckServer.lastHit = 0;
					ipList = NetworkInfo.getIPAddresses();
					getGlobalIP(true);
					// ok now wait for a ping
					long timeout = System.currentTimeMillis() + 15000L;
					while ( true ) {
						if ( instance == null )
							break;
						if ( serverTestedOk )
							break;
						if ( CheckServer.lastHit != 0 ) {
							// On a hit, both views are rebuilt with the success analysis; the next
							// pass then leaves the loop through the serverTestedOk check.
							serverTestedOk = true;
							displayIPList();
							displayGlobalIP();
						} else {
							Thread.sleep(500);
						}
						if ( System.currentTimeMillis() > timeout)
							break;
					}

				} catch ( Throwable e) {
				}
				// Any exception ends the wait silently, and the test is then reported as failed
				// unless a hit was already seen.
				testInProgress = false;
				final boolean ok = serverTestedOk;
				SWTAsync.slow(new SWTAsync("alert") {
					public void task() {
						if ( instance != null )
							refreshInfo();
						String msg = "";
						if ( ok )
							msg = "The connection to " + globalIP + ":" + server_port + " was successful!";
						else 
							msg = "No ping was detected. \n\n" +
									"This indicates that your server is not accessible from the outside world on port " + server_port + ".\n\n" +
									"\n\n";
						MessageBoxFactory.showGeneral(getShell(), SWT.ICON_INFORMATION, "Ping Results", msg);
					}
				});
			}
		};
		t1.start();		
	}
	
	boolean serverTestedOk = false;

	/**
	 * Clears lastHit, then shows the local list before fetching the global IP without a check. The
	 * network lookup runs on this thread so the UI is not blocked.
	 */
	public void start() {
		Thread t1 = new Thread() {
			public void run() {
				CheckServer.lastHit = 0;
				ipList = NetworkInfo.getIPAddresses();
				displayIPList();
				getGlobalIP(false);
				displayGlobalIP();
			}
		};
		t1.start();
	}

	Color bgColor;

	/**
	 * Clearing instance makes a running ping loop stop and makes refreshInfo stop queuing work.
	 * bgColor is disposed only if it was ever created.
	 */
	public boolean close() {
		String s = null;
		if ( info != null && ! info.isDisposed() )
			s = info.getText();
		instance = null;

		if (bgColor != null)
			bgColor.dispose();
		return super.close();
	}

	/**
	 * 888 and 999 are the custom IDs given to the Copy and Test buttons in
	 * createButtonsForButtonBar. Close returns early because close() has already run; every other
	 * ID falls through to the superclass.
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case 888:
			copyToClipboard();
			break;
		case 999:
			doPing();
			break;
		case IDialogConstants.CLOSE_ID:
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (!Platform.isMac()) {
			shell.setImages(PaintShop.appIcon);
		}
		shell.setText("Check My IP Address...");
	}

	/**
	 * The ping button starts enabled, but the refreshInfo call at the end queues a task that sets
	 * its state from canPing, which starts false, and testInProgress.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).marginHeight = 10;
		((GridLayout) parent.getLayout()).marginWidth = 10;
		parent.setBackground(bgColor);

		Button b = createButton(parent, 888, GUI.i18n.getTranslation("Copy to Clipboard"), false);
		b.setFont(FontShop.dialogFont());
		b.setEnabled(true);
		
		pingButton = createButton(parent, 999, GUI.i18n.getTranslation("Test Connection"), false);
		pingButton.setFont(FontShop.dialogFont());
		pingButton.setEnabled(true);
		
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID,
				GUI.i18n.getTranslation("BUTTON_CLOSE"), true);
		closeButton.setFont(FontShop.dialogFont());
		
		refreshInfo();
		
	}


	/**
	 * Adds a bold caption label and an empty value label side by side and returns the value label
	 * for the caller to fill.
	 */
	Label newLabelPair(Composite composite, String labelName) {
		Label l = new Label(composite, SWT.NONE);
		l.setText(GUI.i18n.getTranslation(labelName) + ": ");
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setFont(FontShop.tableFontBold());
		l.setBackground(bgColor);
		Label d = new Label(composite, SWT.NONE);
		d.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		d.setFont(FontShop.tableFont());
		d.setBackground(bgColor);
		return d;
	}

	Label newLabelMenu(Composite composite, String labelName) {
		Label l = new Label(composite, SWT.NONE);
		l.setText(GUI.i18n.getTranslation(labelName) + ": ");
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		l.setFont(FontShop.tableFontBold());
		l.setBackground(bgColor);
		Label d = new Label(composite, SWT.NONE);
		d.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		d.setFont(FontShop.tableFont());
		d.setBackground(bgColor);
		return d;
	}

	/**
	 * Read-only, wrapping, vertically scrolling text area that fills the composite and uses the
	 * dialog background.
	 */
	StyledText newTextArea(Composite composite) {

		StyledText d = new StyledText(composite, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint=200;
		gd.widthHint=590;
		gd.heightHint=590;
		gd.verticalAlignment = 2;
		d.setEditable(false);
		d.setLayoutData(gd);
		d.setFont(FontShop.textFont());
		d.setBackground(bgColor);
		return d;
	}

	/**
	 * Returns false without queuing anything once the dialog is closed. Otherwise it enables the
	 * ping button only when the service allows a ping and no test is running.
	 */
	protected boolean refreshInfo() {
		if ( instance == null )
			return false;
		SWTAsync.run(new SWTAsync("ref") {
			public void task() {
				if ( pingButton != null && ! pingButton.isDisposed() )
					pingButton.setEnabled(canPing && ! testInProgress );
			}
		});
		return true;
	}



	/**
	 * The group spans two grid columns and uses its own two-column grid for label pairs.
	 */
	protected Group newGroup(Composite parent, String title) {
		Label hr = new Label(parent, SWT.NONE);
		Label hr2 = new Label(parent, SWT.NONE);
		Group group = new Group(parent, SWT.NONE);
		
		group.setText(GUI.i18n.getTranslation(title));

		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
		group.setFont(FontShop.dialogFont());
		group.setBackground(bgColor);
		return group;
	}

	/**
	 * Must be called on the UI thread. Moving the caret to the end keeps the newest text at the
	 * caret.
	 */
	protected void append(String s) {
		info.append(s);
		info.setCaretOffset(info.getText().length());
	}

	/**
	 * Builds the two-column composite holding the text area, plus a context menu with one Copy
	 * item that is attached to both the text area and the shell.
	 */
	protected Control createDialogArea(Composite parent) {

		Composite pp = parent.getParent();
		if ( pp != null )
			pp.setBackground(bgColor);

		parent.setBackground(bgColor);


		Composite composite = new Composite(
				(Composite) super.createDialogArea(parent), SWT.NONE);
		composite.setBackground(bgColor);
		

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = Platform.isMac() ? 3 : 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		info = newTextArea(composite);
		
		Menu copyMenu = new Menu (info);
		MenuItem copyItem = new MenuItem(copyMenu, SWT.NONE);
		copyItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				copyToClipboard();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				copyToClipboard();
			}
		});
		copyItem.setText (JFaceResources.getString("copy")); //$NON-NLS-1$
		info.setMenu(copyMenu);
		info.getShell().setMenu(copyMenu);

		
		// This placeholder stays until the first displayIPList task clears the text.
		append("Obtaining your IP address...");

		return composite;
	}

	private Clipboard clipboard;

	/**
	 * Copies the selection, or the whole report if nothing is selected. The previous Clipboard is
	 * disposed before a new one is made, so at most one is held. If the text is empty, nothing is
	 * placed on the clipboard.
	 */
	public void copyToClipboard() {
		if (clipboard != null)
			clipboard.dispose();
		String text = info.getSelectionText();
		if (text.length() == 0)
			text = info.getText();
		clipboard = new Clipboard(info.getDisplay());
		if (text.length() > 0)
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer
					.getInstance() });
	}

	/**
	 * The width is the larger of the shell's natural width and the width given by dialogMinWidth
	 * dialog units. The height is whatever the layout needs at the hinted width. The shell is then
	 * positioned by LayoutShop.
	 */
	protected void initializeBounds() {
		super.initializeBounds();
		Point bestSize =getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), -1);
		int bestSizeWidth = getShell().computeSize(-1, -1).x;
		if (bestSizeWidth > bestSize.x) {
			bestSize.x = bestSizeWidth;
		}
		// Position and size the shell
		getShell().setSize(bestSize.x, bestSize.y);
		LayoutShop.positionShell(getShell());
	}

	/**
	 * Each button is at least 61 horizontal dialog units wide, or wider if its label needs more
	 * room.
	 */
	protected void setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels(61);
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}


}
