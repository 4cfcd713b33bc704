/*
 * Loads SWT images from the classpath or a resources folder, builds derived images from them
 * (stitched, resized, grown, centred, offset), hands out cached colours, and draws pie charts and
 * styled help text. Most derived images and colours go into one shared string-keyed cache. Each
 * key encodes the operation and its arguments, so repeated calls with the same arguments return
 * the same object. initIcons must run first, because it sets the display used for folder loading
 * and by setColor. disposeResources frees every cached resource. Most methods create resources on
 * Display.getCurrent(), so they must run on the UI thread.
 */
package ss.util.shop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.supersync.Version;
import ss.util.log.DebugLog;

public class PaintShop  {
	
	/**
	 * Shared state colours, replaced through the setters below, which dispose the previous Color
	 * before creating the new one.
	 */
	public static Color localColor; 
	public static Color remoteColor; 
	public static Color synchronizedColor; 
	
	/**
	 * Filled by initIcons with four sizes in the order 16, 32, 48 and 128 pixels, and passed to
	 * shells as their icon set.
	 */
	public static Image [] appIcon;
	public static Image iconError;
	public static Image iconWarning;		
	public static Image iconStop;		// A stop sign
	public static Image iconReloadBrowser;

	/**
	 * Keys are plain image names, "builtImage_N", derivation keys such as "resize_w,h_name",
	 * "c[r,g,b]" for colours and "sys_color_N" for system colours.
	 */
	private static Hashtable<String,Resource> resourceCache = new Hashtable<String,Resource>();	// Resource cache
	
	public static boolean contains(Image image){
		// Hashtable.contains searches values, not keys, so this tells whether this exact image
		// object is cached under any key.
		boolean found = resourceCache.contains(image);
		return found; 
	}
	
	/**
	 * Used for folder loading and by setColor; it stays null until initIcons runs.
	 */
	static Display display;		// Set from initIcons below

	public static Image[] getAppIconList() {
		return appIcon;
	}

	public static Image getSystemImage(int index) {
		// Display.getCurrent() returns null off the UI thread, so this must be called from the UI
		// thread.
		return Display.getCurrent().getSystemImage(index);
	}
	
	public static Image buildImage(String [] images, int distance){
		Image[] a = new Image[images.length];
		// Each name goes through getImage, so it is cached and missing names fall back to the stop
		// icon.
		for (int x=0; x<a.length; x++) a[x] = getImage(images[x]);
		return buildImage(a, distance);
	}
	/**
	 * Gives each stitched image a unique cache key so disposeResources can free it; the counter is
	 * never reset.
	 */
	static int builtImageCount = 0;
	/**
	 * Build an image from an array of images. Images are stitched together, with a given distance apart
	 * @param images The images to stitch together
	 * @param distance The distance to add between the images
	 * */
	public static Image buildImage(Image [] images, int distance){
		int count = 0;
		int width = 0;
		int height = 0;
		int depth = 0;
		int alpha = 0;
		
		if (images.length == 0 ) return null;
		// An empty array gives null. A single entry is returned as it is, even if null, and is not
		// registered again.
		if (images.length == 1 ) return images[0];
	
		// Check images and derive the data to build the image
		for (int x=0; x<images.length; x++) {
			if (images[x] != null) {
				Image img = images[x];
				count++;

				// Distance is added only between images: widths 16 and 20 with distance 4 give a
				// width of 40.
				if ( width > 0 ) width += distance; 	// Add distance
				Rectangle bounds = img.getBounds();
				width  += bounds.width;
				// The height is that of the tallest image; shorter images are drawn top-aligned at
				// y 0.
				if ( bounds.height > height	 ) height = bounds.height;
				
				ImageData data = img.getImageData();
				if ( data.depth > depth ) depth = data.depth;
				// The alpha of the last non-null image wins and is applied to the whole drawing.
				alpha = data.alpha;		// Choose this
			}
		}
		
		// Width stays zero only when every entry is null.
		if (width == 0) return null;
		count = 0;
		
		// Build the new image
		Image out = new Image(Display.getCurrent(), width , height);
		GC gc = new GC(out);
		gc.setAlpha(alpha);
		
		int w = 0;
		// Each image starts after the previous image's width plus the distance, matching the width
		// sum computed above.
		for (int x=0; x<images.length; x++) if (images[x] != null ) {
			gc.drawImage(images[x], w, 0);
			w += images[x].getBounds().width;
			w += distance;
			count++;
		}
		
		gc.dispose();
		
		builtImageCount++;
		// Registering the image lets disposeResources free it along with everything else in the
		// cache.
		PaintShop.registerResource("builtImage_"+builtImageCount, out);
	
		return out;
	}

