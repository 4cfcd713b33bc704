/*
 * Shows an image in a borderless, always-on-top shell whose outline follows the image's opaque
 * pixels, and closes it on a mouse press. The constructor loads the image twice. It gets a
 * paintable Image from PaintShop, and it reads ImageData from a resource stream. The colour of the
 * top-left pixel is treated as transparent. createRegion cuts every pixel of that colour out of
 * the window region, and the shell is sized to the region's bounds and centred. The canvas paints
 * the image, a click disposes the shell, and the dispose listener frees the images and the region.
 */
package ss.gui.dialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ImageShell {
  protected Image theImage;
  protected Image transparentImage;

  public final Shell shell;
  Region region;

  /**
   * Start this demo.
   */
  public static void main(String[] args) throws MalformedURLException,
      IOException {
    // Records whether main created the Display, so that main disposes only a display it owns.
    boolean disposeDisplay = false; 
    Display display = Display.getCurrent();
		if ( display == null ) {
		  display = new Display();
		  disposeDisplay =true;
		}
    
    
    
    String name = "splash4.png";
    ImageShell imageShell = new ImageShell( null, name );
		
		Shell shell = imageShell.open();

		// Dispatches events and sleeps when the queue is empty, until the shell is disposed, for
		// example by a click in mouseDown.
		while (true) {
			if ( shell.isDisposed() ) {
				break ;
			}
			if ( !display.readAndDispatch() ) {
			  display.sleep();
			}
    }
      
  	if ( disposeDisplay ) {
		  display.dispose();
		}
  

  }
  
  public Shell getShell() {
  	return shell;
  }
  
  /**
   * Draws the unmasked image at the canvas origin; the shell region, not the image, hides the
   * transparent area.
   */
  protected void paint(GC gc) {
    gc.drawImage( theImage,0,0 ) ;
  }
  
  
  /**
   * If opening throws, the trace is printed, the shell is closed and null is returned.
   */
  public Shell open(){
  	try {
  		shell.open();
  		return shell;
  	} catch (Throwable t){
  		t.printStackTrace();
  		shell.close();
  		return null;
  	}
  }

  /** Builds a region covering the image minus its transparent pixels. */
  protected Region createRegion(ImageData imageData) {
    // Starts from the full bounds of transparentImage and removes one 1x1 rectangle per matching
    // pixel; in a 100x50 image whose left column matches the transparent colour, 50 rectangles are
    // removed and x 1..99 remain. The work grows with width times height.
    Region region = new Region() ;
		Rectangle bounds = transparentImage.getBounds() ;
		region.add( bounds) ;
    for( int y = 0 ; y < imageData.height; y++ ) 
    	for( int x = 0 ; x < imageData.width; x++ ) 
        if ( imageData.transparentPixel == imageData.getPixel( x, y ) ) 
         	region.subtract( new Rectangle( x, y, 1, 1 ) ) ;
    return region ;
  }
  
  public ImageShell(Shell parent, String image ) {
    shell = new Shell( parent, SWT.NO_TRIM | SWT.ON_TOP);
    
  	canvas = new Canvas(shell, SWT.NONE);
    
    theImage = ss.util.shop.PaintShop.getImage(image);
    
    InputStream is = ss.util.shop.PaintShop.getResourceStream(image);
    ImageData imageData = new ImageData(is) ;
    
    imageData.transparentPixel = imageData.getPixel( 0,imageData.height - 1 ) ;
    // The pixel at (0,0) sets the transparent colour; only pixels of exactly that value are masked
    // and cut away.
    imageData.transparentPixel = imageData.getPixel( 0, 0 ) ;
    
        
    // Must exist before createRegion, which reads its bounds.
    transparentImage = new Image( Display.getCurrent(), imageData,
       imageData.getTransparencyMask() ) ;

    region = createRegion( imageData ) ;
    shell.addListener(SWT.Dispose, new Listener() {
      public void handleEvent( Event e )
      { 
      	onDispose() ;
      }
    });
    
    shell.setRegion(region);
    // Gives the shell the size of the visible shape's bounding box.
    Rectangle size = region.getBounds() ;
    shell.setSize( size.width, size.height ) ;
    
    FormLayout formLayout = new FormLayout();
    shell.setLayout(formLayout);
    
    ss.util.shop.LayoutShop.centerShell(Display.getDefault(), shell);
    
    Label tlabelPreview1 = new Label(shell, SWT.NONE);
    tlabelPreview1.setText("");
    FormData fd;
    fd = new FormData();
    // Attachments at 0% and 100% stretch the canvas over the whole shell.
    fd.top = new FormAttachment(0, 0);
    fd.left = new FormAttachment(0, 0);
    fd.right = new FormAttachment(100, 0);
    fd.bottom = new FormAttachment(100,0);
    canvas.setLayoutData(fd);
    Listener listener = new Listener(){
      public void handleEvent(Event event){
        switch(event.type) {  
        case SWT.MouseDown:
          mouseDown() ;
        	break ;
        }
        
      }
    };
    canvas.addListener(SWT.MouseDown, listener);
    canvas.addPaintListener(new PaintListener(){
      public void paintControl( PaintEvent e )
      { paint( e.gc ) ;
      }
    }) ;
  
  }
  
  protected Canvas canvas ;
  
  /**
   * The null and isDisposed checks skip resources that are absent or already freed, so running
   * this twice does nothing more.
   */
  protected void onDispose() {
    if ( theImage != null && ! theImage.isDisposed() ) theImage.dispose() ;
    if ( transparentImage != null && ! transparentImage.isDisposed() ) transparentImage.dispose() ;
    
    if ( region != null && ! region.isDisposed() ) region.dispose() ;      
  }

	/**
	 * Disposing the shell fires the Dispose listener, which frees the graphics resources, and it
	 * also ends main's event loop.
	 */
	public void mouseDown()
  {
		shell.dispose() ;
	}


}
