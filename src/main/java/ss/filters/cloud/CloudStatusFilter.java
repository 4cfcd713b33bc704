/*
 * Builds one cloud filter per ICloudStatus value: the name comes from the status, the match test
 * compares each track's status with it, and getInfo picks a description by that status. The icon
 * path given to the constructor goes to the superclass, while getFilterImage always reports the
 * generic cloud image.
 */
package ss.filters.cloud;

import ss.tracks.ICloudStatus;
import ss.tracks.Track;

public class CloudStatusFilter extends CloudFilter
{
	/**
	 * Fixed at construction; must be non-null, since its getName is called in the constructor.
	 */
	final ICloudStatus status;

	public CloudStatusFilter(ICloudStatus status, String iconPath) {
		super(status.getName(), iconPath, null);
		this.status = status;
	}

	@Override
	public String getFilterImage() {
		return "flags10/cloud.png";
	}

	@Override
	public boolean trackMatches(Track t) {
		// A track with no cloud status never matches, and non-music tracks are excluded even when
		// their status agrees.
		if (status.equals(t.getCloudStatus()) && t.isMusic()) {
			return true;
		}
		return false;
	}

	@Override
	public String getInfo() {
		switch (status){
		case Ineligible:
			return "Cloud Ineligible Tracks are not matchable. These Music tracks may be too short, too big (over 200MB), have too low a bitrate (less than 128kbps), or belong to another user's iTunes account.";
		case LocalOnly:
			return "Cloud Only tracks are available on the cloud, but "+	"are not currently on your computer. These tracks may be downloaded "+	"using iTunes if you need to access them with SuperSync.";
		case Matched:
			return "Cloud Matched Tracks are songs that iTunes Match recognizes and has available for you to download at 256kbs non-DRM AAC.";
		case Uploaded:
			return "Cloud Uploaded Tracks are your tracks that iTunes was not able to identify, but has uploaded to the cloud for your retrieval.";
		case Error:
			return "Cloud Error Tracks have had an unspecified error matching or uploading them to the cloud. These tracks can be ignored or examined further.";
		case Duplicate:
			return "Cloud Duplicate Tracks are tracks in your library that have already been identified as Matchable and in your library. These tracks can usually be safely deleted.";
		case Purchased:
			return "Cloud Purchased Tracks are tracks that you have purchased. They may be upgradable to the " +
					"maximum bitrate of 256kbps.";
		}
		assert false;
		return "";
	}
}
