package ss.filters.cloud;

import ss.tracks.ICloudStatus;
import ss.tracks.Track;

/** Music tracks the cloud refused for their low bitrate; re-encoded higher they may be matched */
public class CloudLowBitrateUpgradable extends CloudFilter {

	public static final int kMinMatchBitRate = 128;

	public CloudLowBitrateUpgradable() {
		super("Cloud Low Bitrate", "flags10/cloud.png");
	}

	@Override
	public boolean trackMatches(Track t) {
		if (!ICloudStatus.Ineligible.equals(t.getCloudStatus()) || !t.isMusic())
			return false;
		int b = t.getBitRate();
		return b > 0 && b < kMinMatchBitRate;
	}

	@Override
	public String getInfo() {
		return "Low Bitrate tracks were not matched because their bitrate is below 128kbps. Re-encoded at a higher bitrate, some may be matched by iTunes.";
	}
}
