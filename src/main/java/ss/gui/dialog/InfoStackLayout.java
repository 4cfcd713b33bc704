/*
 * Stacks an artwork preview and a library status canvas in one composite and shows one of them at
 * a time. A change in track selection shows the art when the first selected track has artwork, and
 * the status canvas otherwise. A mouse press on the composite flips between the two. toggle swaps
 * the stack's top control and lays the composite out again.
 */
package ss.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import ss.gui.canvas.ImageCanvas;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;

/**
 * A composite of composites with a stack layout.
 */
public class InfoStackLayout extends Composite implements SelectedTracksListener, Listener {
	ImageCanvas artPreview ;
	LibraryStatusCanvas libraryStatusCanvas ;
	
	final StackLayout stackLayout = new StackLayout();


	public InfoStackLayout(Composite c, int style) {
 	  super(c, style) ;
 	  
 	  setLayout(stackLayout);
 	 
 	  // Both this composite and the art preview listen to selection changes; the preview updates
 	  // its own image.
 	  SelectedTracks.addListener(this); 	  
 	 
	  artPreview = new ImageCanvas(this, SWT.NONE);
	  artPreview.setFitToSize(true) ;
 	  SelectedTracks.addListener(artPreview);
    artPreview.setVisible(true);
    
    libraryStatusCanvas =new LibraryStatusCanvas(this,SWT.NONE) ;
    
    // The art preview is on top until the first toggle.
    stackLayout.topControl = artPreview ;
    this.addListener(SWT.MouseDown,this) ;
    
	}
	
	public boolean isArt() {
		if ( stackLayout.topControl == artPreview )
			return true ;
		return false ;
	}
	public boolean isInfo() {
		if ( stackLayout.topControl == libraryStatusCanvas )
			return true ; 
		return false ;
	}
	/**
	 * layout is needed to apply the new top control; until then the old child stays visible.
	 */
	public void toggle() {
		if ( isInfo() )
			stackLayout.topControl  = artPreview ;
		else 
			stackLayout.topControl  = libraryStatusCanvas ;
		layout(); 
		stackLayout.topControl.setVisible(true) ;
  }

	public void selectionChanged(SelectedTracks selectedTracks)
  {
			Track t = selectedTracks.firstTrack()  ;
			if ( t != null && t.hasArtwork() ) {
				// Toggles only when the current view is wrong, so repeated selections of the same
				// kind change nothing.
				if ( ! isArt() ) toggle() ;
			} else if ( isArt() ) toggle() ;
  }

	public void handleEvent(Event event)
  {
		  switch(event.type) {  
        case SWT.MouseDown:
        	toggle(); 
          break ;
      }
  }

}