	public static void disposeImage(String key){
		// The cast assumes the key maps to an image. An already disposed image is just dropped
		// from the cache.
		Image image = (Image) resourceCache.get(key);
		if ( image != null ){
			if (!image.isDisposed()) image.dispose();
			resourceCache.remove(key);
		}
	}
	
	/**
	 * Resize an image to a specified size.
	 * */
	public static Image resizeImage(String name, int w, int h){
		int depth = 0;
		int alpha = 0;
		
		// Resizing "a.gif" to 32 by 24 gives the key "resize_32,24_a.gif".
		String newName = "resize_"+w+","+h+"_" + name;
		Image img = (Image) resourceCache.get(newName);
		if (img != null ) return img;
	
		// Get base image
		img = getImage(name);
		Rectangle bounds = img.getBounds();

		// When the size already matches, the base image is returned and nothing is cached under
		// the resize key, so this check runs again on each call.
		if ( bounds.width == w && bounds.height == h ){
			return img;
		}
		
		ImageData data = img.getImageData();
		if ( data.depth > depth ) depth = data.depth;
		alpha = data.alpha;		// Choose this

		// Build the new image
		Image out = new Image(Display.getCurrent(), w , h);
		GC gc = new GC(out);
		gc.setAlpha(alpha);
		
		int destX = 0; 
		int intDestY = 0; 
		
		DebugLog.println("bounds.width="+bounds.width+", bounds.height="+bounds.height +", destX, intDestY, w="+w+", h="+h);
		// Scales the whole source rectangle into the full w by h destination.
		gc.drawImage(img,0,0, bounds.width, bounds.height,
								destX, intDestY, w, h);

		int cornerPixel = out.getImageData().getPixel(0, 0);
		out.getImageData().transparentPixel = cornerPixel;

		gc.dispose();
		
		resourceCache.put(newName, out);
	
		return out;
	}
	
	/**
	 * Replaces any entry with the same key without disposing the old resource.
	 */
	public static void registerResource(String key,Resource r){
		resourceCache.put(key, r);
	}

	public static Resource getResource(Object key){
		// Only string keys are ever stored, so other key types find nothing.
		return resourceCache.get(key);
	}

	/**
	 * Grow an image by the given width and height, centering the original.
	 * */
	public static Image growImage(String name, int w, int h){
		int width = 0;
		int height = 0;
		int depth = 0;
		int alpha = 0;
		
		String newName = "grow_"+w+","+h+"_" + name;
		Image img = (Image) resourceCache.get(newName);
		if (img != null ) return img;
	
		// Get base image
		img = getImage(name);
		Rectangle bounds = img.getBounds();
		width += bounds.width + w;
		height += bounds.height + h;

		ImageData data = img.getImageData();
		if ( data.depth > depth ) depth = data.depth;
		alpha = data.alpha;		// Choose this
		
		// Width is zero only when w is minus the base width.
		if (width == 0) return null;

		// Build the new image
		Image out = new Image(Display.getCurrent(), width , height);
		GC gc = new GC(out);
		gc.setAlpha(alpha);
		
		gc.drawImage(img,0,0, bounds.width, bounds.height,
								w/2, h/2, bounds.width, bounds.height);

		int cornerPixel = out.getImageData().getPixel(0, 0);
		out.getImageData().transparentPixel = cornerPixel;
		
		gc.dispose();
		
		resourceCache.put(newName, out);
	
		return out;
	}

