/*
 * Filter in the cloud group that selects tracks whose own cloudDownloadable check is true, with a
 * fixed info text and cloud icon; having no flag, its visibility comes from CloudFilter's flagless
 * path.
 */
package ss.filters.cloud;

import ss.tracks.Track;

public class CloudDownloadable extends CloudFilter {

	public CloudDownloadable() {
		super("Cloud Downloadble", "flags10/cloud_download.png", null);
	}

	@Override
	public String getFilterImage() {
		return "flags10/cloud.png";
	}

	@Override
	public boolean trackMatches(Track t) {
		// Debug tracks only log here; the match result is unaffected.
		if (t.debugTrack()) {
			System.err.println("DebugTrack in trackMatches downloadable ");
		}
		final boolean b = t.cloudDownloadable();
		return b;
	}

	@Override
	public String getInfo() {
		return "Cloud Downloadable tracks are on the cloud but not currently on your computer. These tracks must be downloaded from iTunes before they can be used by SuperSync.";
	}

	@Override
	public boolean shouldBeVisible() {
		return super.shouldBeVisible();
	}
}
