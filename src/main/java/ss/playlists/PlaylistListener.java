package ss.playlists;

import java.util.List;

public interface PlaylistListener {

	// flags of a PlaylistEvent
	public static final int kParentChanged = 1;
	public static final int kSyncStateChanged = 2;
	public static final int kContentChanged = 4;
	public static final int kNameChanged = 8;
	public static final int kFullySyncedChanged = 16;
	public static final int kAttributesChanged = 0x20;
	public static final int kAdded = 256;
	public static final int kRemoved = 4096;

	public static final int[] eventFlags = { kParentChanged, kSyncStateChanged, kContentChanged, kNameChanged,
			kFullySyncedChanged, kAttributesChanged, kAdded, kRemoved };

	public static final String[] eventFlagNames = { "parent", "sync state", "content", "name", "fully synced",
			"attributes", "added", "removed" };

	public void playlistsChanged(List<PlaylistEvent> events);

	public void syncUpdate(PlaylistSimilarity sim);
}
