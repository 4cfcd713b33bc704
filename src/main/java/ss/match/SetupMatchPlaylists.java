/*
 * Shows a modal window explaining iTunes Match setup, and writes a bundled _supersync.xml resource
 * to the user's Desktop (or a chosen path) that is removed again on close. show() runs on the SWT
 * thread through SWTAsync.block, checks the SuperSync playlists, then either opens a new window or
 * focuses the existing one. The static instance field is what keeps the window to one copy.
 * Closing clears instance, deletes the written file and asks the iTunes source to re-import if
 * checkITunes reports that this is needed.
 */
package ss.match;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.canvas.GridComposite;
import ss.platform.Platform;
import ss.playlists.PlaylistManager;
import ss.sources.ITunesSource;
import ss.sources.Source;
import ss.supersync.SuperSyncConstants;
import ss.util.StringUtil;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;
import ss.util.shop.ResourceShop;

public class SetupMatchPlaylists extends Window implements SuperSyncConstants, SelectionListener {

	/**
	 * Set by the constructor and cleared in close(); show() reads it to choose between creating a
	 * window and refocusing the current one.
	 */
	static SetupMatchPlaylists instance;

	private SetupMatchPlaylists(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		instance = this;
	}
	@Override
	public boolean close() {
		// xmlFile stays null if save() returned before choosing a destination, so there is nothing
		// to delete.
		if(xmlFile != null) xmlFile.delete();
		instance = null;
		boolean result = super.close();
		boolean needImport = false;
		ITunesSource s = Source.getITunesSource();
		if(s != null)  {
			// The re-import check runs after super.close(), so any refresh happens with the window
			// already gone.
			needImport = s.checkITunes();
			if(needImport) { s.refreshITunes(false, null); }
		}
		return result;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (!Platform.isMac()) shell.setImages(PaintShop.appIcon);
		GridLayout gl = (GridLayout)shell.getLayout();
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		final GridData gd = new GridData(1);
		gd.horizontalIndent = 0;
		gd.verticalIndent = 0;
		shell.setLayoutData(gd);

		shell.setText("SuperSync iTunes Match Setup");
	}
	private static final int dialogMinWidth = 580;

	@Override
	protected Control createContents(Composite parent) {
		GridComposite  composite = new GridComposite(parent, 0);
		composite.initLayout(1, true, 512);
		composite.getGridData().horizontalIndent = 20;
		composite.getGridData().verticalIndent = 20;


		Label l = composite.newLabel(SWT.WRAP,"");
		try {
			final String text = ResourceShop.getResourceString("/resources/text/setup_cloud.txt");
			l.setText(StringUtil.wrap(text,300));
			l.setFont(FontShop.tableFont());
		}  catch (Throwable th) {
			l.setText(th.getMessage());
			th.printStackTrace();
		}
		composite.newLabel(SWT.WRAP,"For more information or to download the _supersync.xml file directly, go to:");
		composite.newURL(SWT.WRAP, "http://product.example/setupmatch.php");
		composite.newLabel("");

		// A nested composite holds the Done button beneath the explanatory text.
		composite = new GridComposite(composite, 0);
		composite.initLayout(1, true, 128);
		done = composite.newButton("Done");
		done.addSelectionListener(this);

		populate();
		return parent;
	}

	volatile boolean needPopulate = false;

	private void _populate() {
	}

	private void populate() {
		// Coalesces requests: while one job is queued, further calls are dropped.
		if(needPopulate) {
			return; // already pending
		}
		needPopulate = true;
		SWTAsync.run(new SWTAsync("populate") { public void task() {
			// Cleared before _populate runs, so a call made during the task queues a fresh job
			// rather than being lost.
			needPopulate = false; // allow new jobs immediately
			_populate();
		}
		});
	}


	static int pat = 0;
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Height is measured with wrapping at dialogMinWidth, and width is the larger of the
		// natural width and 580. A natural width of 450 gives 580, while 700 gives 700 with the
		// 580-wrapped height.
		Point bestSize = getShell().computeSize(dialogMinWidth, -1);
		getShell().setFocus();

		int bestSizeWidth = getShell().computeSize(-1, -1).x;
		if(bestSizeWidth < dialogMinWidth) bestSizeWidth = dialogMinWidth;
		if(bestSizeWidth > bestSize.x) bestSize.x=bestSizeWidth;
		getShell().setSize(bestSize.x, bestSize.y);
		LayoutShop.positionShell(getShell());
	}

	private static boolean canShow() {
		if(Source.getITunesSource() != null) return true;
		return false;
	}

	public static void show() {
		// Without an iTunes source the window is never shown.
		if(!canShow()) return;
		SWTAsync.block(new SWTAsync("") { public void task() {
			PlaylistManager.instance.checkSuperSyncPlaylists();
			if(instance == null) {
				try {
					instance = new SetupMatchPlaylists(null);
					instance.open();
					// The file is written once the window has been opened; an exception from
					// save(), such as a missing resource, is printed and instance is reset.
					instance.save();
				} catch (Throwable th) {
					th.printStackTrace();
					instance = null;
				}
			} else {
				instance.getShell().forceFocus();
			}
		}});
	}

	public void widgetDefaultSelected(SelectionEvent event) {
	}
	private String askUserForFile(String in) {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		fd.setText("Save SuperSync iTunes XML Import File");
		fd.setFileName(in);
		String [] filterExt = { "*.xml" };
		fd.setFilterExtensions (filterExt);
		String selected = fd.open();
		return selected;
	}

	Button done;

	File xmlFile = null;
	private File save() throws Exception {
		String fileName = "_supersync.xml";
		String contents = ResourceShop.getResourceString("/resources/xml/"+fileName);
		// An empty or missing resource stops here before any file is touched.
		if (contents == null || contents.length() == 0) throw new Exception("Resource not found");
		String dirStr = Platform.isWindows() ?
				System.getProperty("user.home")+"\\Desktop\\" : 
					System.getProperty("user.home")+"/Desktop/";
		File dir = new File(dirStr);
		// The Desktop is used when it exists; otherwise the user picks a path, which must end in
		// "xml" in any case, or null is returned and nothing is written.
		if(dir.exists()) {
			xmlFile = new File(dir, fileName);
		} else {
			FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
			fd.setText("Select File Destination");
			fd.setFilterNames(new String[]{ "XML", "All Files (*.*)"});
			fd.setFilterExtensions(new String[] { "*.xml","*.*" });  
			fd.setFilterPath("c:\\");
			fd.setFileName(fileName);  
			String s = fd.open();
			if(s == null || !s.toLowerCase().endsWith("xml")) return null;
			xmlFile = new File(s);
		}
		FileOutputStream fos = null;
		try {
			if ( xmlFile.exists() ) xmlFile.delete();
			System.err.println("Writing: "+xmlFile.getAbsolutePath());
			fos = new FileOutputStream(xmlFile);
			fos.write(contents.getBytes());
			// Besides the delete in close(), the file is also scheduled for removal at JVM exit.
			xmlFile.deleteOnExit();
			return xmlFile;
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {			
			// The stream is closed even after a write failure; an exception from close() itself
			// propagates to the caller.
			if (fos != null) fos.close();
		}
		return null;
	}
	public void widgetSelected(SelectionEvent event) {
		if(event.widget.equals(done)) close();
	}


}
