package ss.gui.canvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import ss.gui.controls.GUI;
import ss.util.shop.BrowserShop;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;

/**
 * A composite laid out by a grid layout, with helpers that add labelled widgets to grids.
 */
public class GridComposite extends Composite {

	protected Color bgColor = null;

	private SelectionListener selectionListener;

	private GridLayout layout;
	private GridData gridData;

	public GridComposite(Composite parent, int style) {
		this(parent, style, GridData.FILL_HORIZONTAL);
	}

	public GridComposite(Composite parent, int style, int gridDataStyle) {
		super(parent, style);
		layout = new GridLayout(1, false);
		setLayout(layout);
		gridData = new GridData(gridDataStyle);
		setLayoutData(gridData);
	}

	public GridData getGridData() {
		return gridData;
	}

	public GridData initLayout() {
		return initLayout(1, false, GridData.FILL_BOTH);
	}

	/**
	 * Sets the number of columns and the grid data style of this composite.
	 * @return the new grid data, keeping the indents and span set before
	 */
	public GridData initLayout(int cols, boolean equalWidth, int gridDataStyle) {
		layout.numColumns = cols;
		layout.makeColumnsEqualWidth = equalWidth;
		GridData gd = new GridData(gridDataStyle);
		gd.horizontalIndent = gridData.horizontalIndent;
		gd.verticalIndent = gridData.verticalIndent;
		gd.horizontalSpan = gridData.horizontalSpan;
		gd.widthHint = gridData.widthHint;
		gd.heightHint = gridData.heightHint;
		gridData = gd;
		setLayoutData(gridData);
		return gridData;
	}

	/** the listener the checks, radios and buttons made here report to */
	public void setSelectionListener(SelectionListener l) {
		selectionListener = l;
	}

	/** this composite's selection listener, or the nearest enclosing one's */
	public SelectionListener getSelectionListener() {
		for (Composite c = this; c != null; c = c.getParent())
			if (c instanceof GridComposite && ((GridComposite) c).selectionListener != null)
				return ((GridComposite) c).selectionListener;
		return null;
	}

	private <T extends Button> T listen(T b) {
		SelectionListener l = getSelectionListener();
		if (l != null)
			b.addSelectionListener(l);
		return b;
	}

	public void horizontalIndent(int indent) {
		gridData.horizontalIndent = indent;
	}

	public void verticalIndent(int indent) {
		gridData.verticalIndent = indent;
	}

	public Button newCheck(String text) {
		Button b = new Button(this, SWT.CHECK);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(FontShop.dialogFont());
		return listen(b);
	}

	/**
	 * A group of radio buttons, the first one selected.
	 * @param vertical one button under the other, else side by side
	 */
	public Button[] newRadioGroup(String title, String[] names, boolean vertical) {
		Group g = newGroup(this, title, vertical ? 1 : names.length);
		g.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		Button[] radios = new Button[names.length];
		for (int x = 0; x < names.length; x++) {
			radios[x] = new Button(g, SWT.RADIO);
			radios[x].setText(GUI.i18n.getTranslation(names[x]));
			radios[x].setFont(FontShop.dialogFont());
			radios[x].setSelection(x == 0);
			listen(radios[x]);
		}
		return radios;
	}

	/** a button in parent that reports to the selection listener */
	public Button newButton(Composite parent, String text, int style) {
		Button b = new Button(parent, style);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(FontShop.dialogFont());
		return listen(b);
	}

	public Label newLabel(String text) {
		return newLabel(this, SWT.NONE, text);
	}

	public Label newLabel(int style, String text) {
		return newLabel(this, style, text);
	}

	public Link newURL(int style, String url) {
		return newURL(style, url, url);
	}

