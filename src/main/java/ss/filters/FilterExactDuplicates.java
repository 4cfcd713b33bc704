package ss.filters;

import ss.tracks.TrackFlag;

class FilterExactDuplicates extends FlagFilter {
	FilterExactDuplicates() {
		super("File Duplicates", FlagImageConstants.kFileDupIcon, TrackFlag.kFileDuplicate, FilterGroup.rDuplicates);
	}
	@Override
	public String getInfo() {
		return "File Duplicates are tracks whose audio data is the same as another track's in the same library.";
	}
}