	/**
	 * Builds the result pixel by pixel in ImageData rather than drawing with a GC, so the source's
	 * alpha or transparent pixel carries into the padded image. The result is cached under
	 * "cent_width,height_name".
	 */
	public static Image getImageCentered(	String name, int width, int height ){
		String newName = "cent_"+width+","+height+"_" + name;
		Image img = (Image) resourceCache.get(newName);
		if (img != null ) return img;
	
		if (width == 0) return null;

		// Get base image
		img = getImage(name);
		Rectangle r = img.getBounds();
		
		// When the size already matches, the base image itself is returned uncached.
		if ( r.width == width && r.height == height ){
			return img;
		}
		
		ImageData srcData = img.getImageData();
		int ttype = srcData.getTransparencyType();
		
		// Mask transparency is not handled
		assert ttype != SWT.TRANSPARENCY_MASK; 
		
		int depth = srcData.depth; 
		// Keeps the source depth and palette so pixel values can be copied unchanged.
		ImageData dstData = new ImageData (width,
										   height,
										   depth,
										   img.getImageData().palette);
		dstData.transparentPixel = srcData.transparentPixel;
		dstData.type = srcData.type;
		dstData.transparentPixel = srcData.transparentPixel;
		dstData.maskPad = srcData.maskPad;
		
		
		boolean hasAlpha = srcData.alphaData != null;
		
		if ( srcData.alphaData != null && dstData.alphaData == null ){
			dstData.alphaData = new byte[width*height];
		}
		
		// An opaque source still gets an alpha array, so the padding can be transparent while
		// copied pixels are set to 255 below.
		if ( ttype == SWT.TRANSPARENCY_NONE ){
			dstData.alphaData = new byte[width*height];
		}
		
		
		int alpha = dstData.alpha & 0xff;
		alpha = 0;			// Fully transparent background
		
		// Clear the destination
		for (int x=0; x<width; x++){
			for (int y=0; y<height; y++){
				dstData.setPixel(x, y, dstData.transparentPixel);
				if ( dstData.alphaData != null ){
					dstData.setAlpha(x, y, alpha);
				}
			}
		}
		
		// Find centering
		int wx = (width-r.width)/2;
		int wy = (height-r.height)/2;
		
		
		// Set up  images. Centre the source
		for (int x=0; x<r.width; x++){
			for (int y=0; y<r.height; y++){
				int pixelValue = srcData.getPixel(x,y);
				dstData.setPixel(x+wx, y+wy, pixelValue);		
				
				// Without alpha data, a pixel-transparency source relies on the transparentPixel
				// value copied above.
				if ( hasAlpha ){
					// Handle alpha transparency
					dstData.setAlpha(x+wx, y+wy,srcData.getAlpha(x,y));
				} else if ( ttype == SWT.TRANSPARENCY_NONE ){
					// Hande source without any transparency
					dstData.setAlpha(x+wx, y+wy, 255);
				}
			}
		}
		
		// Built straight from ImageData so the alpha array is kept.
		Image out = new Image(Display.getCurrent(), dstData);
		
		resourceCache.put(newName, out);
	
		return out;
	}
	
