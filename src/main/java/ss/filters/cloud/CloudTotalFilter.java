/*
 * Cloud filter matching tracks whose cloud status is Matched, Purchased or Uploaded; a null status
 * or any other status gives no match.
 */
package ss.filters.cloud;

import ss.tracks.ICloudStatus;
import ss.tracks.Track;

public class CloudTotalFilter extends CloudFilter
{

	public CloudTotalFilter() {
		super("Cloud Total Tracks", "flags10/cloud.png", null);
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
		switch (status){
		case Ineligible:
		case LocalOnly:
		case Error:
		case Duplicate:
			return false;
		case Matched:		// fall thru
		case Purchased:
		case Uploaded:
			return true;
		}
		// Falls back to no match if the status is not one of the listed cases.
		assert false;
		return false;
	}
}
