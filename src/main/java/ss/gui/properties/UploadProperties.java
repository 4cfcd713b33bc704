/*
 * Lets the user edit upload settings held in a Globals object. One checkbox per UploadFilter index
 * marks media to refuse, and nine more checkboxes grant remote users rights over playlists,
 * metadata and trash. initComponents builds every widget and must run before applyToDialog or
 * getFromDialog. applyToDialog copies Globals into the checkboxes and getFromDialog copies them
 * back. restoreButtonPressed resets only the widgets, so Globals is unchanged until getFromDialog
 * runs, and canSwitchProperty re-checks one filter in demo mode.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import ss.server.UploadFilter;
import ss.supersync.Globals;
import ss.util.StringUtil;
import ss.util.shop.LayoutDataShop;

public class UploadProperties extends PropertyPage {

    /**
     * Holds one checkbox per filter, in UploadFilter index order; it stays null until
     * initComponents runs.
     */
    private Button[] filters;
    private Label pathLabel;

    Button uploadParentPath;
    Button uploadPlaycount;
    Button uploadRatings;
    Button uploadPlaylists;
    Button modPlaylists;
    Button delPlaylists;
    Button uploadReplace;
    Button uploadTrash;

    Button emptyTrash;

    public UploadProperties(Composite parent, int id) {
        super(parent, id);
    }

    @Override
    public void applyToDialog(Globals g) {
        // Button x shows filter x, so this loop relies on numFilters giving the same count as when
        // the array was built.
        for (int x = 0; x < UploadFilter.numFilters(); x++) {
            filters[x].setSelection(g.uploadFilter.getFilter(x));
        }

        uploadParentPath.setSelection(g.getUploadParentPath());
        uploadPlaycount.setSelection(g.getUploadPlaycount());
        uploadRatings.setSelection(g.getUploadRatings());
        uploadPlaylists.setSelection(g.getUploadPlaylists());
        modPlaylists.setSelection(g.isUploadModifyPlaylists());
        // Some settings go through accessors and others are plain fields; any setting added here
        // needs its matching line in getFromDialog, or it will show but never be saved.
        delPlaylists.setSelection(g.deletePlaylists);
        uploadTrash.setSelection(g.uploadTrash);
        uploadReplace.setSelection(g.uploadReplaceMetaData);

        emptyTrash.setSelection(g.remoteEmptyTrash);
    }

    @Override
    public void getFromDialog(Globals g) {
        for (int x = 0; x < UploadFilter.numFilters(); x++) {
            g.uploadFilter.setFilter(x, filters[x].getSelection());
        }
        g.setUploadParentPath(uploadParentPath.getSelection());
        g.setUploadPlaycount(uploadPlaycount.getSelection());
        g.setUploadRatings(uploadRatings.getSelection());
        g.setUploadPlaylists(uploadPlaylists.getSelection());
        g.setUploadModifyPlaylists(modPlaylists.getSelection());
        g.deletePlaylists = delPlaylists.getSelection();
        g.uploadTrash = uploadTrash.getSelection();
        g.remoteEmptyTrash = emptyTrash.getSelection();
        g.uploadReplaceMetaData = uploadReplace.getSelection();
    }

    @Override
    protected void initComponents() {
        // The column count here is repeated in the help label's layout data below, so change both
        // together.
        Group settingsGroup = newGroup(composite, "Filter tracks to receive", 6);
        Label pathHelp = new Label(settingsGroup, SWT.LEFT);
        pathHelp.setText("Check media files that you do not want uploaded to your music library.");
        pathHelp.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 6));

        int nf = UploadFilter.numFilters();
        filters = new Button[nf];
        for (int x = 0; x < nf; x++) {
            // Appending an empty string turns whatever getName returns into the button text.
            filters[x] = newCheck(settingsGroup, UploadFilter.getName(x) + "");
        }

        Group checkGroup = newGroup(composite, "Receive tracks settings", 4);

        checkGroup
                .setToolTipText(StringUtil
                        .wrapToolTip("These settings allow or deny users from connecting to your SuperSync/iTunes library to make changes. "
                                + "Allowing remote users to upload tracks or change meta data may allow unwanted changes to your library. "
                                + "Always use an upload password and restrict access to qualified users."));
        // The same variable is reused for the second group's help label; the first label already
        // belongs to its group.
        pathHelp = new Label(checkGroup, SWT.LEFT);
        pathHelp.setText("Configure permissions for uploads from users connected to your server.");
        pathHelp.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 4));

        uploadParentPath = (newCheck(checkGroup, "Use uploader's directory path *"));
        uploadPlaycount = (newCheck(checkGroup, "Keep playcounts from uploader"));
        uploadRatings = (newCheck(checkGroup, "Keep ratings from uploader"));
        uploadPlaylists = (newCheck(checkGroup, "Allow playlist uploads"));
        modPlaylists = (newCheck(checkGroup, "Allow playlists to be replaced or modified"));
        delPlaylists = (newCheck(checkGroup, "Allow playlists to be deleted"));
        uploadReplace = (newCheck(checkGroup, "Allow remote meta data updates"));
        uploadTrash = (newCheck(checkGroup, "Allow remote users to put tracks in trash"));
        emptyTrash = (newCheck(checkGroup, "Allow remote users to empty trash"));

        // Footnote for the asterisk on the parent-path checkbox.
        newLabel(checkGroup, "* when file path is inside library directory.");

        finishedComponents();
    }

    @Override
    protected void restoreButtonPressed() {
        // Filters go back to UploadFilter's per-index defaults and the four upload checks are
        // turned back on; the playlist modify and delete checks, the metadata check and both trash
        // checks keep their current state.
        for (int x = 0; x < UploadFilter.numFilters(); x++)
            filters[x].setSelection(UploadFilter.getDefault(x));

        uploadParentPath.setSelection(true);
        uploadPlaycount.setSelection(true);
        uploadRatings.setSelection(true);
        uploadPlaylists.setSelection(true);
    }

    @Override
    public String canSwitchProperty() {
        // the demo forces the 'possible duplicates' filter on
        if (!filters[23].getSelection() && Globals.demo) {
            // In demo mode an unchecked box at index 23 is checked again, and a message is
            // returned instead of the parent's result; outside demo mode, or when the box is
            // already checked, the parent decides.
            filters[23].setSelection(true);
            return "The 'possible duplicates' filter is required in the demo.";
        }

        return super.canSwitchProperty();
    }

}
