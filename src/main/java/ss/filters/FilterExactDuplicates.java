package ss.filters;

import ss.tracks.TrackFlag;

class FilterExactDuplicates extends FlagFilter {
	FilterExactDuplicates() {
		super("File Duplicates", FlagImageConstants.kFileDupIcon, TrackFlag.kFileDuplicate, FilterGroup.rDuplicates);
	}
}
