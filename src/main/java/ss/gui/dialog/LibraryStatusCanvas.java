/*
 * A canvas that lays itself out as a two-column grid, fills horizontally and shows a single label
 * with a random number. It listens for track-selection and source events. Closing or closed
 * sources call refresh, which does nothing, and the remaining callbacks are empty.
 */
package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ss.sources.Source;
import ss.sources.SourceListener;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;

public class LibraryStatusCanvas extends Canvas implements SelectedTracksListener, SourceListener {

	public LibraryStatusCanvas(Composite parent, int style) {
		super(parent, style);

		// Zero vertical spacing and height margin with 4 px side margins keep the strip compact in
		// its parent.
		Composite composite = this;
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 4;;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label t = new Label(composite, SWT.NONE);
		t.setText("Foobar: "+Math.random());
		
	}

	/* (non-Javadoc)
	 * @see ss.tracks.SelectedTracksListener#selectionChanged(ss.tracks.SelectedTracks)
	 */
	public void selectionChanged(SelectedTracks selectedTracks) {
	}

	/* (non-Javadoc)
	 * @see ss.sources.SourceListener#sourceClosed(ss.sources.Source)
	 */
	public void sourceClosed(Source s) {
		// Hook for redrawing after a source closes; refresh has no body, so nothing changes yet.
		refresh();
	}

	private void refresh() {
		
	}

	/* (non-Javadoc)
	 * @see ss.sources.SourceListener#sourceClosing(ss.sources.Source)
	 */
	public void sourceClosing(Source s) {
		// Same refresh hook as sourceClosed.
		refresh();
	}

	/* (non-Javadoc)
	 * @see ss.sources.SourceListener#sourceOpened(ss.sources.Source)
	 */
	public void sourceOpened(Source s) {

	}

	/* (non-Javadoc)
	 * @see ss.sources.SourceListener#sourceOpening(ss.sources.Source)
	 */
	public void sourceOpening(Source s) {

	}

}