	public static Image offsetImage(String name, int x, int y){
		// Using the full source size makes the offset wrap around inside an image of the same
		// size.
		Rectangle r = getImage(name).getBounds();
		return offsetImage(name, x, y, r.width, r.height);
	}
	/** Create an image with the specified offset */
	public static Image offsetImage(String name, Rectangle r){
		return offsetImage(name, r.x, r.y, r.width, r.height);
	}
	/** Create an image with the specified offset */
	public static Image offsetImage(String name, int xOffset, int yOffset, int width, int height){
		Image img = null;
		
		// A zero size returns null before anything is loaded.
		if ( width == 0 || height == 0 ) return null;

		img = getImage(name);
		assert img != null;
		
		String newName = "off_"+xOffset+","+yOffset+","+width+","+height+"_" + name;
		Image cachedImage = (Image) resourceCache.get(newName);
		if (cachedImage != null ) return cachedImage;
	
		int depth = 0;
		int alpha = 0;
		
		// Create the image
		img = getImage(name);
		Image out = null;
		
	
		ImageData srcImageDatga = img.getImageData();
		if ( srcImageDatga.depth > depth ) depth = srcImageDatga.depth;
		alpha = srcImageDatga.alpha;		// Choose this
		
		try {
			ImageData dest = new ImageData(width
												,height
												,depth
												,srcImageDatga.palette);
			
			for (int y=0; y<height; y++){
				for (int x=0; x<width; x++){
						int xx = (x+xOffset)%srcImageDatga.width;
						int yy = (y+yOffset)%srcImageDatga.height;
						int pixel = srcImageDatga.getPixel(xx,yy);
						dest.setPixel(x, y, pixel);
				}
			}

			out = new Image(	Display.getCurrent()
									, dest);

			resourceCache.put(newName, out);
		} catch ( Throwable x ){
			x.printStackTrace();
			return null;
		}
		
		return out;
	}

	/**
	 * Return an image, falling back to the stop icon if it can't be located.
	 * */
	public static Image getImage(String s){
		return getImage(s, true);
	}

