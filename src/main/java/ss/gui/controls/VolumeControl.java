/*
 * Opens a small always-on-top shell with a vertical scale that sets the player volume, placed at a
 * given point or offset from the main shell per platform. The constructor runs its own event loop
 * and returns only when the popup closes. It closes after a timeout that mouse activity on the
 * scale extends, on deactivation, or when the cursor moves far away. The static `instance` is
 * non-null only while the popup is open, which limits it to one at a time. Outside Cocoa the
 * scale's selection is inverted relative to the volume.
 */
package ss.gui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.gui.SuperSyncApp;
import ss.gui.SyncToolBar;
import ss.platform.Platform;
import ss.supersync.SuperSync;
import ss.util.shop.PaintShop;

public class VolumeControl implements Listener, MouseListener {
	private static VolumeControl instance=null;
	
	/**
	 * With no point given, the popup is anchored at the shell's top-left plus platform offsets.
	 * This call returns only after the popup closes.
	 */
	public static void ShowVolumeControl(Shell shell, Point wh) {
		if (instance==null) {
				if (wh==null) {
					Point pt=new Point(shell.getBounds().x,shell.getBounds().y);
					if (Platform.isMac()) {
						pt.x+=18;
						pt.y+=40;
					}
					else {
						pt.x+=21;
						pt.y+=67;
					}
					wh=pt;
				}
				new VolumeControl(wh);
		}
		else {
			System.out.println("Volume control already visible...");
		}
	}

	final long kTimeoutMS=4000;

	SuperSync sync;
	Display display;
	boolean cocoa=Platform.isCocoa();
	/**
	 * Deadline for closing; `updateVol` and mouse-up push it 4000 ms ahead.
	 */
	long stop=System.currentTimeMillis()+kTimeoutMS;
	
	Shell shell;
	Scale scale;	
	Text value;
	SuperSyncApp app;
	
	private VolumeControl() {
	}
	
	private VolumeControl(Point wh) {
		instance=this;
		sync=SuperSync.instance;
		app=SuperSyncApp.instance;
		display=GUI.display;
		
		
		if (Platform.isMac()) {
			// Pixel span of the scale track, used by `mouseDown` to turn a click's y into a
			// volume.
			click_min=8;
			click_max=217;
		}
		else {
			click_min=14;
			click_max=156;
		}
		
		Color backColor=GUI.display.getSystemColor(29);
		Color foreColor=GUI.display.getSystemColor(SWT.COLOR_BLACK);
		RGB c=app.getGlobals().getHeaderColor();
		backColor=PaintShop.newColor(c);
		
		shell=new Shell(GUI.shell, SWT.ON_TOP);
		shell.setForeground(GUI.display.getSystemColor(28));
		shell.setBackground(backColor);
		shell.setForeground(foreColor);
		shell.setLayout(new GridLayout(1,true));
		// Shifted by 16 so the 32-pixel-wide shell is centred horizontally on the point.
		Point p=wh; p.x-=16; p.y-=16;
		shell.setBounds(p.x,p.y,32,200);
		
		scale = new Scale(shell,SWT.VERTICAL);
		scale.setBounds(0,0,32,200);
		scale.setMaximum(100);
		scale.setMinimum(0);
		if (!cocoa) {
			// Outside Cocoa, selection holds 100 minus the volume; a volume of 30 is shown as
			// selection 70.
			scale.setSelection(100-sync.player.getVolume());
		}
		else {
			scale.setSelection(sync.player.getVolume());			
		}
		scale.setIncrement(1);
		scale.setPageIncrement(5);
		scale.addListener(SWT.MouseUp, this);
		scale.addMouseListener(this);
		scale.addListener(SWT.MouseMove, this);
		shell.addListener(SWT.Deactivate, this);
		scale.addListener(SWT.Selection, this);

		value=new Text(shell, SWT.BORDER | SWT.SINGLE);
		value.setEditable(false);
		
		scale.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		value.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		value.setForeground(foreColor);
		value.setBackground(backColor);
		scale.setForeground(foreColor);
		scale.setBackground(backColor);
		// Placeholder text gives the field its width before `pack`; the real value is set after
		// `open`.
		value.setText("Vol: XXX");

		shell.pack();
		shell.open();

		value.setText("Vol: "+sync.player.getVolume()+" ");
		Rectangle r=shell.getBounds();
		Point midPoint=new Point(r.x+r.width/2, r.y+r.height/2);
		/*
		 * Run until the timeout passes or the mouse moves far away.
		 * Mouse activity on the scale resets the timeout.
		 */
		while (!shell.isDisposed()) {
			// The cursor distance is checked only when no events are pending.
			if (!display.readAndDispatch()) {
				display.sleep();
				Point pt=display.getCursorLocation();
				if (mouseOutOfBounds(pt,midPoint)) break;
			}
			if (System.currentTimeMillis()>stop) break;
		}
		if (!shell.isDisposed()) {
			shell.close();
			shell.dispose();
		}
		instance=null;
	}

