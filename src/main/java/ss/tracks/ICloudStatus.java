/*
 * Lists the iCloud states with display names, which are used both for showing and for parsing back
 * through fromString. availableOnCloud tells which states mean the item is held in the cloud.
 */
package ss.tracks;

import java.util.HashMap;

public enum ICloudStatus {
    Matched,
    Purchased,
    Uploaded,
    Ineligible,
    LocalOnly,
    Error,
    Duplicate
    ;


    public String getName() { 
        return getName(this); 
    }
    /**
     * Returns an empty string for null; LocalOnly is the only constant whose display name ("Local
     * Only") differs from its identifier.
     */
    public static String getName(ICloudStatus e) {
        String n = "";
        if (e != null) {
        switch (e) {
        case Matched:
             n = "Matched"; break;
        case Purchased:
             n = "Purchased"; break;
        case Uploaded:
             n = "Uploaded"; break;
        case Ineligible:
             n = "Ineligible"; break;
        case LocalOnly:
             n = "Local Only"; break;
        case Error:
             n = "Error"; break;
        case Duplicate:
             n = "Duplicate"; break;
        default:
             assert false;
        }
        }
        return n;
    }
    public boolean availableOnCloud() {
        if (this.equals(Matched) || 
            this.equals(Purchased) ||
            this.equals(Uploaded) ) { 
            return true;
        }
        return false;
    }
    static HashMap<String,ICloudStatus> nameMap = new HashMap<String,ICloudStatus>();
    static {
        for (ICloudStatus status : values()) {
            nameMap.put(status.getName(), status);
        }
    }
    /**
     * A constant is returned as is; any other object is matched by its toString against exact
     * display names, so "LocalOnly" or lowercase text gives null.
     */
    public static ICloudStatus fromString(Object s) {
        if (s == null) { return null; }
        if (s instanceof ICloudStatus) {
            return (ICloudStatus) s;
        }
        return nameMap.get(s.toString());
    }
}
