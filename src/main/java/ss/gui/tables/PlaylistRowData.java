package ss.gui.tables;

/**
 * A row of the playlist table: the position of a track in the playlist.
 */
public class PlaylistRowData extends SingleColumnData {

	public final int row;

	public PlaylistRowData(int row) {
		super(Integer.valueOf(row));
		this.row = row;
	}
}
