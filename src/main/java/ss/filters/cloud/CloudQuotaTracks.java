/*
 * Hidden cloud filter selecting tracks whose cloud status is Matched or Uploaded; Purchased, a
 * missing status and all other statuses do not match.
 */
package ss.filters.cloud;

import ss.tracks.ICloudStatus;
import ss.tracks.Track;

public class CloudQuotaTracks extends CloudFilter
{

	public CloudQuotaTracks() {
		super("Cloud Quota Tracks", "flags10/cloud.png", null);
	}
	
	@Override
	public String getFilterImage() {
		return "flags10/cloud.png";
	}
	
	@Override
	public boolean trackMatches(Track t) {
		final ICloudStatus status = t.getCloudStatus();
		if (status == null) {
			return false;
		}
		// Unlike CloudTotalFilter, Purchased is excluded here, so the set is Matched plus
		// Uploaded.
		switch (status){
		case Ineligible:
		case LocalOnly:
		case Error:
		case Duplicate:
			return false;
		case Matched:		// fall thru
		case Uploaded:
			return true;
		case Purchased:
			return false;
		}
		assert false;
		return false;
	}

	@Override
	public boolean shouldBeVisible() {
		return false;
	}
}