	int click_min=14;
	int click_max=156;
	
	boolean isCocoa=Platform.isMac();
	
	/**
	 * Converts the selection back to a volume and clamps it to 0..100. Globals, player and label
	 * are updated only when the value changed; for example, a selection of 70 outside Cocoa gives
	 * 30. The deadline is extended in every case.
	 */
	private void updateVol() {
		int perspectiveValue=scale.getMaximum() - scale.getSelection() + scale.getMinimum(); 
		perspectiveValue=cocoa?scale.getSelection():scale.getMaximum()-scale.getSelection();
		if (perspectiveValue<0) perspectiveValue=0;
		if (perspectiveValue>100) perspectiveValue=100;
		if (sync.getGlobals().getVolume()!=perspectiveValue) {
			sync.getGlobals().setVolume(perspectiveValue);
			sync.player.setVolume(perspectiveValue, false);
			value.setText("Vol: "+perspectiveValue);
		}
		stop=System.currentTimeMillis()+kTimeoutMS;
	}
	
	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.Deactivate: 
			// Setting the deadline in the past and waking the display makes the loop leave `sleep`
			// and exit.
			stop=System.currentTimeMillis()-1;
			shell.setVisible(false);
			display.wake();
			break;
		case SWT.MouseUp:
			stop=System.currentTimeMillis()+kTimeoutMS;
			break;
		case SWT.MouseMove: 
			// On Mac, dragging updates the volume live.
			if (isCocoa) updateVol();
			break;
		case SWT.Selection:
			updateVol();
		    break;
		}
		
	}

	private boolean mouseOutOfBounds(Point pt, Point bounds) {
		int xdiff=bounds.x-pt.x;
		int ydiff=bounds.y-pt.y;
		if (xdiff < 0) xdiff=-xdiff;
		if (ydiff < 0) ydiff=-ydiff;
		// Stays open while the cursor is within 150 pixels horizontally and 200 pixels vertically
		// of the popup's centre.
		if (xdiff<=150 && ydiff<=200) return false;
		return true;
	}
	

	
	public void mouseDoubleClick(MouseEvent e) {	}

	/**
	 * Outside Mac, jumps to the clicked spot. On the 14..156 range, y=85 gives (85-14)/142 = 0.5,
	 * so selection 50 and volume 50.
	 */
	public void mouseDown(MouseEvent e) {
		if (Platform.isMac()) return;

		int h=scale.getBounds().height;
		int v=e.y-click_min;
		double p=(double)v/(double)(click_max-click_min);
		p=p*100.0;
		int vol=(int)Math.round(p);
		if (vol<0) vol=0;
		if (vol>100) vol=100;
		int prev=scale.getSelection();
		if (prev!=vol) {
			scale.setSelection(vol);
			updateVol();
		}
	}

	public void mouseUp(MouseEvent e) {
		// Updates the toolbar's volume icon to the final value.
		int perspectiveValue=cocoa?scale.getSelection():scale.getMaximum()-scale.getSelection();
		SyncToolBar.instance.setVolumeIcon(perspectiveValue);
	}
}
