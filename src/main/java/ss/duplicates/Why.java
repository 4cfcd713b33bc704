/*
 * Lists the reasons a track can be picked for removal and maps each reason to a readable label,
 * which toString also returns.
 */
package ss.duplicates;

public enum Why {
	kFileMissing, kLowerBitrate, kFileNameIndexed, kMissingArt, kOutsideLibrary, kIncompleteAlbum, kSecondFile, kAlreadyInTrash, kProtected, kMP3, kPurchased, kSmaller;

	public static String getName(Why w) {
		// A null argument makes the switch throw NullPointerException before any case is tried.
		switch (w) {
		case kFileMissing:
			return "Track file is missing";
		case kLowerBitrate:
			return "Track has lower bitrate";
		case kFileNameIndexed:
			return "File name has numbered index";
		case kMissingArt:
			return "Track has missing artwork";
		case kOutsideLibrary:
			return "Track is outside of library";
		case kIncompleteAlbum:
			return "Track part of incomplete album";
		case kSecondFile:
			return "Track is a duplicate";
		case kAlreadyInTrash:
			return "Track already in trash";
		case kProtected:
			return "Track is protected";
		case kMP3:
			return "Track is not MP3";
		case kPurchased:
			return "Purchased track available";
		case kSmaller:
			return "Track file size is smaller";
		}
		// Each constant has a case above, so this fallback is reached only if a constant is added
		// without a label; the return is still needed to compile.
		assert (false);
		return "Track is a duplicate";
	}

	@Override
	public String toString() {
		return getName(this);
	}

}