	/** a link showing text that opens url in the browser */
	public Link newURL(int style, String text, String url) {
		Link l = new Link(this, style);
		l.setText("<a href=\"" + url + "\">" + text + "</a>");
		l.setFont(FontShop.dialogFont());
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				BrowserShop.openLink(e.text);
			}
		});
		return l;
	}

	public Button newButton(String text) {
		Button b = new Button(this, SWT.PUSH);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(FontShop.dialogFont());
		return b;
	}

	public Group newGroup(String title) {
		return newGroup(this, title, 2);
	}

	public Group newGroup(String title, int cols) {
		return newGroup(this, title, cols);
	}

	public static Label newLabel(Composite parent, String text) {
		return newLabel(parent, SWT.NONE, text);
	}

	public static Label newLabel(Composite parent, int style, String text) {
		Label l = new Label(parent, style);
		l.setText(GUI.i18n.getTranslation(text));
		l.setFont(FontShop.dialogFont());
		GridData gd = new GridData((style & SWT.WRAP) != 0 ? GridData.FILL_HORIZONTAL : GridData.HORIZONTAL_ALIGN_BEGINNING);
		if ((style & SWT.RIGHT) != 0)
			gd.horizontalAlignment = GridData.END;
		l.setLayoutData(gd);
		return l;
	}

	/**
	 * A bold name label followed by an empty value label.
	 * @return the value label
	 */
	public static Label newLabelPair(Composite parent, String name) {
		Label nameLabel = new Label(parent, SWT.NONE);
		nameLabel.setText(GUI.i18n.getTranslation(name) + ": ");
		nameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		nameLabel.setFont(FontShop.dialogFontBold());

		Label valueLabel = new Label(parent, SWT.NONE);
		valueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		valueLabel.setFont(FontShop.dialogFont());
		return valueLabel;
	}

	public static Group newGroup(Composite parent, String title) {
		return newGroup(parent, title, 2);
	}

	public static Group newGroup(Composite parent, String title, int cols) {
		Group g = new Group(parent, SWT.NONE);
		g.setText(GUI.i18n.getTranslation(title));
		g.setFont(FontShop.dialogFont());
		g.setLayout(new GridLayout(cols, false));
		g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return g;
	}

	public static Button newButton(Composite parent, String text, SelectionListener listener) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(GUI.i18n.getTranslation(text));
		b.setFont(FontShop.dialogFont());
		if (listener != null)
			b.addSelectionListener(listener);
		return b;
	}

	/** a text area, with a vertical scroll bar */
	public static StyledText newTextArea(Composite parent, boolean border, int style) {
		StyledText t = new StyledText(parent, style | SWT.V_SCROLL | (border ? SWT.BORDER : SWT.NONE));
		t.setFont(FontShop.textFont());
		t.setLayoutData(new GridData(GridData.FILL_BOTH));
		return t;
	}

	/** the control spans this many columns of its grid */
	public static void hspan(Control c, int span) {
		Object o = c.getLayoutData();
		GridData gd = o instanceof GridData ? (GridData) o : new GridData();
		gd.horizontalSpan = span;
		c.setLayoutData(gd);
	}

	/** the control takes the background of its parent */
	public static void setBG(Control c) {
		c.setBackground(c.getParent().getBackground());
	}

	private static boolean keepsOwnBackground(Control c) {
		return c instanceof Text || c instanceof StyledText || c instanceof Combo || c instanceof List
				|| c instanceof Table || c instanceof Tree;
	}

	public static void setBackgroundRecursive(Control c, Color color) {
		if (keepsOwnBackground(c))
			return;
		c.setBackground(color);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				setBackgroundRecursive(child, color);
	}

	/** tiles the image over the control and every composite inside it */
	public static void setBackgroundImageRecursive(Control c, String imageName) {
		setBackgroundImageRecursive(c, PaintShop.getImage(imageName));
	}

	private static void setBackgroundImageRecursive(Control c, Image image) {
		if (keepsOwnBackground(c))
			return;
		if (c instanceof Composite) {
			Composite comp = (Composite) c;
			comp.setBackgroundImage(image);
			comp.setBackgroundMode(SWT.INHERIT_DEFAULT);
			for (Control child : comp.getChildren())
				setBackgroundImageRecursive(child, image);
		}
	}

	/** enables or disables every control inside c except the one given */
	public static void setEnabledRecursive(Control c, boolean enabled, Control except) {
		if (c == except)
			return;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				setEnabledRecursive(child, enabled, except);
		else
			c.setEnabled(enabled);
	}
}
