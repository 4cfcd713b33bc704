package ss.tracks;

public interface SelectedTracksListener {

	public void selectionChanged(SelectedTracks selectedTracks);
}
