/*
 * Collects the children of a "minf" container. A SampleTableBox and a DataInformationBox may each
 * appear once. The four media header box types share one rule: registering any of them after
 * another of the four has been stored throws BoxException. Other child types are ignored, and
 * getters return null for anything never registered.
 */
package media.player.impl;

public class MediaInformationBox extends Container {
	public MediaInformationBox() throws BoxException {
		videoHeader = null;
		soundHeader = null;
		hintHeader = null;
		nullHeader = null;
		dataInformation = null;
		sampleTable = null;
		super.init(null, "minf", null);
	}

	public DataInformationBox getDataInformation() {
		return dataInformation;
	}

	public SampleTableBox getSampleTable() {
		return sampleTable;
	}

	@Override
	public void register(IsoBox box) throws BoxException {
		if (box instanceof SampleTableBox) {
			if (sampleTable != null)
				throw new BoxException();
			sampleTable = (SampleTableBox) box;
		} else if (box instanceof DataInformationBox) {
			if (dataInformation != null)
				throw new BoxException();
			dataInformation = (DataInformationBox) box;
		} else if (box instanceof NullMediaHeaderBox) {
			// Each header type is kept in its own field as declared below; for example, a
			// NullMediaHeaderBox goes to videoHeader. Checking all four fields is what makes the
			// header slot exclusive.
			if (videoHeader != null || hintHeader != null
					|| soundHeader != null || nullHeader != null)
				throw new BoxException();
			videoHeader = (NullMediaHeaderBox) box;
		} else if (box instanceof VideoMediaHeaderBox) {
			if (videoHeader != null || hintHeader != null
					|| soundHeader != null || nullHeader != null)
				throw new BoxException();
			soundHeader = (VideoMediaHeaderBox) box;
		} else if (box instanceof SoundMediaHeaderBox) {
			if (videoHeader != null || hintHeader != null
					|| soundHeader != null || nullHeader != null)
				throw new BoxException();
			hintHeader = (SoundMediaHeaderBox) box;
		} else if (box instanceof HintMediaHeaderBox) {
			if (videoHeader != null || hintHeader != null
					|| soundHeader != null || nullHeader != null)
				throw new BoxException();
			nullHeader = (HintMediaHeaderBox) box;
		}
	}

	private NullMediaHeaderBox videoHeader;
	private VideoMediaHeaderBox soundHeader;
	private SoundMediaHeaderBox hintHeader;
	private HintMediaHeaderBox nullHeader;
	private DataInformationBox dataInformation;
	private SampleTableBox sampleTable;
}
