/*
 * Cloud filter for tracks carrying the kOnCloud flag, matched through CloudFilter's flag test,
 * with its own info text.
 */
package ss.filters.cloud;

import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

public class CloudOnlyFilter extends CloudFilter {

	public CloudOnlyFilter() {
		super("Cloud Only", "flags10/cloud.png", TrackFlag.kOnCloud);		
	}


	@Override
	public String getInfo() {
		return "Cloud Only tracks are available on the cloud, but " +
		"are not currently on your computer. These tracks may be downloaded " +
		"using iTunes if you need to access them with SuperSync.";
	}


	@Override
	public boolean shouldBeVisible() {
		// Shown only while at least one track holds the flag, bypassing the superclass check.
		if (TrackManager.instance.getFlagCount(flag)>0) {
			return true;
		}
		return false;
	}
	
}
