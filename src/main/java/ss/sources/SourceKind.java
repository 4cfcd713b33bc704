/*
 * Lists the kinds of media source, each with a display name looked up by ordinal.
 */
package ss.sources;

public enum SourceKind
{
	kKindUnknown,
	kKindIPod,
	kKindDiskLibrary,
	kITunesLibrary,
	kKindNetworkSuperSync,
	kKindNetworkOther,
	kKindIPhone,
	kKindXML,
	kCloud,
	kHeadless;

	/**
	 * Must match the constants in order and count, since displayName indexes it by ordinal.
	 */
	private static final String kSourceKind[] =
	{
			"", "iPod", "Media Folder",
			"iTunes", "Network SuperSync", "Network iTunes", "iPhone", "XML Import", "Cloud", "Headless"
	};

	public String displayName()
	{
		return kSourceKind[ordinal()];
	}

	public static SourceKind fromIndex(int i)
	{
		return SourceKind.values()[i];
	}
};
