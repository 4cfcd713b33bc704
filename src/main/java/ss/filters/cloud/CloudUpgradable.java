package ss.filters.cloud;

import ss.tracks.ICloudStatus;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

/** Matched or purchased tracks below the 256kbps the cloud can give back */
public class CloudUpgradable extends CloudFilter {

	public static final int kCloudBitRate = 256;

	public CloudUpgradable() {
		super("Cloud Upgradable", "flags10/cloud_download.png");
	}

	@Override
	public boolean trackMatches(Track t) {
		ICloudStatus status = t.getCloudStatus();
		if (!ICloudStatus.Matched.equals(status) && !ICloudStatus.Purchased.equals(status))
			return false;
		int b = t.getBitRate();
		return b > 0 && b < kCloudBitRate && !t.getFlag(TrackFlag.kLossless);
	}

	@Override
	public String getInfo() {
		return "Cloud Upgradable tracks are matched or purchased tracks with a bitrate below 256kbps. iTunes can replace them with 256kbps copies from the cloud.";
	}
}