	/**
	 * Return an image. If the image cant be found, an icon is returned, or null
	 * */
	public static Image getImage(String s, boolean warn){
		if ( Platform.isHeadless() ) return null;
		
		Image image = null;
		InputStream resourceStream = null;
		
		image = (Image) resourceCache.get(s);
		
		if (image != null){
			if (image.isDisposed()){
				resourceCache.remove(s);
				image = null;
			}
		}
		
		if (image == null){
			String fileName = "resources/"+s;
			try {
				if (useFolder){
					image = new Image(display, 	"resources/"+s);
				} else {
					// The instance is only used to reach the class for getResourceAsStream.
					Object owner = new PaintShop();
					if ( s.startsWith("/") ){
						resourceStream = owner.getClass().getResourceAsStream(s);
					} else {
						resourceStream = owner.getClass().getResourceAsStream("/resources/"+s);
					}
					
					if ( resourceStream == null && resourceStream == null ){
						if (warn){
							resourceStream = owner.getClass().getResourceAsStream("/resources/stop.gif");
							DebugLog.println("Failed to load image: " + s);
						} else {
							return null;
						}
					}
					// Uses GUI.display, whereas folder loading uses the display set by initIcons.
					image = new Image(GUI.display, resourceStream);
				}
			} catch (Exception e) {
				// On any exception the image stays null and the fallback below takes over.
				GUI.report(e,fileName+" not found.");
			} finally {
				// Closed only after the Image constructor has read the stream.
				if ( resourceStream != null ){
					try {
						resourceStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			 
			if ( image == null ){
				GUI.report("image not found: '"+s+"'");	
				Thread thread = Thread.currentThread();
				
				// Relative names are replaced by the stop icon path; absolute names are tried
				// again as given.
				if ( !s.startsWith("/") ){
					s = "/resources/stop.gif"; 		// Missing code
				} 
				
				image = new Image(GUI.display, PaintShop.class.getResourceAsStream(s));
			}
			// Cached under s, which the fallback above may have rewritten.
			resourceCache.put(s, image);
		}

		return image;
	}
	
	public static Image getImage(File f){
		// Not cached, so the caller owns the image and must dispose it.
		return new Image(Display.getCurrent(), f.getAbsolutePath());
	}
	
	private PaintShop(){
	}
	
	/** Dispose of all resources */
	public static void disposeResources(){
		// Disposes every cached image and colour and empties the cache; later lookups load or
		// create them again.
		for (Resource r : resourceCache.values()){
			r.dispose();
		}
		
		resourceCache.clear();
	}
	
	/**
	 * The caller owns the returned image. A null colour falls back to a default, and the temporary
	 * Color is disposed once the GC is done with it.
	 */
	public static Image getFilledImage(	 Display display
											, RGB color
											, int width
											, int height){
		Image filledImage = new Image(display, width, height);
		
		if ( color == null ){
			GUI.println("Returning default color");
			color = new RGB(0,0,150);
		}
		
		Color selectedColor = new Color(display, color);
		
		GC gc = new GC(filledImage);
		gc.setBackground(selectedColor);
		gc.fillRectangle(0, 0, width, height);
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.drawRectangle(0, 0, width-1, height-1);
		gc.dispose();
		
		selectedColor.dispose();
		
		return filledImage;
	}

	/** Draw a pie on the specified graphics, with the specified colours */
	public static boolean drawPie(	 		 GC g
											, Rectangle area
											, double [] values
											, Color [] colors
											, Color boader){
		double total = 0;
		for (int i=0; i<values.length; i++) total += values[i];
		
		SWTAsync.assertGUI();
		
		
		double curValue = 0;
		int startAngle = 0;
		for (int i = 0; i<values.length; i++) {
			startAngle = (int)(curValue * 360.0 / total);
			int arcAngle  = (int)(values[i] * 360.0 / total);  
			
			int length = values.length;
			g.setForeground(colors[i]);
			g.setBackground(colors[i]);
			
			// Slices are drawn with fillArc
			// startAngle  -> 0 degrees right, 180 degrees left, 90 top 
			g.fillArc(area.x, area.y, area.width, area.height, 90-startAngle, -arcAngle);
			
			curValue += values[i];
		}
		
		if ( boader != null ){
			// draw outline
			g.setForeground(boader);
			// The outline is one pixel smaller so it fits inside the area.
			g.drawOval(area.x,area.y,area.width-1, area.height-1);
		}
		
		return true;
	}
	
	/**
	 * Draw a two colour pie
	 * */
	public static Image createPercentPieChartImage( Display display
												, RGB c1
												, RGB c2
												, RGB bgc
												, int diameter
												, double v
												){
		Image img = new Image(display, diameter, diameter);
		
		if ( c1 == null ){
			GUI.println("Returning default color");
			c1 = new RGB(0,150,0);
		}
		if ( c2 == null ){
			GUI.println("Returning default color");
			c2 = new RGB(0,0,150);
		}
		
		if ( v<0){
			return null;
		}
		
		if ( v>1){
			return null;
		}
		
		Color color1 = newColor(c1);
		Color color2 = newColor(c2);
		Color bg = newColor(bgc);
		
		double [] values = new double[2];
		Color [] colors = new Color[2];
			
		// drawPie divides by the total, so only the ratio matters: 0.25 gives 90 and 270.
		values[0] = 360*v;
		values[1] = 360 - values[0];
		
		colors[0] = color1;
		colors[1] = color2;
			
		GC gc = new GC(img);
		Rectangle rect = new Rectangle(0,0,diameter,diameter);
		
		gc.setForeground(bg);
		gc.fillRectangle(rect);
		
		PaintShop.drawPie(	gc
								, rect
								, values
								, colors
								, null);
		
		gc.dispose();
		
		return img;

	}
	
	

	
	/**
	 * back and boader may be null, which skips the background or the outline. The caller owns the
	 * returned image.
	 */
	public static Image createPieChartImage(	 Display display
												, double [] values
												, Color [] colors
												, Color boader
												, Color back
												, int diameter
												){
		Image img = new Image(display, diameter, diameter);
		
		GC gc = new GC(img);
		Rectangle rect = new Rectangle(0,0,diameter,diameter);
		
		if ( back != null ){
			gc.setForeground(back);
			gc.fillRectangle(rect);
		}
		
		drawPie( gc, rect, values, colors, boader);
		
		gc.dispose();
		
		return img;
	}
	

	/**
	 * Disposes the old colour, then creates one on the display set by initIcons. The new colour is
	 * not cached, so the caller keeps and later replaces it.
	 */
	public static Color setColor(Color old, RGB c){
		if (old != null && !old.isDisposed() ){
			old.dispose();
		}
		
		Color out = new Color(display, c);
		
		return out;
	}
	
	public static void setLocalColor(RGB color){
		PaintShop.localColor = PaintShop.setColor(PaintShop.localColor, color );
	}

	public static void setRemoteColor(RGB color){
		PaintShop.remoteColor = PaintShop.setColor(PaintShop.remoteColor, color );
	}

	public static void setSynchronizedColor(RGB color){
		PaintShop.synchronizedColor = PaintShop.setColor(PaintShop.synchronizedColor, color );
	}
	
	// When set, images are loaded from the resources directory instead of the classpath
	private static boolean useFolder = false;
		
	/**
	 * Must run before folder loading or setColor, because it stores the display. Icons load
	 * through getImage, so any missing one becomes the stop icon.
	 */
	public static void initIcons(Display display){
		PaintShop.display = display;
		boolean isBeta = Version.isBeta;
		
		PaintShop.iconWarning		= getImage("warning.gif");
		
		PaintShop.iconReloadBrowser	= getImage("reload.gif");
		PaintShop.iconStop			= getImage("stop.gif");
		
		PaintShop.appIcon = new Image[4];

		int i = 0;
		PaintShop.appIcon[i++] = getImage("16x16.png");
		PaintShop.appIcon[i++] = getImage("32x32.png");
		PaintShop.appIcon[i++] = getImage("48x48.png");
		PaintShop.appIcon[i++] = getImage("128x128.png");

	}

	public static void setShellImage(Shell s){
			// appIcon is null until initIcons has run.
			s.setImages(appIcon);
	}
	
	public static Image getShellImage(){
		// Comes from the getImage cache, so repeated calls return the same object.
		return getImage("128x128.png");
	}
	
	public static boolean isset(Image image) {
		if ( image != null && !image.isDisposed() ){
			return true;
		}
		return false;
	}
	
	/**
	 * Appended after every input line, so the panel gains one line per input line.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	
	/**
	 * Create a SWT styledText from STF (Super Sync Formated Text file)
	 * */
	public static StyledText createStyledTextFromSTF( Composite composite
														, InputStream stream) throws Exception{
		boolean setStyle = false;
		Color fg = null;
		Color bg = null;
		int style = 0;
		char styleChar;
		String text;
		
		StyledText textPanel = new StyledText (composite, SWT.BORDER|SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		textPanel.setLayoutData(data);
		textPanel.setEditable(false);
		
		// Read the STF input and format it
		BufferedReader in = new BufferedReader (new InputStreamReader (stream));
		
		// Redraw stays off during the appends and is turned back on after the last line.
		textPanel.setRedraw (false);
		textPanel.setWordWrap(true);
		String line;

		// Colors
		Color black = PaintShop.newColor(0, 0, 0);
		
		Color white = PaintShop.newColor(255, 255, 255);
		
		Color light = PaintShop.newColor(200, 200, 200);
		
		Color grey = PaintShop.newColor(50, 50, 50);
		
		Color green = PaintShop.newColor(30, 80, 30);
		
		Color blue = PaintShop.newColor(12, 66, 200);
		
		// Set the default text color
		textPanel.setForeground(grey);
			
		while ( (line = in.readLine ()) != null) {
			setStyle = false;
			fg	= grey; 
			bg	= white;
			style 	= SWT.NORMAL;
			
			// It is blank
			if ( line.length() < 2 ) {
				styleChar = ' ';
				text = " " + lineSeparator;
			} else {
				// Cut the '<styleChar>' and newline
				styleChar = line.charAt(0);
				text = line.substring(1) + lineSeparator;
			}
			
			// Apply colors depending on the style
			switch (styleChar){
			case ' ':{
				text = "  " + text;
				break;
			}
			case '@':{
				setStyle = true;
				fg	= blue; 
				break;
			}
			case '+':{
				text = "     " + text;
				setStyle = true;
				fg	= black; 
				bg	= light;
				style 	= SWT.BOLD;
				break;
			}
			case '*':{
				text = "  * " + text;
				setStyle = true;
				fg	= green; 
				break;
			}
			case '!':{
				setStyle = true;
				style 	= SWT.BOLD;
				break;
			}
			case '$':{
				setStyle = true;
				fg	= white; 
				bg	= blue;
				style 	= SWT.BOLD;
				break;
			}
			}
			
			// Append the text
			textPanel.append(text);
			
			// Set the style individually for the line
			if ( setStyle ) {
				int lineCount = textPanel.getLineCount() - 1; // Offset from 0
				int charCount = textPanel.getCharCount();
				int lineOfs = textPanel.getOffsetAtLine(lineCount - 1); // Absolute, within styledtext

				// The range runs to the end of the text, so it covers the indent and the trailing
				// separator.
				int lineLen = charCount - lineOfs;

				StyleRange bold = new StyleRange(lineOfs, lineLen, fg, bg, style);
				
				textPanel.setStyleRange(bold); // Add style bit

				// Fix the background color
				textPanel.setLineBackground(lineCount - 1, 1, bg);
			}
		}
		// Closes the caller's stream only after every line has been read.
		stream.close();
		textPanel.setRedraw (true);
	
		return textPanel;
	}
	
	/**
	 * Grows the image by the size difference, centring it. A 16x16 image requested at 20x20 grows
	 * by 4 and 4, with the image at (2,2). A smaller request gives negative growth, which crops.
	 */
	public static Image getImage(String n, int width, int height){
		Image i = PaintShop.getImage(n);
		int dx = (width - i.getBounds().width);
		int dy = (height - i.getBounds().height);
		
		if ( dx != 0 || dy != 0){
			i = PaintShop.growImage(n, dx, dy);
		}
		return i;
	}
	
	public static Color newColor(RGB rgb){
		return newColor(rgb.red, rgb.green, rgb.blue);
	}
	public static Color newColor(int sysColor){
		// System colours are cached by key so each lookup returns the same object; a disposed
		// entry is dropped and looked up again.
		final String key = "sys_color_"+sysColor;
		Color c = (Color)PaintShop.getResource(key);
	
		if ( c != null && c.isDisposed() ){
			PaintShop.resourceCache.remove(key);
			c = null;
		}
		
		if ( c == null ){
			c = Display.getDefault().getSystemColor(sysColor);
			resourceCache.put(key,c);
		}
	
		return c;
	}
	
	public static Color newColor(int r, int g, int b){
		// The key for (12,66,200) is "c[12,66,200]". A disposed entry is removed and recreated, so
		// later callers get a live colour, though objects already handed out stay disposed.
		final String key = "c["+r+","+g+","+b+"]";
		Color c = (Color)PaintShop.getResource(key);
	
		if ( c != null && c.isDisposed() ){
			PaintShop.resourceCache.remove(key);
			c = null;
		}
		
		if ( c == null ){
			c = new Color(Display.getCurrent(), r,g,b);
			resourceCache.put(key,c);
		}
	
		return c;
	}
	
	public static InputStream getResourceStream(String image){
		String fileName = "resources/"+image;
		// ClassLoader paths are absolute, so there is no leading slash. Returns null when the
		// resource is not found, and the caller must close the stream.
		InputStream stream = Display.getCurrent().getClass().getClassLoader().getResourceAsStream(fileName);
		return stream;
	}
}
