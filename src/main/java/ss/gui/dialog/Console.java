/*
 * Builds and opens a resizable, read-only help window whose text comes from a resource or a file,
 * styled line by line. The constructor loads the text, picks colours and a font style for each
 * line from its first character, adds a close button, sizes the shell and opens it. The colour
 * fields are created only when the text can be read; they are shared by the reading loop and by
 * close, which disposes each one after the shell closes.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import ss.platform.Platform;
import ss.supersync.SuperSync;
import ss.util.log.DebugLog;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

public class Console extends Shell {

        /**
         * Returns the key unchanged, so the close button's label is the literal key text.
         */
        public String getString(final String id) {
            return id;
        }

        private static final String lineSeparator = System.getProperty("line.separator");

        Display display;

        /**
         * fg and bg are working slots that point at one of the six allocated colours for the
         * current line; they own no colour of their own.
         */
        Color black, white, light, grey, green, blue, fg, bg;

        private Console() {}

        /**
         * SWT's checkSubclass throws an error for widget subclasses outside SWT, so this empty
         * override is what lets the constructor's super call succeed.
         */
        @Override
        protected void checkSubclass() {
            // subclassing Shell is intended here
        }

        /**
         * Opens a window showing the styled contents of a help file.
         * @param sync     The supersync parent.
         * @param title    The window title.
         * @param path     The help file path, as a resource or a file.
         */
        public Console(final SuperSync sync, final String title, final String path) {
            super(SWT.DIALOG_TRIM | SWT.RESIZE);

            if (!Platform.isMac()) {
                setImages(PaintShop.appIcon);
            }
            this.setText(title);

            this.display      = this.getDisplay();

            final GridLayout gridLayout = new GridLayout   (  );

            setLayout(gridLayout);

            final StyledText textPanel    = new StyledText(this, SWT.V_SCROLL | SWT.BORDER);

            GridData data            = new GridData(GridData.FILL_BOTH);

            textPanel.setLayoutData (data);

            textPanel.setEditable(false);

            try {
                // Class.getResourceAsStream resolves a path without a leading slash relative to
                // this class's package; only when that finds nothing is the same string tried as a
                // file path.
                InputStream stream = getClass().getResourceAsStream(path);
                if (stream == null) {
                    final File f = new File(path);
                    if (f.exists()) {
                        stream = new FileInputStream(f);
                    } else {
                        // A missing file is only logged, so the window still opens with an empty
                        // text panel.
                        DebugLog.report(new StringBuilder().append(f.getAbsolutePath()).append(" does not exist.").toString());
                    }
                }

                if (stream != null) {
                    // InputStreamReader without a charset decodes with the platform default
                    // encoding.
                    final BufferedReader in          = new BufferedReader(new InputStreamReader(stream));
                    String               line        = null;

                    // Redraw is held off while many lines are appended and styled, then turned
                    // back on after the loop.
                    textPanel.setRedraw(false);
                    textPanel.setWordWrap(true);

                    this.black  =   new Color(this.display,   0,    0,    0);
                    this.white  =   new Color(this.display, 255,  255,  255);
                    this.light  =   new Color(this.display, 200,  200,  200);
                    this.grey   =   new Color(this.display,  50,   50,  50);

                    // medium shades..
                    this.green  =   new Color(this.display, 	30,  80, 30);
                    this.blue   =   new Color(this.display, 	20,  20, 80);

                    textPanel.setForeground(this.grey); // default text colour, styled lines override it

                    // Each pass appends one source line and, for styled lines, styles the text
                    // just appended, so styles rely on appends happening strictly in file order.
                    while((line = in.readLine()) != null) {
                        boolean setStyle = false;
                        // Colours and style are reset for every line so one line's styling never
                        // carries into the next.
                        this.fg = this.grey;
                        this.bg = this.white;
                        int style = 0;

                        // the first character of a line selects its style
                        char  styleChar;
                        String text;
                        // Empty and one-character lines are both shown as a blank line, so a lone
                        // marker such as "$" gets no style.
                        if (line.length() < 2) {
                            styleChar = ' ';
                            text = " " + lineSeparator;
                        } else {
                            styleChar = line.charAt(0);
                            // The first character is always removed, so an unknown marker
                            // disappears and the rest shows in the default grey.
                            text = line.substring(1) + lineSeparator;
                        }

                        switch (styleChar) {
                            case ' ':
                                // For a line starting with a space, that space is removed and two
                                // are added, giving one extra space: "  foo" becomes "   foo".
                                text = "  " + text;
                                break;

                            case '$': // bold white on dark blue
                                this.bg       = this.blue;
                                this.fg       = this.white;
                                style    = SWT.BOLD;
                                setStyle = true;
                                break;

                            case '@': // dark blue text
                                this.fg = this.blue;
                                setStyle = true;
                                break;

                            case '!': // bold text
                                style    = SWT.BOLD;
                                setStyle = true;
                                break;

                            case '*': // green bullet item
                                text = "  * " + text;
                                this.fg = this.green;
                                setStyle = true;
                                break;

                            case '+': // indented bold black on light grey
                                text = "     " + text;
                                this.fg = this.black;
                                this.bg = this.light;
                                style    = SWT.BOLD;
                                setStyle = true;
                                break;

                            default:
                                break;
                        }

                        textPanel.append(text);

                        if (setStyle) {
                            final int lineCount = textPanel.getLineCount() - 1;
                            final int charCount = textPanel.getCharCount();
                            final int lineOfs   = textPanel.getOffsetAtLine(lineCount - 1);
                            final int lineLen   = charCount - lineOfs;
                            textPanel.setStyleRange(
                                new StyleRange(
                                    lineOfs, lineLen,
                                    this.fg, this.bg,
                                    style));

                            // A StyleRange background colours only the characters, so the line
                            // background is set too, letting the colour fill the panel's full
                            // width.
                            textPanel.setLineBackground(lineCount - 1, 1, this.bg);
                        }

                    }
                    // The stream is closed only after every line has been read.
                    stream.close();
                }

                textPanel.setRedraw(true);

            } catch (final Exception e) {
                System.out.println("Unable to load help contents because:" + e);
            }

            final Button bClose = new Button(this, SWT.PUSH);
            bClose.setText(this.getString("BUTTON_CLOSE"));

            data                    = new GridData();
            data.widthHint          = 70;
            data.horizontalAlignment = SWT.END;
            bClose.setLayoutData(data);

            final Listener closeListener = new Listener() {
                public void handleEvent(final Event event) {
                    // The listener is also registered for SWT.Close, but only a Selection event
                    // from the button calls close.
                    if (event.type == SWT.Selection) {
                        Console.this.close();
                    }
                }
            };
            bClose.addListener   (SWT.Selection, closeListener);
            this.addListener        (SWT.Close, closeListener);
            // Being the default button, the close button is triggered by Enter.
            this.setDefaultButton(bClose);
            WidgetShop.addCloseKeyListener(this);

            // The initial size is fixed at 500 by 400 pixels before layout and opening.
            this.setSize  (500, 400);

            Util.centerWindow(this);

            this.layout();

            this.open();

        }

        @Override
        public void close() {
            // The colours are disposed only after the shell has closed, and the null checks cover
            // the case where no text was read and no colour was created.
            super.close();
            if (this.black != null && !this.black.isDisposed()) {
                this.black.dispose();
            }
            if (this.white != null && !this.white.isDisposed()) {
                this.white.dispose();
            }
            if (this.light != null && !this.light.isDisposed()) {
                this.light.dispose();
            }
            if (this.grey  != null && !this.grey .isDisposed()) {
                this.grey.dispose();
            }
            if (this.green != null && !this.green.isDisposed()) {
                this.green.dispose();
            }
            if (this.blue  != null && !this.blue.isDisposed()) {
                this.blue.dispose();
            }
        }
    }
