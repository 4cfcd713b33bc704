/*
 * Container for an "edts" box that keeps its single EditListBox child, throwing BoxException if a
 * second one is registered and ignoring other child types.
 */
package media.player.impl;

public class EditBox extends Container {
	public EditBox() throws BoxException {
		editList = null;
		super.init(null, "edts", null);
	}

	public EditListBox getEditList() {
		return editList;
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		if (box instanceof EditListBox) {
			if (editList != null)
				throw new BoxException();
			editList = (EditListBox) box;
		}
	}

	private EditListBox editList;
}
