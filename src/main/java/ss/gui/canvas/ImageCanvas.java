/*
 * Shows one image on a double-buffered canvas, either scaled down to fit the canvas (fitToSize) or
 * at natural size with mouse-drag panning through imageOffset. Image loading, disposal and tooltip
 * updates run as SWTAsync tasks, while artwork lookup for a selected track runs on a background
 * thread. The fields curImage, curArtwork and gettingArtwork are volatile or plain state shared
 * between that thread and the UI. The canvas registers with SelectedTracks on creation and
 * unregisters and disposes its image when the widget is disposed.
 */
package ss.gui.canvas;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import ss.gui.SWTAsync;
import ss.supersync.Globals;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;

public class ImageCanvas extends Canvas implements PaintListener, Listener, SelectedTracksListener {

	private Image image;
	private Point  imageOffset;
	private Point mouseStart;
	private Point offsetStart;
	private boolean dragging = false;
	
	public ImageCanvas(Composite parent, int style) {
		// a bordered canvas is wrapped in its own grid composite
		super( ((style&SWT.BORDER) == SWT.BORDER ? new GridComposite(parent, SWT.BORDER, 1808) : parent) , SWT.DOUBLE_BUFFERED);
		
		Composite p = getParent();
		p.setVisible(true);

		this.addPaintListener(this);

		this.addListener(SWT.MouseDown, this);
		this.addListener(SWT.MouseUp, this);
		this.addListener(SWT.MouseMove, this);		
		
		imageOffset = new Point(0, 0);
		mouseStart = new Point(0,0);
		offsetStart = new Point(0,0);
	
		SelectedTracks.addListener(this);
		
		final ImageCanvas that = this;
		
		addDisposeListener(new DisposeListener() {
						
			@Override
			public void widgetDisposed(DisposeEvent e) {
				SelectedTracks.removeListener(that);
				if (image != null && !image.isDisposed())
					image.dispose();
			}
		});
	}
	
	/**
	 * Resets the pan offset at once, then loads the file on the UI thread via SWTAsync.run.
	 */
	public void setImage(final String path) {
		imageOffset = new Point(0, 0);
				
		SWTAsync.run(new SWTAsync("setImage") {
			
			@Override
			public void task() {
				// The new image is built before the old one is disposed, so if loading throws, the
				// previous image stays shown.
				Image newImage = new Image(Display.getCurrent(), path);
				if (image != null && !image.isDisposed())
					image.dispose();
								
				image = newImage;
				
				Rectangle f = image.getBounds();
				setToolTipText(f.width+"x"+f.height);
				
				redraw();
			}
		});
	}
	
	/**
	 * Clears the canvas when there is no image. Otherwise it centres on any axis where the image
	 * is smaller than the canvas and uses the drag offset on other axes. With fitToSize, it scales
	 * uniformly and never enlarges.
	 */
	public void paint(GC gc) {
		Rectangle panelBounds = getBounds();

		if (image == null) {
			gc.fillRectangle(panelBounds);
			return;
		}
		
		if (image.isDisposed())
			return;
		
		Rectangle imageBounds = image.getBounds();
		int x = 0, y = 0; 
		int dx = panelBounds.width - imageBounds.width, dy = panelBounds.height - imageBounds.height; 
		
		if (!fitToSize) {
			x = imageOffset.x;
			y = imageOffset.y;
		}
		
		if (dx > 0)
			x = dx / 2;
		
		if (dy > 0)
			y = dy / 2;
		
		if (fitToSize) {
			// Example: a 400x300 canvas and an 800x400 image give mult = min(0.5, 0.75) = 0.5, so
			// the image is drawn at 400x200 at (0, 50).
			double mult = 1.0;
			if (imageBounds.width > panelBounds.width) {
				mult = (double)panelBounds.width/(double)imageBounds.width;
			}
			if (imageBounds.height > panelBounds.height) {
				mult = Math.min(mult, (double)panelBounds.height/(double)imageBounds.height);
			}
			
			int dw = (int)Math.round(imageBounds.width * mult);
			int dh = (int)Math.round(imageBounds.height * mult);

			dx = panelBounds.width - dw;
			dy = panelBounds.height - dh;
			
			if (dx > 0)
				x = dx / 2;
			
			if (dy > 0)
				y = dy / 2;
			
			gc.drawImage(image, 0, 0, 
					imageBounds.width, imageBounds.height, 
					x,y,  
					dw, dh);
		}
		else {
			gc.drawImage(image, x,y);				
		}
	}

	@Override
	public void paintControl(PaintEvent e) {
		paint(e.gc);
		
	}
	
	File curImage = null;
	long imageSize = 0;
	
	/**
	 * Returns false without reloading when f equals the file already shown. imageSize is the
	 * file's byte length, not its pixel size.
	 */
	public boolean setImage(final File f ) {
		if (curImage != null && curImage.equals(f))
			return false;
		
		curImage = f;
		
		setImage(f.getAbsolutePath());
		imageSize = f.length();
		return true;
	}

