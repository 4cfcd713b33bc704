package ss.gui.dialog;

import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SuperSyncApp;
import ss.gui.canvas.TiledImage;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

public class AboutDialog extends ImageShell implements SuperSyncConstants, Version, Listener 
{
    static final String splashname = "splash.png";
    
    /**
     * Lines painted top to bottom; a tab in a line splits it into a left-drawn part and a
     * right-aligned part.
     */
    ArrayList<String> bodyText = new ArrayList<String>();
    
    private volatile boolean painted = false;
    
    Font bigFont;
    
    // when true show more information:  version, platform, authcode, etc
    // only true when calling doAbout statically
    boolean moreInfo = false;
    
    // countdown state used in demo mode
    int countdownAmt = 8;
    long countdownStart = System.currentTimeMillis();
    boolean useCountdown = false;
    String lastCountdown = "";
    
    // tiled background image used to display the counter on
    Rectangle tileBounds = new Rectangle( 305, 45, 200, 26 );
    /**
     * Created only in demo mode, so null means there is no countdown background to paint.
     */
    TiledImage tile;

    boolean demo;
    
    
    /**
     * Static, so the font height measured on the first paint of any instance is kept for every
     * later dialog.
     */
    static int lineHeight = 0;
 
    /** Call this to do the "About..." dialog as a modal dialog. Does not actually return until the dialog has been exited. */
    public static void doAbout( Shell parent )
    {
        // Taken before the loop so the same display is pumped until the shell is gone.
        Display display = Display.getCurrent();
        
        // get the shell
        AboutDialog dialog = new AboutDialog( parent, splashname, true );
        Shell shell = dialog.open();
        LayoutShop.centerShell( Display.getDefault(), shell );
         
        // The loop blocks until the shell is disposed, by a click or, through the Deactivate
        // handler, by losing focus.
        while( !shell.isDisposed() )
        {
             if( !display.readAndDispatch() )
             {
                display.sleep();
            }
        }
    }

    /** Call this to create the About dialog as a non modal or modeless dialog. You must dispose of it elsewhere. */
    public static AboutDialog create( Shell parent )
    {
        // get the shell
        AboutDialog dialog = new AboutDialog( parent, splashname, false );
        // Without a dispatch loop here the dialog stays open until the caller disposes it.
        Shell shell = dialog.open();
        LayoutShop.centerShell( Display.getDefault(), shell );
        
        shell.redraw();
        dialog.painted = true;
        // it's up to the caller to actually dispose the dialog 
        return dialog;
    }

    private AboutDialog( Shell parentShell, String imageName, boolean more )
    {
        super( parentShell, imageName );

        moreInfo = more;
        // useCountdown is still false at this point, so this call returns true without drawing.
        idle();

        // set up the font
        //
        painted = false;
        // The 14-point font reuses the face of the dialog font; it is released in the Dispose
        // handler.
        String fontName = FontShop.dialogFont().getFontData()[0].getName();
        bigFont = new Font( Display.getCurrent(), fontName, 14, SWT.NORMAL );
        
        String exp;
        // Set up the body text
        //
        LicenseManager licenseManager = LicenseManager.getInstance();
        demo = licenseManager.isDemo();

        String appName = "SuperSync " + MAJOR_VERSION;
        if ( demo )
        {
            appName += " demo";
        }
        // On Cocoa, for example, the name becomes "SuperSync " + MAJOR_VERSION + " " + INT_VERSION
        // + "a"; other platforms get no letter.
        if ( moreInfo )
        {
            // build stamp and platform marker
            //
            appName += " " + INT_VERSION;

            if ( Platform.isCarbon() )
            {
                appName += "n"; // carbon
            }
            else if ( Platform.isCocoa() )
            {
                appName += "a"; // cocoa
            }
            else if ( Platform.isWindows() )
            {
                appName += "w"; // windows
            }
        }

        exp = "";
        if ( demo )
        {
            // demo mode
            exp = "Limited Demo Mode... Upgrade to the full version today!";
        }
        else if ( "TRUE".equalsIgnoreCase( licenseManager.getFeature( "ACTIVATE" ) ) )
        {
            exp = "Please activate your copy of SuperSync.";
        }
        else
        {
            // registered mode
            String name = licenseManager.getFeature( "Name" );
            String regCode = licenseManager.getFeature( "REG" );
            // Only characters past the fifth stay visible: "ABCDE1234" becomes "*****1234", while
            // a code of five or fewer characters becomes empty.
            if (regCode == null){
            	regCode = "";
            }
            if (regCode.length() > 5){
            	regCode = "*****" + regCode.substring(5, regCode.length());
            }
            else {
            	regCode = "";
            }
            if ( name != null )
            {
                exp = "Registered to " + name + ". Thank you for your support.";
            }
            else
            {
                exp = "Thank you for testing SuperSync.";
            }
            // The masked code is shown only in the detailed form opened by doAbout.
            if ( moreInfo )
            {
                 appName += " " + regCode;
            }
        }

        bodyText.add( appName );
        bodyText.add( exp );
        
        bodyText.add( "Visit us online at http://www.vendor.example/" );
        bodyText.add( "\t" + SuperSyncApp.getCopyright() );
        
        // create the countdown
        if ( demo )
        {
            lastCountdown = "";
            tile = new TiledImage( "/resources/" + splashname );
            // The offset places the patch at (305, 45), where the countdown area sits on the
            // splash; redrawCountdown draws it back at that spot.
            tile.setOffset(new Point( tileBounds.x, tileBounds.y ));
            tile.createBackgroundImage(tileBounds);
        }
        
        shell.addListener(SWT.Dispose, this);
    }
    
