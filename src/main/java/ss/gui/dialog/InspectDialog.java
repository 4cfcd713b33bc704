/*
 * Single shared inspection window with a read-only text panel and a row of numbered command
 * buttons. show() creates the window or raises the existing one, and the constructor builds and
 * opens the shell at once. Each button stores its index. A press clears the panel and calls
 * doCommand with that index, which does nothing here, so subclasses supply numButtons,
 * getButtonName and doCommand and write output with append and setText. A context menu copies the
 * whole panel text to the clipboard.
 */
package ss.gui.dialog;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SuperSyncApp;
import ss.platform.Platform;
import ss.supersync.SuperSync;

/**
 * A dialog with a grid layout manager and a single column, <br>
 * showing a read-only text panel and a row of command buttons. <br>
 */

public class InspectDialog {

  /**
   * The last window made by show(); it is replaced when its shell has been disposed.
   */
  static InspectDialog instance = null ;

  private static final String lineSeparator = System.getProperty("line.separator");

  Display display ;
  Shell shell;
  final SuperSyncApp app = SuperSyncApp.instance ;
  final SuperSync sync = SuperSync.instance ;

  StyledText textPanel ;
  
  public int numButtons()
  { return 7;
  }
  public String getButtonName(int index)
  { return "Cmd:" + index;
  }
  
  /**
   * The constructor also opens the shell, so a new instance appears at once.
   */
  public static void show() {
  	if ( instance == null || instance.shell.isDisposed() ) {
  		instance = new  InspectDialog( "Inspect Window" ) ;
  	} else {
  		instance.shell.setActive();
  	}
  }

  public void newline() {
  	textPanel.append("\n") ;
  }

  public void appendLine(Object x){
    append(x);
    newline() ;
  }
  

  /**
   * A null value is ignored, and no newline is added; appendLine adds one.
   */
  public void append(Object x){
    if (x != null) {
      textPanel.append(x.toString());
    }
    
  }


	public void doCommand(int i)
  {
		// Does nothing by default
  }

  public String getString(String id) {
    return app.getTranslation(id);
  }

  
  public void setText(String s) {
  	textPanel.setText(s);
  }


  public void clear() {
  	textPanel.setText("");
  }


  private InspectDialog() {
  }
  
  /**
   * One listener serves all buttons and reads the index back from the button's data. The panel is
   * cleared first so command output replaces earlier text. Exceptions from doCommand are printed
   * and not passed on.
   */
  public void addButtons(Composite parent, GridData data) {
    final Listener cmdListener =
    new Listener() {
      public void handleEvent(final Event event) {
        final Button button = (Button) event.widget;
        final Integer ic = (Integer) button.getData();
        clear();
        try {
          doCommand(ic);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    };
    for (int x = 0; x < numButtons(); x++) {
      final Button btn = new Button(parent, SWT.PUSH);
      btn.setText(getButtonName(x));
      btn.setLayoutData(data);
      btn.setData(new Integer(x));
      btn.addListener(SWT.Selection, cmdListener);
    }
  }
  
  public void addAllButtons() {
  	Composite buttonArea = new Composite( this.shell, SWT.NONE ) ;
  	GridData data = new GridData() ;
  	data.grabExcessHorizontalSpace = true ;
  	buttonArea.setLayoutData( data ) ;
  	GridLayout button_layout = new GridLayout() ;
  	// Six columns for seven buttons, so "Cmd:6" wraps to a second row.
  	button_layout.numColumns = 6 ;
  	buttonArea.setLayout( button_layout )  ;
  	data = new GridData();
  	// Each button asks for a width of 120 pixels.
  	data.widthHint = 120 ;
    addButtons(buttonArea, data);
  }
  
  /**
   * Disposes any earlier clipboard before making a new one, and copies the whole panel text, not
   * just the selection.
   */
  private void copyToClipboard() {
  	if ( clipboard != null ) {
  		clipboard.dispose();
  	}
  	clipboard = new Clipboard(textPanel.getDisplay());
  	clipboard.setContents(new Object[] {textPanel.getText()},
  			new Transfer[] {TextTransfer.getInstance()});
  }
  public InspectDialog(final String title) {
    this.shell = new Shell(SWT.BORDER 
    		| SWT.CLOSE 
    		| SWT.TITLE 
    		| SWT.RESIZE);
    
    if ( ! Platform.isMac() )
    	shell.setImages ( ss.util.shop.PaintShop.appIcon );

    shell.setText(title);
    display = shell.getDisplay();
  	  // Create the display with a 1 column grid layout
    final GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    shell.setLayout(layout);
    textPanel = new StyledText(shell, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL) ;
    final GridData data = new GridData( GridData.FILL_BOTH );
    textPanel.setLayoutData(data);

    addAllButtons() ;
    
    ss.util.shop.WidgetShop.addCloseKeyListener(shell);
    
    // The same menu is also set on the shell, so a right-click outside the text panel offers Copy
    // too.
    Menu copyMenu = new Menu(textPanel);
    MenuItem copyItem = new MenuItem(copyMenu, SWT.NONE);
    copyItem.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
					copyToClipboard() ;		
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				copyToClipboard() ;		
			}
    	
    });
    copyItem.setText(JFaceResources.getString("copy"));
    textPanel.setMenu(copyMenu) ;
    
    shell.setMenu(copyMenu) ;
    // The window is set to 800x700 pixels before it is centred, so the centring uses the final
    // size.
    shell.setSize(800,700) ;

    Util.centerWindow(shell);

    shell.layout();
    shell.open();
    

  	
  }

  /**
   * Passes the listener through to the shell for the given event type.
   */
  public void addListener(int id, Listener l ) {
  	shell.addListener(id,l) ;
  }

  private void close(){
    shell.dispose();
    instance = null ;
    if ( clipboard != null ) {
    	clipboard.dispose();
    }
  }
  /** Clipboard used to copy the text panel's contents */
  private Clipboard clipboard;
}
