/*
 * Opens a titled, closable window that shows one image file in an SWTImageCanvas, keeping at most
 * one live window per path in a static map. The static open(parent, path, title) first looks up
 * the path. It activates a window that is still live, drops an entry whose shell is disposed, and
 * otherwise builds a new window and registers it. It then opens that window, sizes it to the image
 * and puts the dimensions in the title. Each window's dispose listener removes its own entry, so
 * closing a window frees its path for a new window.
 */
package ss.gui.dialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.canvas.SWTImageCanvas;
import ss.gui.controls.MessageBoxFactory;

public class ImageWindow {

  public final Shell shell;
  protected SWTImageCanvas canvas ;
  
  /**
   * Start this demo.
   */
  public static void main(String[] args) throws MalformedURLException,
      IOException {
    boolean disposeDisplay = false; 
    Display display = Display.getCurrent();
		if ( display == null ) {
		  display = new Display();
		  disposeDisplay =true;
		}
    
    
    
    String name = "C:\\IMG_1027.jpg";
    ImageWindow imageShell = new ImageWindow( null, name );
		
		Shell shell = imageShell.open();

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
   * Returns null after closing the shell if opening throws.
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

  protected String filePath ;
  
  public ImageWindow(Shell parent, String image) {
    // Has a title bar and close box; its size is set later by the static open, once the image data
    // is known.
    shell = new Shell( parent, SWT.TITLE | SWT.CLOSE );

    
  	canvas = new SWTImageCanvas(shell, SWT.NONE);
   
  	// If loading throws, construction fails and the static open reports the error.
  	canvas.loadImage(image) ;

  	this.filePath = image ;
    
    FormLayout formLayout = new FormLayout();
    shell.setLayout(formLayout);
    
    ss.util.shop.LayoutShop.centerShell(Display.getDefault(), shell);
    
    FormData fd;
    fd = new FormData();
    fd.top = new FormAttachment(0, 0);
    fd.left = new FormAttachment(0, 0);
    fd.right = new FormAttachment(100, 0);
    fd.bottom = new FormAttachment(100,0);
    canvas.setLayoutData(fd);

    // Closing the window removes its map entry, so the next open for the same path builds a fresh
    // window instead of finding a dead one.
    shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				ImageWindow.remove(filePath) ;
			}
    	
    }) ;
  
  }


	public static ImageWindow open(Shell parent,
	    String path, String title) {
		// A hit is either reused, if its shell is live, or discarded, if it was disposed without
		// its entry being removed.
		ImageWindow window = (ImageWindow) hash.get(path) ;
		
		if ( window != null ) {
			if ( ! window.shell.isDisposed() ) {
				window.shell.setActive() ;
				return window ;
			} else
				remove(window.filePath) ;
		} 
		
		try{
			window = new ImageWindow(parent, path);
			// filePath equals path here, so later lookups by the same string find this window.
			hash.put( window.filePath, window) ;
			
			window.open() ;
			
			// With a 640x480 image the shell becomes 640x480 and the title gains " 640x480"; with
			// no image data the size stays as set and the title is used unchanged.
			ImageData image = window.canvas.getImageData() ;
			if ( image != null ) {
				window.shell.setSize(image.width, image.height) ;
				title += " " + image.width + "x" + image.height ;
			}
			window.shell.setText(title);
	    return window ;
    } catch (Throwable t){
      t.printStackTrace();
      MessageBoxFactory.showError(parent,
      		"Unable to open image file:\n" + title, t);
      return null;
    }

  }

  /**
   * Maps file paths to their windows; entries are added in open and removed on dispose or when
   * found disposed.
   */
  static HashMap<String,ImageWindow> hash = new HashMap<String,ImageWindow>() ;

	private static void remove(String path)
  {
		hash.remove(path) ;
  }
}