    @Override
    protected void paint( GC gc )
    {
        super.paint( gc );
        gc.setBackground( Display.getCurrent().getSystemColor( SWT.COLOR_WHITE ) );
        gc.setForeground( Display.getCurrent().getSystemColor( SWT.COLOR_BLACK ) );

        gc.setFont( FontShop.dialogFont());
        // The text block starts at y = 244 and each line moves down 18 pixels, so the four lines
        // span 244 to 298.
        int y = 244;
        String right, left;

        // draw in the body text
        for ( int x = 0; x < bodyText.size(); x++ )
        {
            left = bodyText.get( x );
            int ndx = left.indexOf( "\t" );
            if ( ndx != -1 )
            {
                right = left.substring( ndx + 1, left.length() );
                left = left.substring( 0, ndx );
                gc.drawText( left, 10, y, true );
                int width = gc.textExtent( right ).x;
                // Right alignment subtracts the measured text width from 480, so a 120-pixel
                // string starts at x = 360.
                gc.drawText( right, 480 - width, y, true );
            }
            gc.drawText( left, 10, y, true );
            y += 18;
        }
        
        if ( demo )
            redrawCountdown(gc);
        
        if ( lineHeight == 0 )
        {
            lineHeight = gc.getFontMetrics().getHeight();
        }
        
        if ( !painted )
            painted = true;
    }

    @Override
    public void mouseDown()
    {
        // dismiss the dialog unless we are counting down
        if (!useCountdown) // not counting down during demo? 
            shell.dispose();
    }
    
    // after drawing the window we call this to paint
    // the demo image over the tiled background image.
    public void redrawCountdown( GC gc )
    {
        if (tile == null) return;
        // Redrawing the cached background first covers whatever was painted there before the badge
        // goes on top.
        gc.drawImage(tile.getImage(),tile.getHoffset(), tile.getVoffset());
     
        Rectangle i = transparentImage.getBounds();

        Rectangle cB = canvas.getBounds();
        
        // The badge is placed 96 pixels in from the right edge of the splash image, offset by the
        // canvas position, at y = 48.
        int x = cB.x + i.width - 96;
        int y = 48;
        
        gc.drawImage( PaintShop.getImage("demo89x40.png"), x, y );
     }

    /**
     * Returns true when there is nothing to count or the countdown has finished; it repaints only
     * when the displayed value changes, so polling often is cheap.
     */
    public boolean idle()
    {
        if (!useCountdown || canvas.isDisposed()) 
            return true;

        boolean done = false;
        long time = System.currentTimeMillis() - countdownStart;
        // Elapsed time is rounded to whole seconds: after 2600 ms t is 3, so with countdownAmt 8
        // the value shown is 5.
        long t = Math.round( time / 1000.0 );
        int remaining = countdownAmt - (int) t;

        // Finishing needs a rounded t above countdownAmt, so the value 0 stays until about
        // countdownAmt + 0.5 seconds have passed.
        if (remaining < 0) 
        {
            remaining = 0;
            done = true;
        }
        String s = " [" + remaining + "]";
        if ( !s.equals( lastCountdown ) )
        {
            lastCountdown = s;
            GC gc = new GC( canvas );
            try
            {
                redrawCountdown(gc);
            }
            finally
            {
                gc.dispose();
            }
        }

        return done;
    }
  
    public void setDemoSeconds()
    {
        useCountdown = true;
        // The count is 3 to 10 seconds, taken from the clock: a millisecond value ending so that
        // its remainder by 8 is 5 gives 8 seconds.
        countdownAmt = (int) ( System.currentTimeMillis() % 8 ) + 3;
        countdownStart = System.currentTimeMillis();
    }

    @Override
    public Shell open()
    {
        Shell shell = super.open();
        // Registered after the base open creates the shell, so losing focus closes the window.
        shell.addListener( SWT.Deactivate, this );
        return shell;
    }

    @Override
    protected Region createRegion( ImageData imageData )
    {
        InputStream stream = null;
        try
        {
            stream = getClass().getResourceAsStream( "/resources/mask.gif" );
            if ( stream != null )
            {
                ImageData maskData = new ImageData( stream );
                // The mask's top-left pixel value marks the area to cut away from the window
                // shape.
                maskData.transparentPixel = maskData.getPixel( 0,  0 );
                Region reg = super.createRegion( maskData );
                return reg;
            }
        }
        finally
        {
            if ( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch ( Throwable e )
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the mask resource is absent, giving a region from the splash image itself.
        return super.createRegion( imageData );
    }
    
    public void handleEvent( Event event )
    {
        switch ( event.type )
        {
            case SWT.Dispose:
            {
                // Frees the font built in the constructor along with the countdown patch and the
                // cached splash image.
                bigFont.dispose();
                
                if (tile != null)
                    tile.dispose();
                PaintShop.disposeImage( splashname );
                break;
            }
    
            case SWT.Deactivate:
            {
                shell.close();
                // Waking the display lets a readAndDispatch loop such as doAbout's leave sleep and
                // see the disposed shell.
                Display.getCurrent().wake();
                break;
            }
    
            default:
            {
                break;
            }
        }
    }
}
