/*
 * Opens a resizable SWT window showing a text file, loaded from the classpath or else from disk,
 * and colors or bolds each line according to a one-character marker at its start. The constructor
 * does everything: it builds the shell, reads and styles the text, adds a Close button and opens
 * the window. close() is the single exit path, reached from the button and from the shell's Close
 * event, and it disposes the six colors along with the shell. The colors exist only if a stream
 * was found, which is why close() null-checks each one.
 */
package ss.gui.dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

// Simple styled text window; the constructor opens it

public class TextWindow {

    /**
     * Appended after every line so that each append ends its line and the next one starts on a
     * fresh line of the StyledText.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    Display display;
    Shell shell;
    GUI gui;

    /**
     * Created only when the file opened; close() disposes each of them.
     */
    Color black, white, light, grey, green, blue;
    /**
     * Per-line working colors, reset to grey on white at the top of each loop pass.
     */
    Color fg, bg;

    /**
     * Used for the Close button label, so gui must already be assigned when the constructor
     * reaches the button.
     */
    public String getString(String id) {
        return gui.getTranslation(id);
    }

    @SuppressWarnings("unused")
    private TextWindow() {
    }

    public TextWindow(GUI gui, String title, String path, RGB headerColor) {
        this.gui = gui;
        shell = new Shell(SWT.DIALOG_TRIM | SWT.RESIZE);
        if (!Platform.isMac()) shell.setImages(PaintShop.appIcon);

        shell.setText(title);
        display = shell.getDisplay();

        GridLayout layout = new GridLayout();
        shell.setLayout(layout);

        StyledText textPanel = new StyledText(shell, SWT.V_SCROLL | SWT.BORDER);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
        textPanel.setLayoutData(data);
        textPanel.setEditable(false);

        // first try to get the file as an resource
        // failing that open it up as a file...
        try {
            // The leading "/" resolves path from the classpath root rather than relative to this
            // class's package.
            InputStream stream = getClass().getResourceAsStream("/" + path);
            if (stream == null) {
                // failed to get it as a resource, so puke it up as a file
                File f = new File(path);
                if (f.exists()) {
                    stream = new FileInputStream(f);
                }
                else {
                    // A missing file is only logged; the window still opens, with empty text.
                    GUI.println(f.getAbsolutePath() + " does not exist.");
                }
            }
            //if stream is null, then we open an empty window

            if (stream != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                String line;
                // Painting is suspended while lines are appended and resumed after the loop.
                textPanel.setRedraw(false);
                textPanel.setWordWrap(true);

                black = new Color(display, 0, 0, 0);
                white = new Color(display, 255, 255, 255);
                light = new Color(display, 200, 200, 200);  //lightGrey
                grey = new Color(display, 50, 50, 50);
                green = new Color(display, 30, 80, 30);
                blue = new Color(display, 12, 66, 200);

                textPanel.setForeground(grey);

                while ((line = in.readLine()) != null) {
                    boolean setStyle = false;
                    fg = grey;
                    bg = white;
                    int style = 0;
                    char c;
                    String text;

                    // Lines shorter than two characters, including empty ones, carry no marker and
                    // become a single space, which the ' ' case then indents.
                    if (line.length() < 2) {
                        c = ' ';
                        text = " " + lineSeparator;
                    }
                    else {
                        // The first character is taken as a marker and removed; e.g. "*Fast sync"
                        // becomes "  * Fast sync" in green, and "Hello" gives c='H', text "ello",
                        // which the default case turns back into "Hello".
                        c = line.charAt(0);
                        text = line.substring(1) + lineSeparator;
                    }
                    switch (c) {
                    case '*': // green!
                        text = "  * " + text;
                        fg = green;
                        setStyle = true;
                        break;
                    case '+': // bold on light background, indented
                        text = "     " + text;
                        fg = black;
                        bg = light;
                        // Font style 1 is SWT.BOLD in the StyleRange constructor.
                        style = 1;
                        setStyle = true;
                        break;
                    case '!': // bold, no bullet
                        style = 1;
                        setStyle = true;
                        break;
                    case ' ': // indented
                        text = "  " + text;
                        break;
                    case '$':
                        bg = blue;
                        fg = white;
                        style = 1;
                        setStyle = true;
                        break;
                    case '@': // blue!
                        fg = blue;
                        setStyle = true;
                        break;
                    default:
                        text = c + text;
                        break;
                    }

                    textPanel.append(text);

                    if (setStyle) {
                        // Because every appended text ends with a separator, the last line is
                        // always the empty one after it: after the first append of "A" plus
                        // separator there are 2 lines, lineCount is 1, and lineCount - 1 = 0 is
                        // the line just added.
                        int lineCount = textPanel.getLineCount() - 1;
                        int charCount = textPanel.getCharCount();
                        int lineOfs = textPanel.getOffsetAtLine(lineCount - 1);
                        // The range runs from that line's start to the end of the text, so it
                        // covers exactly the appended text, separator included.
                        int lineLen = charCount - lineOfs;
                        textPanel.setStyleRange(new StyleRange(lineOfs, lineLen, fg, bg, style));
                        // Paints the full row width, not just the characters, in the line's
                        // background color.
                        textPanel.setLineBackground(lineCount - 1, 1, bg);
                    }
                }
                stream.close();
            }
            textPanel.setRedraw(true);

        }
        catch (Exception e) {
            // Reached on any read error; the window is still built with whatever text was loaded
            // before the failure.
            System.out.println("Unable to load help contents because:" + e);
        }

        Button bClose = new Button(shell, SWT.PUSH);
        bClose.setText(getString("BUTTON_CLOSE"));
        data = new GridData();
        data.horizontalAlignment = SWT.RIGHT;
        bClose.setLayoutData(data);

        // One listener serves both the button and the window's close box, so either way the colors
        // get disposed through close().
        Listener closeListener = new Listener() {
            public void handleEvent(Event event) {
                close();
            }
        };
        bClose.addListener(SWT.Selection, closeListener);
        shell.addListener(SWT.Close, closeListener);

        // Makes Enter close the window.
        shell.setDefaultButton(bClose);

        WidgetShop.addCloseKeyListener(shell);

        // Sized before centering so the centering uses the final size.
        shell.setSize(500, 400);
        Util.centerWindow(shell);

        shell.layout();
        shell.open();
    }

    /**
     * Lets callers hook shell events, for example to learn when the window is disposed.
     */
    public void addListener(int id, Listener l) {
        shell.addListener(id, l);
    }

    public Shell getShell() {
        return shell;
    }

    private void close() {
        if (black != null && !black.isDisposed()) black.dispose();
        if (white != null && !white.isDisposed()) white.dispose();
        if (light != null && !light.isDisposed()) light.dispose();
        if (grey != null && !grey.isDisposed()) grey.dispose();
        if (green != null && !green.isDisposed()) green.dispose();
        if (blue != null && !blue.isDisposed()) blue.dispose();
        shell.dispose();
    }

    public void setActive() {
        shell.setActive();
    }

}
