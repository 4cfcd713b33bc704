/*
 * Builds and runs the server settings page of a property dialog with SWT: a server enable check,
 * library name, port, web result limit, transcode and UPnP checks, and a grid with one row per
 * stored user account. applyToDialog copies values from Globals and UserList.instance into the
 * widgets, and getFromDialog writes them back, with each PasswordEntry row loading and saving its
 * own UserPassword. An unchanged password field shows a run of padding as long as the stored
 * password, so saving it leaves the stored password alone. stateChanged recomputes row states and
 * the default-credentials warning after edits. The users list is filled by initComponents, which
 * must run before stateChanged or either copy method.
 */
package ss.gui.properties;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import ss.gui.canvas.GridComposite;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.server.credentials.UserPassword;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.util.shop.PaintShop;

/**
 * Panel for managing network properties.
 */
public class NetworkProperties extends PropertyPage implements
		SuperSyncConstants {
	private Button upnpCheck, transcodeCheck;
	private Button enableServerCheck;
	private Button anon_web;
	private Text webMaxItems;
	private Text portText;
	private Text libraryNameText;
	/**
	 * Container whose children checkSwitch enables or disables together, following the server
	 * check.
	 */
	Group serverGroup;
	Group passwordGroup;
	Label note;

	/**
	 * Display states for a password row: Hidden hides its inputs, while Del and Add show the row
	 * and pick the icon of its push button.
	 */
	enum IconState {
		Hidden, Del, Add
	};

	/**
	 * One row of the password grid, bound to a single UserPassword; it listens to its own combo,
	 * button and text fields and reports edits through the page's stateChanged.
	 */
	class PasswordEntry implements SelectionListener, KeyListener {
		final UserPassword userPass;
		/**
		 * Text put into the password field to represent the stored password; a field still equal
		 * to it means no new password was typed.
		 */
		String dummyPassword = "";
		/**
		 * Stored hash captured by applyTo, used by isDefault while the password field still holds
		 * dummyPassword.
		 */
		String initialHash = "";
		private final Text user;
		private final Text pass;
		private final Combo kind;
		private final Button onOff;
		IconState state = null;

		/**
		 * Adds four widgets to passwords in order (user, password, access combo, button), which
		 * fill one row of the four-column grid; the row stays empty until applyTo runs.
		 */
		PasswordEntry(UserPassword userPassword, Composite passwords) {
			userPass = userPassword;
			user = newInput(passwords, null, SWT.SINGLE | SWT.BORDER);
			user.setTextLimit(20);
			// Lets code holding only the text widget find its row.
			user.setData(this);

			pass = newInput(passwords, null, SWT.PASSWORD | SWT.BORDER
					| SWT.SINGLE);
			setToolTipText(pass, kPasswordTip);

			kind = createCombo(passwords);
			kind.addSelectionListener(this);

			onOff = newButton(passwords, SWT.PUSH, "");
			onOff.addSelectionListener(this);
			onOff.setVisible(false);
			GridData gd = new GridData();
			gd.widthHint = 24;
			gd.heightHint = 24;
			onOff.setLayoutData(gd);

			user.addKeyListener(this);
			pass.addKeyListener(this);
		}

		/**
		 * Loads the widgets only when the account has a user and password, otherwise the row keeps
		 * its blank fields. A stored length of 5 shows five padding characters, and a length of 0
		 * still shows 8.
		 */
		public void applyTo() {
			if (userPass.hasUserPass()) {
				String u = userPass.getUser();
				user.setText(u);
				int plen = userPass.getPasswordLength();
				if (plen == 0)
					plen = 8;
				dummyPassword = stars(plen);
				pass.setText(dummyPassword);
				kind.setText(userPass.getAccess().displayName());
				initialHash = userPass.getHash();
			}
		}

		/**
		 * A user with a password saves the user and the combo's access, and sets the password only
		 * if it differs from dummyPassword; if either field is empty, e.g. a name with a blank
		 * password, the account is cleared to an empty user and password.
		 */
		public void getFrom() {
			String u = user.getText();
			String pw = pass.getText();
			if ((u.length() > 0 && pw.length() > 0)) {
				userPass.setUser(u);
				if (!pw.equals(dummyPassword))
					userPass.setPassword(pw);
				userPass.setAccess(getAccess(kind));
			} else {
				userPass.setUser("");
				userPass.setPassword("");
			}
		}

		/**
		 * Records the state and shows or hides the three inputs; the switch picks the button image
		 * for Del and Add.
		 */
		public void setState(IconState newState) {
			state = newState;
			user.setVisible(newState != IconState.Hidden);
			pass.setVisible(newState != IconState.Hidden);
			kind.setVisible(newState != IconState.Hidden);
			if (onOff != null) {
				switch (state) {
				case Hidden:
					onOff.setVisible(false);
					break;
				case Del:
					onOff.setImage(PaintShop.getImage("icons24/del-user.png"));
					onOff.setVisible(true);
					break;
				case Add:
					onOff.setImage(PaintShop.getImage("icons24/add-user.png"));
					onOff.setVisible(true);
					break;
				default:
					assert false;
				}
			}
			// the add/remove button is always kept hidden
			onOff.setVisible(false);
		}

		public void widgetDefaultSelected(SelectionEvent event) {
			widgetSelected(event);
		}

		/**
		 * Pressing the button toggles between Del and Add and re-evaluates every row; events from
		 * the combo match no case and do nothing.
		 */
		public void widgetSelected(SelectionEvent event) {
			if (event.widget.equals(onOff)) {
				switch (state) {
				case Del:
					setState(IconState.Add);
					stateChanged();
					break;
				case Add:
					setState(IconState.Del);
					stateChanged();
					break;
				default:
				}
			}
		}

		/**
		 * When a key is pressed in a password field still showing dummyPassword, the field is
		 * emptied so new text does not mix with the padding.
		 */
		public void keyPressed(KeyEvent event) {
			if (pass.equals(event.widget)) {
				String cur = pass.getText();
				if (dummyPassword.equals(cur))
					pass.setText("");
			}
		}

		/**
		 * Each key release re-runs stateChanged, so the warning and row states follow typing.
		 */
		public void keyReleased(KeyEvent event) {
			stateChanged();
		}

		/**
		 * While the password is untouched the stored hash is passed instead of the padding, so an
		 * account saved as admin/admin is still detected after reload.
		 */
		public boolean isDefault() {
			String u = user.getText();
			String p = pass.getText();
			if (p.equals(dummyPassword))
				p = initialHash;
			return UserList.isDefault(u, p);
		}
	}

	/**
	 * Rows in the order of UserList.instance.getUsers(); filled by initComponents.
	 */
	ArrayList<PasswordEntry> users;
	private Label passwordWarning;

	private static final String kUPNPTip = "Checking this setting will attempt to enable automatic port forwarding on your router to allow you to connect to this SuperSync from a computer outside your LAN. This can be enabled if you have a UPnP enabled router attached to your (cable modem/DSL) network. \n\nIf you only want to connect to this SuperSync server from inside your LAN, this should be disabled. \n\nIf your router does not support UPnP or it has been disabled, you'llneed"
			+ " to manually configure port-forwarding on your router to be able to access this server outside of your LAN. If you are getting UPnP error messages after starting the SuperSync server, you should disable this check. See 'Check my IP Address' under the help menu and the SuperSync help files for more information.";

	private static final String kTranscodeTip = "Checking this let you play back more audio and video file types to a web browser. This setting"
			+ "requires VLC if enabled, which can be specified by clicking the browse button.";

	private static final String kWebTip = "Checking this setting will enable you to access your MP3 music from a web browser or iPhone. To do this, you'll need to enter the IP address and port into your browser. Only MP3 files are supported by flash (AAC files and other track types are not supported).\n\nSee the manual and Check IP Address under the Tools menu for more details.";
	@SuppressWarnings("unused")
	private static final String kWebUserTip = "The user name for web access to your music library.";
	@SuppressWarnings("unused")
	private static final String kWebPassTip = "The password for web access to your music library.";
	private static final String kWebMaxItems = "This controls the maximum number of results to display. The value can be between "
			+ "20"
			+ " and "
			+ "10000"
			+ ", with the default being "
			+ "500"
			+ ". Returning too many list items can be slow, while not returning enough items may make it hard to get to the tracks you want.";
	private static final String kNameTip = "Your SuperSync server needs a name. This name will be published locally, and allows you to easily connect to your server from another computer running SuperSync. This name should also appear in iTunes as a local network music library.";
	private static final String kServerTip = "SuperSync includes a powerful music server that lets you access the local music from over the network (both LAN and WAN). Only those with the correct password are allowed to access your music. \n\nBy enabling the server, you'll be able to connect to this server with other SuperSync's and via iTunes. You would not need the server if you're only interested in connecting to another SuperSync, or if you're just synchronizing two disk based libraries.";
	private static final String kPasswordTip = "SuperSync requires a password for network access to this server. This prevents others from accessing your music without your permission.";

	@SuppressWarnings("unused")
	private static final String kUploadPasswordTip = "You can set this to the same password or use a different one to allow some users to have upload rights. (For instance, you may not want your children uploading their music to your collection.)";

	public NetworkProperties(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Walks the rows in order: filled rows get Del, the first row with an empty user or password
	 * also gets Del, and each later such row gets Hidden. E.g. rows blank, blank, filled give Del,
	 * Hidden, Del. Any row matching the default credentials turns on the warning text.
	 */
	public void stateChanged() {
		System.err.println("changed");
		boolean def = false;
		boolean hasAdd = false;

		int count = 0;
		for (PasswordEntry e : users) {
			IconState state = IconState.Del;

			String u = e.user.getText();
			String p = e.pass.getText();

			if (e.isDefault()) {
				def = true;
			}

			if (u.length() <= 0 || p.length() <= 0) {
				if (count > 0)
					state = IconState.Hidden;
				count++;
			}
			e.setState(state);
		}
		if (def)
			passwordWarning.setText("Default admin/admin user/pass is set. Please change.");
		else
			passwordWarning.setText("");
	}

	/**
	 * Returns count space characters, e.g. 3 gives three spaces; used as the shown value of a
	 * stored password.
	 */
	public String stars(int count) {
		String out = "";
		for (int x = 0; x < count; x++)
			out += " ";
		return out;
	}

	/**
	 * Widgets are filled first and each row loads its account; checkSwitch and stateChanged then
	 * read those fresh values, so they must come last.
	 */
	@Override
	public void applyToDialog(Globals globals) {

		enableServerCheck.setSelection(globals.enableServer);
		upnpCheck.setSelection(globals.useUPnP());
		anon_web.setSelection(UserList.instance.anon_web);
		webMaxItems.setText("" + globals.getWebMaxItems());
		transcodeCheck.setSelection(globals.enableTranscode);
		portText.setText(globals.listenPort + "");
		libraryNameText.setText(globals.libraryName);

		for (PasswordEntry e : users)
			e.applyTo();

		checkSwitch();

		stateChanged();
	}

	/**
	 * One check item per AccessKind with the kind as item data, which getAccess(Menu) reads back;
	 * rows themselves use the combo from createCombo.
	 */
	Menu createMenu() {
		final Menu menu = new Menu(composite.getShell(), SWT.POP_UP);
		for (AccessKind k : AccessKind.values()) {
			MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(k.displayName());
			item.setData(k);
		}
		return menu;
	}

	/**
	 * Read-only, so its text is either empty or one of AccessKind.displayNames().
	 */
	Combo createCombo(Composite parent) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setItems(AccessKind.displayNames());
		return combo;
	}

	/**
	 * Returns the kind of the first checked item; with none checked the assert fails when
	 * assertions are on, otherwise null is returned.
	 */
	private AccessKind getAccess(Menu kindMenu) {
		for (MenuItem item : kindMenu.getItems()) {
			if (item.getSelection())
				return (AccessKind) item.getData();
		}
		assert false;
		return null;
	}

	/**
	 * Maps the combo text back through AccessKind.fromDisplayName.
	 */
	private AccessKind getAccess(Combo kindCombo) {
		return AccessKind.fromDisplayName(kindCombo.getText());
	}

	/**
	 * Checks the item whose data equals access and unchecks every other one.
	 */
	@SuppressWarnings("unused")
	private void setSelected(Menu kindMenu, AccessKind access) {
		for (MenuItem item : kindMenu.getItems()) {
			boolean checked = access.equals((AccessKind) item.getData());
			item.setSelection(checked);
		}
	}

	/**
	 * The result is always the superclass's answer.
	 */
	@Override
	public String canSwitchProperty() {
		boolean svr = enableServerCheck.getSelection();
		if (svr)
			upnpCheck.getSelection();

		return super.canSwitchProperty();
	}

	/**
	 * Port and result limit are parsed by getInt with bounds and a default; the 20, 10000 and 500
	 * for the web limit match the range and default in kWebMaxItems.
	 */
	@Override
	public void getFromDialog(Globals globals) {
		globals.enableServer = enableServerCheck.getSelection();
		globals.listenPort = getInt(portText, 80, 99999, 5360);
		globals.libraryName = libraryNameText.getText();

		boolean upnp = upnpCheck.getSelection();
		globals.setUseUPnP(upnp);

		globals.enableTranscode = transcodeCheck.getSelection();
		globals.setWebMaxItems(getInt(webMaxItems, 20, 10000, 500));

		UserList.instance.anon_web = anon_web.getSelection();
		// Each row saves into its own UserPassword taken from UserList.instance.getUsers().
		for (PasswordEntry e : users)
			e.getFrom();
	}

	/**
	 * Enables or disables the contents of serverGroup to match the server check, passing
	 * enableServerCheck as well to GridComposite.setEnabledRecursive, then defers to the
	 * superclass.
	 */
	@Override
	public boolean checkSwitch() {
		boolean serverChecked = enableServerCheck.getSelection();
		GridComposite.setEnabledRecursive(serverGroup, serverChecked,
				enableServerCheck);

		return super.checkSwitch();
	}

	/**
	 * The argument is ignored, so the apply button stays disabled.
	 */
	@Override
	protected void setApplyButtonState(boolean enabled) {
		apply.setEnabled(false);
	}

	/**
	 * Builds all widgets, then calls stateChanged once so row states and the warning match before
	 * the page is shown.
	 */
	@Override
	protected void initComponents() {
		serverGroup = newGroup(composite, "Server Settings");

		// server ui
		enableServerCheck = newCheck(serverGroup, "Enable SuperSync server");
		setToolTipText(enableServerCheck, kServerTip);
		enableServerCheck.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				checkSwitch();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		libraryNameText = newTextInput(serverGroup, "Library Name");
		libraryNameText.setTextLimit(20);
		GridData gd = new GridData();
		gd.widthHint = 300;
		gd.grabExcessHorizontalSpace = false;
		libraryNameText.setLayoutData(gd);
		setToolTipText(libraryNameText, kNameTip);

		portText = newShortTextInput(serverGroup, "Preferred Port");
		setToolTipText(
				portText,
				"The server port is used by the server to listen for"
						+ " incoming network connections.\nNote, if UPnP determines that this is unavailable, a new one"
						+ " will be randomly selected.");
		{
			webMaxItems = newShortTextInput(serverGroup,
					"Max web browser results");

			setToolTipText(webMaxItems, kWebMaxItems);
		}

		{
			transcodeCheck = newCheck(serverGroup,
					"Transcode Audio/Video Files with when needed");
			setToolTipText(transcodeCheck, kTranscodeTip);
			// Disabled and unchecked here; applyToDialog still sets its selection from
			// globals.enableTranscode.
			transcodeCheck.setEnabled(false);
			transcodeCheck.setSelection(false);
		}

		upnpCheck = newCheck(serverGroup,
				"Enable UPnP router port configuration for WAN access");
		setToolTipText(upnpCheck, kUPNPTip);

		passwordGroup = newGroup(serverGroup, "User Passwords");
		GridComposite passwords = new GridComposite(passwordGroup, SWT.NONE,
				GridData.FILL_HORIZONTAL);
		// Four columns to match the four widgets each PasswordEntry adds.
		passwords.initLayout(4, false, 1);
		// -1 equals SWT.DEFAULT, so the access column takes its preferred width.
		int[] widths = { 150, 200, -1, 32 };
		String[] names = { "User Name", "Password", "Access Level", "" };
		for (int x = 0; x < widths.length; x++) {
			final Label label = passwords.newLabel(names[x]);
			gd = new GridData();
			gd.widthHint = widths[x];
			label.setLayoutData(gd);
		}

		// One row per stored account; must exist before stateChanged below iterates them.
		users = new ArrayList<PasswordEntry>();
		for (UserPassword p : UserList.instance.getUsers()) {
			PasswordEntry entry = new PasswordEntry(p, passwords);
			users.add(entry);
		}

		anon_web = newCheck(passwords, "Allow Anonymous Web Access (read-only)");
		gd = new GridData();
		// Spans three of the four columns, leaving the last cell of that row empty so the note
		// starts on a new row.
		gd.horizontalSpan = 3;
		anon_web.setLayoutData(gd);
		setToolTipText(anon_web, "Do not require a password for web access.");

		note = newLabel(
				passwords,
				"Note: Passwords are required to connect to another SuperSync. Passwords are case-sensitive.\n");
		gd = new GridData();
		gd.horizontalSpan = 4;
		note.setLayoutData(gd);

		// Red line for the default-credentials warning; its text is set by stateChanged further
		// down.
		passwordWarning = newLabel(serverGroup, "XXX");
		passwordWarning.setForeground(Display.getCurrent().getSystemColor(
				SWT.COLOR_RED));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		passwordWarning.setLayoutData(gd);

		stateChanged();

		finishedComponents();
	}

	@Override
	protected void restoreButtonPressed() {
		// Restoring defaults only clears the UPnP check; every other field keeps its value.
		upnpCheck.setSelection(false);
	}
}
