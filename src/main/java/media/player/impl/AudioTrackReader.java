/*
 * Opens a track through the TrackReader base and rejects it unless the file reports one fixed type
 * code for that track index. A private helper walks descriptor lists in either an ArrayBox or an
 * EntryTable, maps each stored reference to a track index through the shared FileSource, and
 * replaces the entry with that track's EsDescriptor.
 */
package media.player.impl;

import java.io.IOException;

public class AudioTrackReader extends TrackReader {

	public AudioTrackReader(FileSource file, int i) throws IOException {
		super(file, i);
		// Any other type code throws BoxException, but only after the base constructor has already
		// attached this reader to the file.
		if (file.getTypeCode(i) != 1868854125)
			throw new BoxException();
		else
			return;
	}

	@Override
	public AvcSample readSample() throws IOException, BoxException {
		System.out.println("g4");
		return null;
	}

	private void resolveDescriptors(BoxReader box) throws IOException,
			DescriptorParseException {
		if (box instanceof ArrayBox) {
			ArrayBox arraybox = (ArrayBox) box;
			int i = arraybox.writeSize();
			for (int j = 0; j < i; j++) {
				ObjectDescriptor objectdescriptor = arraybox.createBox(j);
				int k = objectdescriptor.getEsDescriptorCount();
				for (int l = 0; l < k; l++) {
					int i1 = ((SampleRef) objectdescriptor.getEsDescriptor(l))
							.getReference();
					int j1 = super.getIsoFile().resolveTrackIndex(
							super.getTrackIndex(), i1);
					EsDescriptor esdescriptor = super.getIsoFile()
							.getDescriptor(j1);
					objectdescriptor.setEsDescriptor(l, esdescriptor);
				}

			}

		} else if (box instanceof EntryTable) {
			EntryTable entrytable = (EntryTable) box;
			int k = entrytable.writeSize();
			for (int l = 0; l < k; l++) {
				int i1 = ((SampleRef) entrytable.createBox(l)).getReference();
				int j1 = super.getIsoFile().resolveTrackIndex(
						super.getTrackIndex(), i1);
				EsDescriptor esdescriptor1 = super.getIsoFile().getDescriptor(
						j1);
				entrytable.setEntry(l, esdescriptor1);
			}

		}
	}
}
