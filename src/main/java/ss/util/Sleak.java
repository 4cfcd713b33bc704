package ss.util;

import java.util.ArrayList;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * GUI memory tracker: lists the graphics objects (fonts, colors, images, ...) the display
 * holds, counted by kind, and the ones made since the last snapshot. The display must be
 * created with DeviceData.tracking on (SyncLoader.useSleak).
 */
public class Sleak {
	Display display;
	Shell shell;
	List list;
	Label label;
	ArrayList<Object> snapshot = new ArrayList<Object>();

	public void open() {
		display = Display.getCurrent();
		shell = new Shell(display);
		shell.setText("GUI Memory Tracker");
		shell.setLayout(new GridLayout(2, false));
		list = new List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.heightHint = 300;
		gd.widthHint = 400;
		list.setLayoutData(gd);
		label = new Label(shell, SWT.WRAP);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		Button snap = new Button(shell, SWT.PUSH);
		snap.setText("Snap");
		snap.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				snap();
			}
		});
		Button diff = new Button(shell, SWT.PUSH);
		diff.setText("Diff");
		diff.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				diff();
			}
		});
		snap();
		shell.pack();
		shell.open();
	}

	Object[] objects() {
		DeviceData data = display.getDeviceData();
		return data.objects == null ? new Object[0] : data.objects;
	}

	/** shows every object now held and remembers them */
	void snap() {
		snapshot.clear();
		for (Object o : objects())
			snapshot.add(o);
		show(snapshot, "Objects: ");
	}

	/** shows the objects made since the last snapshot */
	void diff() {
		ArrayList<Object> added = new ArrayList<Object>();
		for (Object o : objects()) {
			boolean old = false;
			for (Object s : snapshot)
				if (s == o) {
					old = true;
					break;
				}
			if (!old)
				added.add(o);
		}
		show(added, "New since snap: ");
	}

	void show(ArrayList<Object> objs, String title) {
		TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		list.removeAll();
		for (Object o : objs) {
			String kind = o.getClass().getSimpleName();
			Integer c = counts.get(kind);
			counts.put(kind, c == null ? 1 : c + 1);
			list.add(o.toString());
		}
		String text = title + objs.size() + " " + counts;
		if (!display.getDeviceData().tracking)
			text += " (tracking is off)";
		label.setText(text);
		shell.layout();
	}
}
