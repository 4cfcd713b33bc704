/*
 * Shows the current track as a bordered panel with a fit-to-size ImageCanvas for artwork above a
 * read-only styled text. The text has the title in bold, followed by artist, album and media info
 * in regular weight. It is refreshed with the first selected track, or with nothing when all
 * tracks are selected, and with each track reported as now playing. update() skips any call whose
 * track is the same object as the last one. Otherwise it rebuilds the text on the UI thread
 * through SWTAsync.run.
 */
package ss.gui.canvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import ss.gui.SWTAsync;
import ss.queues.PlayerListener;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;

public class TrackInfoCanvas extends GridComposite implements SelectedTracksListener, PlayerListener  {

	private ImageCanvas artworkPanel;
	
	Track curTrack;

	StyledText text;
	
	public TrackInfoCanvas(Composite parent) {
		super(parent, SWT.BORDER);
		GridData hGridData;

		curTrack = null;
		
		hGridData = initLayout();
		hGridData.horizontalAlignment = GridData.FILL;
		hGridData.verticalAlignment = GridData.FILL;
		hGridData.grabExcessHorizontalSpace = true;
		hGridData.grabExcessVerticalSpace = true;
		
		// The artwork canvas registers its own SelectedTracks listener, so it loads artwork
		// independently of this panel's text.
		artworkPanel = new ImageCanvas(this, SWT.NONE);
		artworkPanel.setFitToSize(true);
		hGridData = new GridData();
		hGridData.horizontalAlignment = GridData.FILL;
		hGridData.verticalAlignment = GridData.FILL;

		hGridData.grabExcessHorizontalSpace = true;
		hGridData.grabExcessVerticalSpace = true;
		artworkPanel.setLayoutData(hGridData);		
		
		hGridData.verticalIndent = 0;
		hGridData.horizontalIndent = 0;
		
		bgColor = PaintShop.newColor(240, 240 , 240);
		
		int style = SWT.MULTI | SWT.WRAP | SWT.READ_ONLY;
		text = newTextArea(this, false, style);
		text.setFont(FontShop.tableFont());
		text.setAlignment(SWT.CENTER);
		
		text.setText("");
		text.setBackground(bgColor);
		hGridData = new GridData();
		hGridData.horizontalAlignment = GridData.FILL;
		hGridData.grabExcessHorizontalSpace = true;
		// Fixed 60-pixel text height; the vertical bar is hidden, so longer text is cut off rather
		// than scrolled.
		hGridData.heightHint = 60;
		text.setLayoutData(hGridData);
		text.getVerticalBar().setVisible(false);
		
		SelectedTracks.addListener(this);

		// curTrack is already null here, so this call returns at once; the empty text comes from
		// setText above.
		update(null);

	}
	
	Label[] line = new Label[4];
	
	/**
	 * These two ranges are reused and mutated on every update rather than created anew.
	 */
	StyleRange bold = new StyleRange(0, 0, null, null, SWT.BOLD);
	StyleRange reg = new StyleRange(0, 0, null, null, SWT.NORMAL);
	
	public void update(final Track t) {
		
		// Identity comparison, so only the very same Track object is skipped.
		if (curTrack == t)
			return;
		
		curTrack = t;
		
		SWTAsync.run(new SWTAsync("updateText") {
			
			@Override
			public void task() {
				String title = "";
				String artist = "";
				String album = "";
				String info = "";
				
				if (t != null) {
					title = t.getTitle();
					artist = t.getArtist();
					album = t.getAlbum();
					info = t.getTrackMediaInfo();
				}
				
				String theText = title;
				
				// title is bold, the remaining lines regular
				bold.start = 0;
				bold.length = title.length();			
				
				if (title.length() > 0)
					theText += "\n";
				
				// Example: title "Song", artist "A", no album, info "mp3" give "Song\nA\nmp3".
				// Bold covers 0–4 and regular covers 5–9 (start 5, length 5).
				int regStart = theText.length();
				reg.start = regStart;
				
				theText += artist;
				
				if (artist.length() > 0)
					theText += "\n";
					
				theText += album;
				
				if (album.length() > 0)
					theText += "\n";
				
				theText += info;
				
				reg.length = theText.length() - reg.start;

				// This branch writes to the line labels instead of the styled text.
				if (text == null) {
					int i = 0;
					line[i++].setText(title);
						
					if (artist.length() > 0) line[i++].setText(artist);
					if (album.length() > 0) line[i++].setText(album);;
					if (info.length() > 0) line[i++].setText(info);
					
					while (i < 4) {
						line[i++].setText("");
					}
					
					return;
				}
								
				text.setText(theText);
				text.setAlignment(SWT.RIGHT);
				text.setJustify(false);
								
				StyleRange[] ranges = { bold, reg };
				// Replacing styles over the whole text means the ranges from the previous track
				// are dropped.
				text.replaceStyleRanges(0, theText.length(), ranges);
			}
		});
	}
	
	@Override
	public void selectionChanged(SelectedTracks selectedTracks) {
		
		// When every track is selected, the panel shows nothing instead of the first track.
		Track t = selectedTracks.firstTrack();
		if (selectedTracks.allSelected)
			t = null;
		
		update(t);
	}

	@Override
	public void nowPlaying(Track t) {
		update(t);
	}

	@Override
	public void stopPlaying(Track t) {}

	public void playerVolumeChange(int volume) {}
}
