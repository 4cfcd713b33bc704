/*
 * Fixed set of preference tabs, each paired with the label shown for it.
 */
package ss.playlists;

public enum PreferenceTabs {
    kGeneralID("General"),
    kLibraryID("Library"),
    kDownloadID("Download"),
    kColorsID("Color"),
    kDebugID("Debug"),
    /**
     * This tab's label is an empty string.
     */
    kFileLayoutID(""),
    kProxyID("Proxy"),
    kBrowserID("Browser"),
    kTableID("Tables"),
    kFontsID("Fonts"),
    kNetworkID("Network"),
    kUploadID("Upload"),
    kTivoID("Tivo"),
    kScheduleID("Schedule"),
    kMetaID("Meta Update"),
    kFiltersID("Filter")
    ;
    String displayName = null;
    PreferenceTabs(String name) {
        displayName = name;
    }
    public String getDisplayName() {
        return displayName;
    }
};