	/**
	 * Also forgets curImage and curArtwork, so selecting the same track or file again later loads
	 * it afresh.
	 */
	public void clearImage() {
		SWTAsync.block(new SWTAsync("clearImage") {
			
			@Override
			public void task() {
				if (image != null && !image.isDisposed())
					image.dispose();
				image = null;
				setToolTipText("");
			}
		});	

		curImage = null;
		curArtwork = null;
		imageSize = 0;
		SWTAsync.redrawComposite(this);
	}

	
	/**
	 * Takes the given image as is and resets panning. The tooltip and the previous image are left
	 * untouched.
	 */
	public void setImage(Image newImage) {
		imageOffset = new Point(0, 0);
		
		image = newImage;

		SWTAsync.redrawComposite(this);

	}

	@Override
	public void handleEvent(Event event) {
		// In fit mode the whole image is already visible, so mouse events are ignored.
		if (fitToSize) 
		{
			return;
		}
		
		switch (event.type) {
		
			case SWT.MouseDown:
				// A drag starts only when there is an image, and it records the mouse and offset
				// at that moment so moves are measured from the start.
				if (!dragging && image != null){
					dragging = true;

					mouseStart.x = event.x;
					mouseStart.y = event.y;
					offsetStart.x = imageOffset.x;
					offsetStart.y = imageOffset.y;
				}
				break;
				
			case SWT.MouseUp:
				if (dragging) {
					dragging = false;
				}
				break;
				
			case SWT.MouseMove:
				if (dragging) {
					int xamt = event.x - mouseStart.x;
					int yamt = event.y - mouseStart.y;
					
					int dx = offsetStart.x + xamt;
					int dy = offsetStart.y + yamt;
					
					// The offset is clamped to [canvas size − image size, 0] per axis. Example: a
					// 400-wide canvas with a 1000-wide image allows x offsets from −600 to 0.
					if (dx > 0) dx = 0;
					if (dy > 0) dy = 0;
					
					int maxY = getBounds().height - image.getBounds().height;
					int maxX = getBounds().width - image.getBounds().width;
					
					if (maxY > 0) maxY = 0;
					if (maxX > 0) maxX = 0;
					
					if (dx < maxX) dx = maxX;
					if (dy < maxY) dy = maxY;

					// Skips the redraw when clamping left the offset unchanged.
					if (dx == imageOffset.x && dy == imageOffset.y)
						break;
					
					imageOffset.x = dx;
					imageOffset.y = dy;
					
					redraw();
				}
				break;
		}
		
	}

	public String sizeString() {
		if (image == null || image.isDisposed()) {
			return "";
		}
		Rectangle f = image.getBounds();
		return f.width+"x"+f.height; 
	}
	
	boolean fitToSize = false;
	public void setFitToSize(boolean selection) {
		fitToSize = selection;
	}

	private volatile Track gettingArtwork = null;
	private volatile Track curArtwork = null;
	
	/**
	 * Does nothing while the canvas is hidden or when t is already the pending track. The thread
	 * loops while a pending track is set: it stops when that track is already shown, otherwise it
	 * records it in curArtwork and shows its first artwork file or clears. Any Throwable clears
	 * the image.
	 */
	public void setArtworkAsync(final Track t) {
		if (!isVisible()) {
			return;		
		}
		
		if (t.equals(gettingArtwork))
			return;
		
		gettingArtwork = t;
		
		Thread setArtwork = new Thread("setArtworkThread") {
			
			public void run() {
				try {
					while (true) {
						Track at = gettingArtwork;
						if (at == null) {
							break;
						}
						
						if (at.equals(curArtwork)) {
							gettingArtwork = null;
							break;
						}
						
						curArtwork = at;
						
						File[] f = at.getArtwork();
						if (f.length > 0)
							setImage(f[0]);
						else
							clearImage();
						
						gettingArtwork = null;
						
					}
				}
				catch (Throwable th) {
					clearImage();
				}
			}
		};
		
		setArtwork.start();
		
		
	}
	
	@Override
	public void selectionChanged(SelectedTracks selectedTracks) {
		// Artwork is shown only when the global showArtwork flag is set. The parent is made
		// visible, and a hidden canvas drops any loaded file.
		if (!Globals.getInstance().showArtwork ) {
			return;
		}
		
		Composite p = getParent();
		if (!p.isVisible())
			p.setVisible(true);

		
		if (!isVisible()) {
			if (curImage != null) 
				clearImage();

			return;
		}
		
		// Exactly one selected track loads its artwork; zero or several clear the image.
		if (selectedTracks.selectedCount == 1) {
			Track t = selectedTracks.tracks[0];
			setArtworkAsync(t);		
		}
		else {
			clearImage();
		}
	}

}
