/*
 * Serves the web admin console. A GET renders a shell page with empty catDiv and content divs, and
 * client script fills them by calling back with tab or cmd parameters. reply sends cmd=info,
 * restart, version, application_update and transcode_test back as JSON, passes other commands to
 * doCommand, and hands a tab name to getTabHTML, which builds that tab's HTML fragment from the
 * library singletons. A POST carrying SAVE writes the Media, Passwords or Advanced form fields
 * into shared settings, then runs reply like a GET. The static debug flag, flipped by the debug
 * and nodebug commands, is shared by all requests and adds extra links and the start date to the
 * Status tab.
 */
package ss.headless.servlets;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.logging.LogRecord;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mortbay.html.Form;
import org.mortbay.html.Image;
import org.mortbay.html.Input;
import org.mortbay.html.Page;
import org.mortbay.html.Select;
import org.mortbay.html.Table;
import org.ocpsoft.prettytime.PrettyTime;

import ss.headless.Headless;
import ss.headless.VersionChecker;
import ss.headless.plugins.Plugin;
import ss.headless.plugins.PluginManager;
import ss.logs.TransferLog;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.server.credentials.UserPassword;
import ss.sources.MediaDirectory;
import ss.sources.rescan.IRescanner;
import ss.supersync.CommandLine;
import ss.supersync.Directories;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncDebugInfo;
import ss.supersync.UnicodeTests;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.transcoder.FFMPEG;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class SuperSyncAdminServlet extends AdminServlet 
{
	static final String sep = "<BR>\n";

	/**
	 * Declaration order is the order tabs appear in the info JSON. Each name must exactly match
	 * the tab request parameter, because Tabs.valueOf is case-sensitive, so renaming a constant
	 * changes what the client has to send.
	 */
	enum Tabs 
	{
		Home, Status, Media, Passwords, Advanced, Information, Logs
	}
	
	public PageID getID() 
	{
		return AdminPages.ADMIN;
	}

	/**
	 * Builds the JSON the client uses to draw the tab bar. tabs lists the shown tab names in enum
	 * order, and category is the index of current within that filtered list, not its ordinal.
	 * Example: with every tab shown and current Media, tabs is [Home, Status, Media, ...] and
	 * category is 2. A null current falls back to Status.
	 */
	String getInfo(Tabs current) throws JSONException
	{
		if(current == null)
			current = Tabs.Status;

		JSONObject info = new JSONObject();
		
		JSONArray j = new JSONArray();
		// cur stays 0 when current is not shown, so the first visible tab becomes the selected
		// one.
		int cur = 0;
		int count=0;
		for(Tabs t : Tabs.values())
		{	
			if(!showTab(t))
				continue;
			if(t.equals(current))
				cur = count;
			count++;
			j.put(t.name());
		}
		info.put("category", cur);
		info.put("tabs", j);
		return info.toString();
	}
	
	/**
	 * Every tab is shown here, so category always equals the ordinal of current.
	 */
	private boolean showTab(Tabs t)
	{
		return true;
	}

	
	/**
	 * Builds the Status tab as one HTML string. It shows library counts, version state, lights for
	 * the media and playlist directories, the admin password light, plugin states, encoding
	 * warnings and a rescan box. While SuperSync is quitting it stops after the counts, so nothing
	 * further is queried.
	 */
	private String statusHTML(HttpServletRequest request,
			HttpServletResponse response) {
		String html = Headless.instance.toString();
		// The start date appears only while the static debug flag is on.
		if (this.debug)
			html += " " + SuperSync.instance.startDate;

		html += " - Copyright 2014 <a href='http://supersync.example/' target='_new'>supersync.example</a> All Rights Reserved<BR>";
		html += "<BR>\n";
		html += "<h2 style='font-size:125%;'>" + Globals.getInstance().libraryName + "</h2>\n";
		html += "<BR>\n";
		html += "Tracks: " + TrackManager.instance.getCount() + "<BR>\n";
		html += "Playlists: " + PlaylistManager.instance.getCount() + "<BR>\n";
		html += "Artists: " + TrackManager.instance.artistCount()  + "<BR>\n";
		html += "Albums: " + TrackManager.instance.albumCount()+ "<BR>\n";
		html += "Genres: " + TrackManager.instance.genreCount() + "<BR>\n";
		html += "File Duplicates: " + TrackManager.instance.getFlagCount(TrackFlag.kFileDuplicate) + "<BR>\n";
		html += "Possible Duplicates: " + TrackManager.instance.getFlagCount(TrackFlag.kPossibleDuplicateSameSource) + "<BR>\n";
		html += "Outside of Library: " + TrackManager.instance.getFlagCount(TrackFlag.kOutsideLibrary) + "<BR>\n";
		
		if(SuperSync.instance.isQuitting())
		{
			// On this early return the closing div matches the one appended at the end of the
			// normal path.
			html += "<h2>Please wait 2 minutes for SuperSync to restart.</h2></div>";
			return html;
		}
		
		
		html += "<BR>\nSuperSync NAS Version: 6.1.1<BR>\n";
		VersionChecker vc = VersionChecker.instance;
		vc.canQuickUpdate();
		// Each VersionChecker state adds its own line. Unknown and No link to the client's
		// checkVersion function, Yes shows the checker's title and body, and InProgress also runs
		// a displayAlert script once the fragment is inserted.
		switch(vc.getState())
		{
			case Unknown:
				html += "<strong><a href='#' onclick='checkVersion();'>Check for update</a> recommended.</strong>";
				break;
			case Yes:
				html += " <strong>" + vc.getTitle() + "</strong><br>" + vc.getBody();
				html += "<BR><a href='http://supersync.example/downloads.php'>Get Update</a> <BR>\n";
				break;
			case No:
				html += "<strong>You are using the <a href='#' onclick='checkVersion();'>latest version</a>.</strong>";
				break;
			case InProgress:
				html += "<strong>Upgrade in progress. Connection will be lost for a few minutes.</strong>";
				html += "<script language='javascript' type='text/javascript'>displayAlert('Upgrade in progress', 'Upgrade in progress. Connection will be lost for a few minutes.');</script>";
				break;
		}

		html += "<BR>\n";
		if(debug)
		{
			html += "<a href='#' onclick='askUpdate();'>Force Update</a><BR>\n";
			html += "<a href='#' onclick='upgradingSuccess();'>test countdown</a><BR>\n";
		}
		
		html += "<BR>\n";
		html += "Media Directories: <BR>\n";
		// count records whether any media directory exists, so an empty list shows one red light
		// and a message instead of nothing.
		int count = 0;
		for(MediaDirectory m : source.getMediaDirectories())
		{
			// The light is green when has() is true and red otherwise; after it come the
			// directory's text form and its kind name.
			html += m.has() ? greenLight() : redLight();
			html += "&nbsp;" + m;
			html += " " + m.kind.name();
			html += "<BR>\n";
			count++;
		}
		if(count==0)
		{
			html += redLight() + " No media directory defined.";
		}

		html += "<BR>\nPlaylist Directory: <BR>";
		// A null mirror directory means no playlist directory is configured, which is shown yellow
		// rather than red.
		File pl = M3UManager.instance.getM3uMirrorDirectory();
		if(pl != null)
		{
			html += pl.exists() ? greenLight() : redLight();
			html += "&nbsp;" + pl.getAbsolutePath();
		}else
		{
			html += yellowLight() + "&nbsp;Undefined";
		}
		html += "<BR>\n";

	
		
		html += "<BR>\n";
		
		html += "<BR>\nPasswords: <BR>";
		// Green once the admin account no longer uses the default password, red while it does.
		html += hasAdminPass();
		html += "&nbsp;Admin Password Changed<BR>";

		html += "<BR>\n";

		html += "<BR>\n";
			
		String r = "";

		r = "Plugins: ";
		r += "<BR>\n";
		// Only plugins the manager marks for the GUI are listed. A plugin that is not ok gets a
		// yellow light with its short status appended.
		for(Plugin p : PluginManager.instance.allPlugins())
		{
			if(!PluginManager.instance.showInGUI(p))
				continue;
			r += p.ok() ? greenLight() : yellowLight();
			r += " ";
			r += p.name();
				
			if(!p.ok())
			{
				r += " " + p.shortStatus(); 
			}
			r += "<BR>\n";
		}

		
		html += r;
		html += "<BR>\n";

		{
			// A non-empty result from UnicodeCheck signals a failed Unicode file test. Only a
			// fixed warning is shown, not that text.
			String uc = UnicodeTests.UnicodeCheck();
			if(uc.length() != 0)
			{
				html += "WARNING: Unicode file error. locale and file encoding must be set to UTF-8.<BR>\n";
			}
			// file.encoding is compared ignoring case, so utf-8 also passes. Any other value,
			// including a missing property (null), prints the warning along with the JVM flags to
			// use.
			String fe = System.getProperty("file.encoding");
			if(!"UTF-8".equalsIgnoreCase(fe))
			{
				html += "WARNING: File system Encoding not set to UTF-8: " + fe + "<BR>\n";
				html += " Please run supersync from java with arguments:  -Dsun.jnu.encoding=UTF-8 -Dfile.encoding=UTF-8";
				html += "<BR>\n";
			}
		}
		html += "<BR>\n";

		{
			r = "";
			// While a rescan runs, the box turns yellow and shows the scanner status joined by BR.
			// Otherwise it shows the last rescan as a short date plus PrettyTime relative text,
			// such as 3 hours ago, and a Rescan Now button.
			PrettyTime pt = new PrettyTime();
			String styl = "background-color: white;";
			boolean live = false;
			IRescanner s = source.getRescanTask();
			if(s != null && s.inProgress())
			{
				r = "Media Scan In Progress...<BR>\n";
				r+= s.getScannerStatus("<BR>\n");
				styl = "background-color: #f8e757;";
				live = true;
			}else
			{
				r = "";
				long lastRescan = source.getLastRescanTime();		
				// A last rescan time of 0 means no rescan has been recorded.
				if(lastRescan != 0)
				{
					r = "Last Media Rescan ";
					r += NuUtils.shortDateTime(new Date(lastRescan));
					r += " (";
					r += pt.format(new Date(lastRescan));
					r += ")";
				}else
				{
					r = "Media Rescan: None";
				}
				r += "<BR><span id='pushbutton4' class='yui-button yui-push-button'> <span class='first-child'> <input type='button' name='rescan' value='Rescan Now' onclick='startRescan();'> </span> </span>";
			}
			
			boolean quitting = false;
			
			// An upgrade in progress adds a notice and clears live.
			if(VersionChecker.instance.getState() == VersionChecker.State.InProgress)
			{
				r += "<BR>\n<BR><strong>Upgrade in Progress</strong><BR>\n";
				r+= "Please wait a few minutes while the supersync service is upgraded.<BR>\n";
				live = false;
			}
			
			html += "<div id='info' style='"+styl+"padding:5px;width: 500px;'><p>";
			html += "Last Media Rescan: " + r + "<BR>\n";
			html += "</p>\n";
			
			// LIVEREFRESH is an HTML comment marker inside the info box. Because quitting is false
			// at this point, the marker is emitted whether or not live is set.
			if(!quitting|| live)
				html += "<!--LIVEREFRESH-->\n";

			html += "</div>";
		}

		html += "</div>\n";
		return html;
	}

	/**
	 * Returns a light image rather than a boolean, based on whether UserList still reports the
	 * default password.
	 */
	private String hasAdminPass()
	{
		boolean b;
		b = UserList.getInstance().usingDefaultPassword() == false;
		return b ? greenLight() : redLight();
	}
	
	/**
	 * Builds a 16 by 16 img tag for /images/<name>16.png, aligned to the text bottom so it sits
	 * inline with the status text. The red, green, yellow and clear helpers below only choose the
	 * name.
	 */
	String light(String name)
	{
		Image i = new Image("/images/" + name + "16.png", 16, 16,0);
		i.attribute("style='vertical-align:text-bottom'");
		return i.toString();
	}
	String redLight()
	{
		return light("red");
	}
	String greenLight()
	{
		return light("green");
	}
	String yellowLight()
	{
		return light("yellow");
	}
	
	String clearLight()
	{
		return light("clear");
	}

	/**
	 * Dispatcher shared by GET and doPost. The JSON commands send their answer and return at once.
	 * Any other command goes to doCommand, and a bare tab goes to getTabHTML. With ajax=1 and
	 * non-empty text, that text is sent as an HTML fragment; otherwise the full shell page is
	 * written.
	 */
	public void reply(HttpServletRequest request, HttpServletResponse response, String message)
			throws ServletException, IOException 
	{
		boolean ajax = "1".equals(request.getParameter("ajax"));
		Tabs tab = null;

		String s = request.getParameter("tab");
		if(s != null && s.length() >0)
		{
			try
			{
				// valueOf throws for an unknown or wrongly cased name. The catch turns that into a
				// null tab, so the request still gets the shell page.
				tab = Tabs.valueOf(s.trim());
			}catch(Throwable th)
			{
				th.printStackTrace();
				tab = null;
			}
		}
		
		if (message == null)
			message = "";
		try {
			String cmd = request.getParameter("cmd");

			if("info".equals(cmd))
			{
				sendAJax(response, "application/json", getInfo(tab));
				return ;
			}
			if("restart".equals(cmd))
			{
				// restart answers with the same tab JSON as info; nothing here restarts anything.
				sendAJax(response, "application/json", getInfo(tab));
				return ;
			}
			if ("version".equals(cmd)) {
				sendAJax(response, "application/json",VersionChecker.instance.checkVersion().toString());
				return;
			}
			if ("application_update".equals(cmd)) {
				// quickUpdate's message is stored, but the reply is the fresh version check JSON,
				// sent after a 250 ms pause.
				message = VersionChecker.instance.quickUpdate();
				Thread.sleep(250);
				// return current status
				sendAJax(response, "application/json",VersionChecker.instance.checkVersion().toString());
				return;
			}
			if("transcode_test".equals(cmd))
			{
				transcodeTest();
				sendAJax(response, "application/json", getInfo(tab));
				return;
			}

			// A command takes precedence over a tab when both are present. With neither, message
			// stays empty and the shell page is sent, even for ajax requests.
			if (cmd != null && cmd.length() > 0) {
				message = doCommand(request, cmd);
			} else if (tab != null) {
				message = getTabHTML(tab, request, response);
			}
		} catch (Throwable th) {
			// Any failure, JSON errors included, becomes the message text, so an ajax caller
			// receives the exception string as the fragment.
			message = th.toString();
			th.printStackTrace();
		}

		// ajax commands
		if (ajax && message.length() > 0) {
			// Only non-empty messages go back as fragments; an empty one falls through to the full
			// page.
			sendAJax(response, "text/html", message);
			return ;
		}
		
		// The shell page loads the YUI and admin scripts and styles and adds no-cache meta
		// headers. It carries no tab HTML of its own.
		Page page = new Page();
		page.addHeader("<script type=\"text/javascript\" src=\"../js/yui.js\"></script>");
		page.addHeader("<script type=\"text/javascript\" src=\"../js/admin.js\"></script>");
		page.addHeader("<link rel=\"stylesheet\" type=\"text/css\" href=\"../js/yui.css\" />");
		page.addHeader("<link rel=\"stylesheet\" type=\"text/css\" href=\"../js/admin.css\" />");
		page.addHeader("<style>table,th,td { border:1px solid black;} th,td { padding:1px; } </style>");
		page.addHeader("<meta equiv='Pragma' content='no-cache'/>");
		page.addHeader("<meta equiv='Expires' content='-1'/>");
		page.title("SuperSync Admin");

		String skin = "yui-skin-sam";

		page.attribute("class=\"" + skin + "\"");
		
		page.add("<div id='layer0Div'>");
		{
			{
				page.add("<div id='catDiv'></div>\n");
			}

			// The single cell holds an empty content div, which later ajax tab requests fill.
			Table t = new Table(1, "width='100%'");
			String content = "<div id='content'></div>\n";

			if(tab == null)
				tab = Tabs.Status;
			t.addCell(content);
			page.add(t);
		}

		writePage(request, response, page);
	}

	/**
	 * Returns at once, doing nothing when test.m4a is absent from the temp directory. Otherwise it
	 * deletes any old test.mp3 and starts a named background thread that converts the file with
	 * FFMPEG and writes the converter's inspect report to transcode.txt in the temp directory.
	 */
	private void transcodeTest()
	{
        File in = new File(Globals.getTempDir(), "test.m4a");
        
        if(false == in.exists())
        	return;
        
        final File out = new File(Globals.getTempDir(), "test.mp3");

        if(out.exists())
        	out.delete();
        
        Thread thread = new Thread("transcode")
        {
        	@Override
        	public void run()
        	{
                FFMPEG foo = null;
                try
                {
                    // start then join keeps the report from being written until the conversion
                    // thread ends. Exceptions are dropped, but the finally block still writes a
                    // report, which is the ??? placeholder if construction failed.
                    foo = new FFMPEG(in, out);
                    foo.setMaxDebug(true);// show data
                foo.start();
                foo.join();
                }catch(Throwable th)
                {
                    
                }finally
                {
                	String msg = "???";
                	if(foo != null)
                	{
                		// close comes before inspect, so the report is taken from the closed
                		// converter.
                		foo.close();
                		msg = foo.inspect("\n");
                	}
                	try 
                	{
						FileShop.writeFile(new File(Globals.getTempDir(), "transcode.txt"), msg.getBytes(), true);
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
                	
                }
        	}
        };
        thread.start();
	}

	/**
	 * Writes a complete 200 response of the given type. The content length is counted in bytes of
	 * the response's character encoding, not in chars. For example, é counts as 2 bytes under
	 * UTF-8, which matches what the writer then emits.
	 */
	private void sendAJax(HttpServletResponse response, String typ, String data) throws IOException
	{
		response.setContentLength(data.getBytes(response.getCharacterEncoding()).length);
		response.setContentType(typ);
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter w = response.getWriter();
		w.write(data);
		w.flush();
		response.flushBuffer();
	}

	/**
	 * Maps each tab to its HTML builder. Home returns the fixed text path: with no markup. The
	 * default branch returns a TESTING placeholder for any constant without a case.
	 */
	private String getTabHTML(Tabs tab, HttpServletRequest request, HttpServletResponse response) 
	{
		String s = "";
		String out = "<B>TESTING " +tab.name() + "</B>";
		
		switch (tab) 
		{
			case Home : return "path:";
			case Status:
				s += statusHTML(request, response);
				break;
			case Media:
				s += mediaHTML(request, response);
				break;
			case Passwords:
				s += passwordHTML(request, response);
				break;
			
			case Advanced:
				s += advancedHTML(request, response);
				break;
	
			case Information:
				s += infoHTML(request, response);
				break;

			case Logs:
				s+= logsHTML(request, response);
				break;
			
			default:
				assert false;
				return out;
						
		}
		return s;
	}

	/**
	 * Each of these helpers adds one label and text-field row. Field widths are 64 for text, 8 for
	 * ints and 32 for booleans, and a boolean is written as the word true or false for
	 * postAdvanced to read back.
	 */
	private void newItem(Table table, String name, String key, String val) 
	{
		table.newRow();
		table.addCell(name);
		table.addCell(newInput("text", key, val, 64));
	}
	private void newInt(Table table, String name, String key, int val) 
	{
		table.newRow();
		table.addCell(name);
		table.addCell(newInput("text", key, "" + val, 8));
	}
	private void newItem(Table table, String name, String key, boolean b) 
	{
		table.newRow();
		table.addCell(name);
		table.addCell(newInput("text", key, b ? "true" : "false", 32));
	}

	/**
	 * Builds the Advanced form. Its field keys must match those read in postAdvanced; changing one
	 * side alone loses that setting on save.
	 */
	private String advancedHTML(HttpServletRequest request,
			HttpServletResponse response) 
	{
		Globals g = Globals.getInstance();
		Form form = newForm(Tabs.Advanced);

		form.add("<H3>Advanced Settings</h3>\n");

		Table table = new Table(0, "class='advanced' border='0'");
		table.attribute("style='padding: 5px;border: 0px;border-top: 0px;table-layout: auto;min-width: 700px;'");
		table.newRow();
		newItem(table, "Library Name", "libraryName", g.libraryName);
		newInt(table, "Max Web Results", "webMaxItems", g.getWebMaxItems());
		newItem(table, "Transcode Audio for Web Playback", "enableTranscode", g.enableTranscode);
		newItem(table, "Avoid Duplicate Uploads", "avoidDuplicates", g.avoidDuplicates);

		form.add(table);

		form.add("<BR>\n");

		String save = createSaveRevertTable();
		form.add(save);

		return form.toString();
	}

	/**
	 * Copies the Advanced fields into the shared Globals. A missing or empty libraryName becomes
	 * SuperSync Server, and the other fields fall back to their current values through getInt and
	 * getBoolean. User settings are saved here and again by doPost.
	 */
	private void postAdvanced(HttpServletRequest request) 
	{
		Globals g = Globals.getInstance();
		g.libraryName = getParameter(request, "libraryName");
		if(g.libraryName == null || g.libraryName.length() == 0)
			g.libraryName = "SuperSync Server";

		g.setWebMaxItems(getInt(request, "webMaxItems", g.getWebMaxItems()));

		g.enableTranscode = getBoolean(request, "enableTranscode", g.enableTranscode);
		g.avoidDuplicates = getBoolean(request, "avoidDuplicates", g.avoidDuplicates);
		SuperSync.instance.saveUserSettings();
	}

	private int getInt(HttpServletRequest request, String id, int def)
	{
		return getInt(getParameter(request, id), def);
	}
	private boolean getBoolean(HttpServletRequest request, String id, boolean def)
	{
		return getBoolean(getParameter(request, id), def);
	}

	/**
	 * Each form posts back to /admin with its tab name, which doPost passes to Tabs.valueOf to
	 * choose the handler. The id form_<tab> lets client script locate it.
	 */
	private Form newForm(Tabs t) 
	{
		Form form = new Form("/admin?tab=" + t.name());
		form.attribute("id", "form_" + t.name());
		return form;
	}

	/**
	 * Matches the User_n, Pass_n and Kind_n fields to users by position. This relies on getUsers
	 * returning the same order as when passwordHTML numbered the rows. A missing field is read as
	 * an empty string. If no admin remains afterwards, a default admin user is created.
	 */
	private void postPasswords(HttpServletRequest request) 
	{
		int row = 0;

		for(UserPassword p : UserList.getInstance().getUsers())
		 {
			String user = getParameter(request, "User_" + row);
			String pass = getParameter(request, "Pass_" + row);
			String kind = getParameter(request, "Kind_" + row);

			p.setUser(user);
			p.setPassword(pass);
			p.setAccess(AccessKind.fromDisplayName(kind));
			row++;
		}

		String anon_web = getParameter(request, "anon_web");
		// The current anon_web value is the default passed to getBoolean.
		boolean anon =  	getBoolean(anon_web, UserList.getInstance().anon_web);

		UserList.getInstance().anon_web = anon;
		if(UserList.instance.getFirstAdmin() == null)
			UserList.createDefaultUser(AccessKind.admin);
	}

	/**
	 * Renders one row per user, with fields numbered from 0 in getUsers order so postPasswords can
	 * match them back. Each access popup is given 1 plus the user's access ordinal as its
	 * selection, e.g. 1 for the first AccessKind.
	 */
	private String passwordHTML(HttpServletRequest request,
			HttpServletResponse response) 
	{

		int passSize = 16;
		Object show = request.getParameter("show");
		String pwKind = show != null ? "text" : "password";

		Form form = newForm(Tabs.Passwords);

		form.add("<p><strong>Web Access User/Passwords</strong></p>");
		Table table = new Table(0);
		
		table.newRow();
		table.addHeading("User Name", "");
		table.addHeading("Password", "");
		table.addHeading("Access Level");

		table.newRow();
		int row = 0;
		for (UserPassword p : UserList.instance.getUsers()) 
		{
			table.addCell(newInput("text", "User_" + row, p.getUser(), passSize));
			table.addCell(newInput("password", "Pass_" + row, p.getHash(), passSize));

			Select menu = newPopup("Kind_" + row, AccessKind.displayNames(),
					1 + p.getAccess().ordinal());
			table.addCell(menu);

			table.newRow();
			row++;
		}
		form.add(table);

		form.add(checkbox("&nbsp;Allow Anonymous Web Access", "anon_web",
				UserList.instance.anon_web));

		String inf = "<BR>\n<p>&nbsp;Passwords give users access to this library.";
		inf += "<BR>&nbsp;(Names and Passwords are case sensitive.) </p><BR>";
		form.add(inf);

		Input b = new Input("submit", "SAVE", "Save Passwords");
		form.add(b);
		form.add("<br><br>");

		Table t = new Table(0, "width=800");
		t.attribute("style='padding: 5px;margin-left: 5px;'");
		t.addCell(form, "width='800'");

		return t.toString();
	}

	/**
	 * Builds a Logs view with one YUI tab per LOGKIND; clicking a tab requests
	 * tab=Logs&cmd=log&id=<ordinal>. The tab matching the id parameter gets the selected class.
	 * Any id other than -1 also appends getInspect output for that index.
	 */
	private String logsHTMLTab(HttpServletRequest request,
			HttpServletResponse response) 
	{
		String html = "";
		html += "<div class='notice'><P>SuperSync has logs that might be of interest. Only the first of a number of diagnostic information ";
		html += "that might be useful. Most of this information can safely ignored.<BR>";
		html += "Select a tab to see the corresponding information.</div><BR>\n<BR>\n";
		int id = getInt(request.getParameter("id"), -1);

		html += "<div id='info' class='yui-navset'> <ul class='yui-nav'>";
		for (LOGKIND c : LOGKIND.values()) {
			String sel = " ";
			if (id == c.ordinal())
				sel = " class='selected' ";
			html += "<li id='log'" + sel + c.ordinal()
					+ "'><a href='#' onclick=\"ajax('tab=Logs&cmd=log&id="
					+ c.ordinal() + "')\"><em>" + c.name()
					+ "</em></a></li>\n";
		}
		html += "  </ul>";

		html += "<BR><textarea class='text-box' id='data'>Sample data</textarea>\n";
		html += "</div>";
		html += "<BR>";

		if (id != -1) {
			html += getInspect(id);
		}

		return html;
	}
	/**
	 * Lists each LOGKIND whose file LogsServlet can locate, skipping kinds with no file. Each row
	 * has a submit button named id carrying the kind name, a trash image button named
	 * trash_<kind>, the file name and its size. The form posts to /admin/logs.
	 */
	private String logsHTML(HttpServletRequest request,
			HttpServletResponse response) 
	{
		String html = "";
		html += "<div class='notice'><P>SuperSync has logs that might be of interest.</div><BR>\n<BR>\n";

		Form form = new Form("/admin/logs");
		form.attribute("method='POST'");
		Table table = new Table(0, "width='400'");
		table.attribute("style='padding: 5px;border: 0px;border-top: 0px;table-layout: auto;min-width: 400px;'");

		for (LOGKIND c : LOGKIND.values()) 
		{
			File f = LogsServlet.getLog(c);
			if(f != null)
			{
				Input trash = null;
				Input view = new Input("submit", "id", c.name());
				view.attribute("style='width:150px;'");
				Image i = new Image("/images/trash.png");

				trash = new Input(i, "trash_" + c.name());
				trash.attribute("align='center'");
				view.attribute("style='width:150px;'");
				view.attribute("align='center'");

				String info = NuUtils.byteCountToString(f.length());

				table.newRow();
				table.addCell(view);
				if (trash != null)
					table.addCell(trash);
				table.addCell(f.getName());
				table.addCell(info);
			}
		}
		form.add(table);

		html += form;

		return html;
	}
	/**
	 * Runs the debug-info command at index i of SuperSyncDebugInfo.cmd, with the Headless inspect
	 * text attached when Headless exists, and turns newlines into BR tags.
	 */
	private String getInspect(int i) 
	{
		SuperSyncDebugInfo info = new SuperSyncDebugInfo();
		if (Headless.instance != null) {
			info.gui = Headless.instance.inspect("<BR>");
		}
		
		// values()[i] throws for an out-of-range i; doCommand range-checks the id before calling
		// this.
		String data = info.doCommand(SuperSyncDebugInfo.cmd.values()[i]);
		data = data.replaceAll("\n", "<BR>\n");
		return data;

	}

	/**
	 * Builds the Information tab: one link per SuperSyncDebugInfo.cmd that requests
	 * cmd=inspect&id=<ordinal>, plus an empty data div for the result.
	 */
	private String infoHTML(HttpServletRequest request,
			HttpServletResponse response) 
	{
		String html = "";
		html += "<div class='notice'><P>SuperSync keeps track of diagnostic information. Most of this information can safely ignored.<BR>";
		html += "Select a tab to see the corresponding information.</div><BR>\n<BR>\n";

		html += "<div id='info' class='yui-navset'> <ul class='yui-nav'>";
		for (SuperSyncDebugInfo.cmd c : SuperSyncDebugInfo.cmd.values()) {
			html += "<li id='info'" + c.ordinal()
					+ "'><a href='#' onclick=\"ajax('cmd=inspect&id="
					+ c.ordinal() + "')\"><em>" + c.name() + "</em></a></li>\n";
		}
		html += "  </ul>";

		html += "<BR><div id='data'></div>";
		html += "</div>";
		return html;
	}

	/**
	 * Adds h as an ordinary cell, then sets the width attribute on that same cell through cell().
	 */
	void addHeading(Table t, String h, int w) 
	{
		t.addCell(h);
		t.cell().attribute("width='" + w + "'");
	}

	/**
	 * Only requests carrying SAVE change settings. The tab parameter picks the handler, and a tab
	 * with no case saves user settings unchanged. Every POST then goes through reply, so the
	 * browser gets the shell page back.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		String save = request.getParameter("SAVE");
		if (save != null) 
		{
			Globals g = Globals.getInstance();
			Tabs t = Tabs.valueOf(request.getParameter("tab"));
			switch (t) {
			case Media:
				postMedia(request);
				break;
			case Passwords:
				postPasswords(request);
				break;
			case Advanced:
				postAdvanced(request);
				break;
			}
			SuperSync.instance.saveUserSettings();
		}

		reply(request, response, "");
	}

	/**
	 * Builds the Media form with one path_<Kind> text field per allowed directory kind, prefilled
	 * from the current directory or left empty. It also adds the playlistDir field with a status
	 * light. These field names are what postMedia reads.
	 */
	private String mediaHTML(HttpServletRequest request,
			HttpServletResponse response) {
		String html = "";
		html += "<BR>\n<div class='notice'><P>SuperSync needs to know where your media is.<BR>"
				+ "At a minimum, make sure you have at least one location defined.</div><BR>\n<BR>\n";
		html += "<BR>\n";

		int maxPathLength = 64;

		Form form = newForm(Tabs.Media);

		Table table = new Table(0, "border='1'");
		addHeading(table, "Kind", 120);
		addHeading(table, "Media Directories", 200);

		for (MediaDirectory.Kind k : source.getAllowedDirectoryList()) 
		{
			MediaDirectory m = source.getMediaDirectory(k);
			String path = "";
			String typs = "";
			String status = redLight();
			if (m != null) 
			{
				path = m.getDirectoryPath();
				typs = m.getTypesAsString();
				if (m.has())
					status = greenLight();
			}
			
			table.newRow();
			table.addCell(k.name());
			table.addCell(newTextInput("path_" + k.name(), path, maxPathLength));
		}

		form.add(table);
		form.add("<BR>\n");
		table = new Table(0, "");
		table.addHeading("Playlist (m3u) Directory");
		table.newRow();

		File pl = M3UManager.instance.getM3uMirrorDirectory();
		String plPath = M3UManager.instance.getM3uMirrorPath();

		// Green when the playlist directory exists, red when it is set but missing, yellow when it
		// is unset.
		String status = greenLight();
		if (pl != null) {
			if (pl.exists() == false) {
				status = redLight();
			}
		} else {
			status = yellowLight();
		}
		Input path = newTextInput("playlistDir", plPath, maxPathLength);
		table.addCell(status + " " + path);
		form.add(table);
		form.add("<BR>\n");

		form.add("<BR>\n");
		form.add(createSaveRevertTable());

		html += form;
		html += "<BR>\n";

		return html;
	}

	/**
	 * Rebuilds the media directory list from the path_<Kind> fields, skipping empty ones, and sets
	 * the playlist directory, where an empty field clears it. Globals are saved only if the
	 * playlist directory changed. Sources are saved and a rescan started only if the media list
	 * changed. Exceptions are printed and not reported to the page.
	 */
	private void postMedia(HttpServletRequest request) {
		NuUtils.inspectMap(request.getParameterMap());
		String playlistDir = getParameter(request, "playlistDir");

		String path_new = getParameter(request, "path_new");
		if (path_new == null)
			path_new = "";

		int count = 0;
		ArrayList<MediaDirectory> dirs = new ArrayList<MediaDirectory>();

		for (MediaDirectory.Kind k : source.getAllowedDirectoryList()) {
			String path = getParameter(request, "path_" + k.name());
			if (path.length() > 0) {
				MediaDirectory n = new MediaDirectory(k, path);
				dirs.add(n);
			}
		}
		try {
			boolean trackDirsChanged = source.setMediaDirectories(dirs);
			boolean plChanged = false;

			if (playlistDir.length() > 0) {
				File f = new File(playlistDir);
				plChanged = M3UManager.instance.setM3uDirectory(f);
			} else {
				plChanged = M3UManager.instance.setM3uDirectory(null);
			}

			if (plChanged == true) {
				Globals.save();
			}
			if (trackDirsChanged == true) {
				source.save();
				rescan();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing parameter comes back as an empty string, so callers can use length() without a
	 * null check.
	 */
	private String getParameter(HttpServletRequest request, String id) 
	{
		String p = request.getParameter(id);
		if (p == null)
			p = "";
		return p;
	}

	void addSub(Table t, String in, String desc) {
		t.newRow();
		t.addCell(in);
		t.addCell(desc);
	}

	/**
	 * Static, so the debug command affects every request until nodebug clears it.
	 */
	static boolean debug = false;

	/**
	 * Refuses to start a second rescan while one runs. The returned text becomes the reply to the
	 * rescan command.
	 */
	private String rescan() {
		if (source.rescanInProgress())
			return "Rescan already in progress";
		source.headlessRescan();
		return "Starting library rescan...";
	}

	/**
	 * Does the same as rescan. doCommand ignores its text, so lmsrescan replies with empty text.
	 */
	private String pluginRescan() {
		if (source.rescanInProgress())
			return "Rescan already in progress";

		source.headlessRescan();

		return "Starting library rescan...";
	}

	/**
	 * Quits on a separate thread after 1.5 seconds, so this request can finish before CommandLine
	 * quits. doCommand ignores the returned text.
	 */
	private String quit() 
	{
		new Thread("Quitter") 
		{
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				CommandLine.instance.quit();
			}
		}.start();
		return "Quitting SuperSync Server";
	}

	/**
	 * Checks cmd against each known name in turn. Only info and rescan set the returned text;
	 * quit, lmsrescan, debug and nodebug act but return empty text. inspect and log return
	 * directly, and unknown commands return empty text.
	 */
	private String doCommand(HttpServletRequest request, String cmd)
			throws Exception 
	{
		String out = "";
		if ("info".equals(cmd)) 
		{
			out = getInfo(Tabs.Status);
		}
		if ("quit".equals(cmd)) {
			quit();
		}
		if ("lmsrescan".equals(cmd)) {
			pluginRescan();
		}
		if ("debug".equals(cmd)) {
			debug = true;
		}
		if ("nodebug".equals(cmd)) {
			debug = false;
		}

		if ("version".equals(cmd)) {
		}

		if ("rescan".equals(cmd)) {
			out = rescan();
		}

		// id falls back to -1, the default given to getInt.
		int id = getInt(request.getParameter("id"), -1);
		if ("inspect".equals(cmd)) {
			{
				String what = request.getParameter("what");
				// what selects a single playlist, track or named m3u file in place of a debug-info
				// index.
				if (what != null) {
					if ("playlist".equals(what)) {
						return inspectPlaylist(id);
					}
					if ("track".equals(what)) {
						return inspectTrack(id);
					}
					if ("m3u".equals(what)) {
						return inspectM3U(M3UManager.instance.findByName(request.getParameter("name")));
					}
				}
			}

			// The Playlists index is answered with the linked playlist listing instead of the
			// plain debug-info text.
			if (id == SuperSyncDebugInfo.cmd.Playlists.ordinal()) {
				return inspectPlaylists();
			}

			// Other ids are range-checked before getInspect indexes the enum; a missing id, read
			// as -1, gets bad request.
			if (id < 0 || id >= SuperSyncDebugInfo.cmd.values().length) {
				return "bad request";
			}
			return getInspect(id);
		}

		if ("log".equals(cmd)) {
			// id selects the LOGKIND by ordinal.
			return getLog(LOGKIND.values()[id]);
		}

		return out;
	}

	private String inspectM3U(File f)
	{
		return M3UManager.instance.inspectM3u(f, true);
	}
	/**
	 * Lists every local playlist in sorted order. Each entry is a link that requests
	 * cmd=inspect&what=playlist with its ID, followed by its escaped details. The M3U manager's
	 * report comes last.
	 */
	private String inspectPlaylists() 
	{
		PlaylistManager pm = PlaylistManager.instance;
		String out = "PlayListManager: " + pm.getCount(0)+" Local Playlist(s)" + "<BR>\n";
		out += "<ul>";
		
		for (Playlist p : pm.getAllSorted()) 
		{
			out += "<li>";
			out += "<a href='#' onclick=\"ajax('cmd=inspect&what=playlist&id="
					+ p.getID() + "')\">" + escapeHTML(p.getName()) + "</a>\n";
			out += "Details " + escapeHTML(p.inspect());
			out += "</li>";
		}
		
		out += "</ul>";
		out += "<hr>";
		out += M3UManager.instance.inspect("<BR>", true);
		return out;
	}
	
	/**
	 * Escapes the five HTML special characters. & is replaced first, so the entities added later
	 * are not escaped twice. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Null stays null.
	 */
	private static String escapeHTML(String s)
	{
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Back link to the playlist listing. It requests the Playlists debug-info index, which
	 * doCommand answers with inspectPlaylists.
	 */
	String playlistLink()
	{
		return	"<a href='#' onclick=\"ajax('cmd=inspect&ajax=1&id="	+ SuperSyncDebugInfo.cmd.Playlists.ordinal() + 
				"')\"><em>Back</em></a><hr>";
	}
	
	/**
	 * Looks up the track by id with 0 as the first findByID argument, like the playlist lookup,
	 * and puts the back link before its report.
	 */
	private String inspectTrack(int id) {
		String out = playlistLink();
		Track t = TrackManager.instance.findByID(0, id);
		if(t == null)
			return "Unable to get playlist "+id;
		out += t.inspect("<BR>");
		return out;
	}
	private String inspectPlaylist(int id) {
		String out = playlistLink();
		Playlist p = PlaylistManager.instance.findByID(0, id);
		if(p == null)
			return "Unable to get playlist "+id;
		// The report is escaped before newlines become BR, so only the inserted breaks act as
		// markup.
		out += escapeHTML(p.inspect("\n", true)).replace("\n", "<BR>");
		return out;
	}

	/**
	 * Reads a log file as HTML lines. A file over 102400 bytes is read only from its last 102400
	 * bytes, with the line cut by the skip dropped. Example: a 300000-byte log skips 197600 bytes.
	 * A timing summary and the path with its size are appended after the lines.
	 */
	private String getLogBytes(File f) throws IOException 
	{
		long start = System.currentTimeMillis();
		long skip = 0;
		int lines = 0;

		long len = f.length();
		long max = 1024*100;

		String html = "";

		if (len > 0) 
		{
			FileInputStream fis = new FileInputStream(f);

			BufferedInputStream bis = new BufferedInputStream(fis);

			// The DataInputStream reads straight from fis, so the skip on fis below also moves
			// where readLine starts.
			DataInputStream is = new DataInputStream(fis);
			String l;
			try 
			{
				if (len > max)
				{
					fis.skip(len - max);
					// Discards the rest of the line the skip landed in.
					is.readLine();
					// Records when the skip ended, so the summary can report how long it took.
					skip = System.currentTimeMillis();
				}
				while ((l = is.readLine()) != null) 
				{
					html += l;
					html += "<BR>\n";
					lines++;
				}

			} finally {
				fis.close();
			}
		}

		// Reports output length, line count, file size and elapsed milliseconds.
		String perf = "bytes:" + html.length() + " lines:" + lines + " file:"
				+ f.length() + " ms:" + (System.currentTimeMillis() - start);
		if(skip != 0)
			perf += " skip:"+ (skip-start);

		html += perf;

		if (len > max)
			html += f.getAbsolutePath() + " showing " + max + " of " + len
					+ " bytes)<BR>";
		else
			html += f.getAbsolutePath() + "  " + len + " bytes)<BR>";

		return html;
	}

	/**
	 * Returns plain text for the Logs tab. The Log, Rescan and Transfers kinds go through
	 * getLogBytes, and Errors lists the messages of recent log records. The BR tags in either are
	 * then converted back.
	 */
	private String getLog(LOGKIND logkind) throws IOException 
	{
		String html = "";
		switch (logkind) 
		{
		case Log: 
			html = getLogBytes(DebugLog.getLogFile());
			break;
		case Rescan:
			html = getLogBytes(new File(Directories.instance.getLogDir(), "rescan_log.txt"));
			break;
		case Transfers:
			html = getLogBytes(TransferLog.instance.getFile());
			break;	
		case Errors:
			Collection<LogRecord> list =  DebugLog.getErrors();
			html += "Recent Errors:"+ list.size()+"<BR>";
			for(LogRecord r : list)
			{
				html += r.getMessage()+"<BR>";
			}
			break;
		}

		// turn line breaks into newlines and drop blank lines
		html = html.replaceAll("<BR>", "\n");
		html = html.replaceAll("<br>", "\n");
		// One pass over non-overlapping pairs: two newlines become one, three become two and four
		// become two.
		html = html.replaceAll("\n\n", "\n");

		return html;
	}
}
