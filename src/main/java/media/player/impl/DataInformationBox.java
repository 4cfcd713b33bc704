/*
 * Holds its container's one data reference child. register keeps the first DataReferenceBox,
 * throws BoxException on a second and ignores other box types.
 */
package media.player.impl;

public class DataInformationBox extends Container {
	private DataReferenceBox dataReference = null;

	public DataInformationBox() throws BoxException {
		super.init(null, "dinf", null);
	}

	public DataReferenceBox getDataReference() throws BoxException {
		if (dataReference == null) {
			throw new BoxException();
		}
		return dataReference;
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		if (box instanceof DataReferenceBox) {
			if (dataReference != null)
				throw new BoxException();
			dataReference = ((DataReferenceBox) box);
		}
	}
}
