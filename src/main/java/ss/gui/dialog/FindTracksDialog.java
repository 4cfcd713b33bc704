package ss.gui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ss.filters.SearchFilter;
import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;
import ss.util.shop.WidgetShop;

/**
 * Search Tracks: the user enters parts of the title, artist, album, genre or file name;
 * on OK the search filter looks for tracks that contain them.
 */
public class FindTracksDialog extends TitleAreaDialog {

	static final String[] kFields = { "Title", "Artist", "Album", "Genre", "File Name" };

	/** the texts of the last search, shown again */
	static String[] lastSearch = { "", "", "", "", "" };

	private final String title;
	private final String message;
	private final SearchFilter filter;
	private final Text[] texts = new Text[kFields.length];

	public FindTracksDialog(Shell parentShell, String title, String message, SearchFilter filter) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.filter = filter;
	}

	public SearchFilter getFilter() {
		return filter;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (!Platform.isMac())
			shell.setImages(PaintShop.appIcon);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dlgArea = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(message, IMessageProvider.INFORMATION);

		Composite composite = new Composite(dlgArea, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		for (int x = 0; x < kFields.length; x++) {
			Label l = new Label(composite, SWT.NONE);
			l.setText(GUI.i18n.getTranslation(kFields[x]) + ": ");
			l.setFont(FontShop.dialogFont());
			texts[x] = new Text(composite, SWT.BORDER | SWT.SINGLE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			texts[x].setLayoutData(gd);
			texts[x].setFont(FontShop.dialogFont());
			texts[x].setText(lastSearch[x]);
			WidgetShop.tweakTextWidget(texts[x]);
		}
		texts[0].selectAll();
		return composite;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			for (int x = 0; x < kFields.length; x++)
				lastSearch[x] = texts[x].getText().trim();
			filter.setTitle(lastSearch[0]);
			filter.setArtist(lastSearch[1]);
			filter.setAlbum(lastSearch[2]);
			filter.setGenre(lastSearch[3]);
			filter.setFileName(lastSearch[4]);
			filter.prepare();
		}
		super.buttonPressed(buttonId);
	}
}
