/*
 * A singleton debug dialog whose buttons come from the SuperSyncDebugInfo.cmd enum. A button index
 * is the enum ordinal, and doCommand shows the text returned for that command. The guiInspector
 * attached to debugInfo reports SWT and font details. To measure the table font it runs a task
 * through SWTAsync.block and reads the result from the static temp.
 */
package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.supersync.SuperSyncDebugInfo;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.shop.FontShop;
import ss.util.thread.Deadlock;

public class SyncInspector extends InspectDialog implements Listener
{
	/**
	 * Cleared when the dialog gets SWT.Close, or when isOpen or show finds that its shell has been
	 * disposed.
	 */
	static SyncInspector instance = null;

	class guiInspector
	{
		public String toString()
		{
			String out = "SuperSync GUI\n";
			out += "SWT:" + SWT.getPlatform() + SWT.getVersion() + "\n";
			out += "Fonts: " + FontShop.getInstance().fontDebug;
			// The task writes its result into the static temp, which is read once SWTAsync.block
			// returns. A failure is appended to temp instead of being thrown.
			SWTAsync.block(new SWTAsync("font")
				{
					public void task()
					{
						temp = "LineHeight:" + AboutDialog.lineHeight + "\n";
						Font f = FontShop.tableFont();
						temp += " table Font=";
						temp += f.getFontData()[0].getName() + "\n";
						try {
							// A throwaway shell and text widget give a GC to measure the font
							// with. Both are disposed afterwards.
							Shell shell = new Shell(Display.getDefault( ));
							Text t = new Text(shell, 0);
							t.setFont(f);
							GC gc = new GC(t);
					        FontMetrics fm = gc.getFontMetrics();

					        int lineHeight = fm.getHeight();
					        int averageCharWidth = fm.getAverageCharWidth();
							int width = t.computeSize(averageCharWidth * 8, -1).x;
					        gc.dispose();

							temp += "FM: " + fm + " height = " + fm.getHeight();
							shell.dispose();
						}
						catch (Throwable th)
						{
							th.printStackTrace();
							temp += th;
						}
					}
					
				});
			out += "\n" + temp;

			return out;
		}
	}

	/**
	 * Activates the live dialog, or builds a new one. Only a new dialog registers the close
	 * handler and calls Deadlock.start.
	 */
	public static void show() {
		if (instance != null) {
			if (!instance.shell.isDisposed()) {
				instance.shell.setActive();
			} else
				instance = null;
		}
		if (instance == null) {
			instance = new SyncInspector("Debug Inspector");
			instance.addListener(SWT.Close, instance);
			Deadlock.start();
		}
	}

	/**
	 * Runs on the GUI thread. show() first, so instance is set before it is cleared and given the
	 * command i.
	 */
	public static void show(final int i) {
		SWTAsync.run(new SWTAsync("show inspect")
		{

			@Override
			public void task() {
				show();
				instance.clear();
				instance.doCommand(i);
			}
		});
	}

	SuperSyncDebugInfo debugInfo = new SuperSyncDebugInfo();

	public SyncInspector(String title)
	{
		super(title);
		debugInfo.gui = new guiInspector();
	}

	public void handleEvent(Event event)
	{
		if (event.type == SWT.Close)
			instance = null;
	}

	@Override
	public int numButtons()
	{
		return SuperSyncDebugInfo.cmd.values().length;
	}

	@Override
	public String getButtonName(int zIndex)
	{
		return SuperSyncDebugInfo.cmd.values()[zIndex].name();
	}

	@Override
	public void doCommand(int i)
	{
		// Index i must be a valid ordinal of SuperSyncDebugInfo.cmd.
		SuperSyncDebugInfo.cmd cmd = SuperSyncDebugInfo.cmd.values()[i];
		setText(debugInfo.doCommand(cmd));
	}

	private void inspectSelected()
	{
		SelectedTracks st = SuperSyncApp.instance.getSelected();
		Track t = st.firstTrack();
		if (t != null) {
			appendLine(t.inspectFull(lf));
			appendLine(t.getFile());
		}
	}

	public void inspectSWTTimes()
	{
		appendLine(SWTAsync.inspectTimeStats());
	}
	
	/**
	 * Drops a disposed instance first, so a closed window reports false.
	 */
	public static boolean isOpen()
	{
		if (instance != null && instance.shell.isDisposed())
			instance = null;
		if (instance != null) return true;
		return false;
	}

	static final String lf = "\n";

	final int kMaxListItems = 1500;

	static String temp = "";
}
