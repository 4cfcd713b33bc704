/*
 * A JFace dialog that shows detailed information for one track at a time out of an array, with
 * Previous and Next buttons to step through them. The constructors gather the tracks (from queue
 * entries, an array or a list), check a few of them for modification and recalculate their CRCs.
 * JFace then calls createDialogArea, which builds the grouped caption/value labels, before
 * createButtonsForButtonBar, which adds the buttons and calls refreshInfo to fill every label from
 * the current track. refreshInfo relies on those labels and buttons already existing, and setIndex
 * and buttonPressed call it again after the track or its trash state changes. configureShell
 * creates the gray colors that the layout methods apply, and close disposes them.
 */
package ss.gui.dialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ss.crc.CRCTrackManager;
import ss.gui.SuperSyncApp;
import ss.gui.canvas.GridComposite;
import ss.gui.controls.GUI;
import ss.gui.tables.FlagImageManager;
import ss.gui.tables.TrackTable;
import ss.platform.Platform;
import ss.queues.TrackQueueEntry;
import ss.sources.LocalDirectorySource;
import ss.sources.Source;
import ss.supersync.EventManager;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.tracks.SimilarTrack;
import ss.tracks.Track;
import ss.tracks.TrackCache;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUtil;
import ss.util.PlatformUtils;
import ss.util.StringUtil;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.LayoutShop;
import ss.util.shop.PaintShop;

/**
 * <p>Get Info Dialog displays detailed information for a Track.</p>
 *   <p>Overview of the information in this dialog:</p>
 *   <ul>
 *   <li>General Info group
 *   <ul>
 *   <li>Name
 *   <li>Time
 *   <li>Format
 *   <li>Size
 *   <li>Date Modified
 *   <li>Synch status of a single track
 *   <li>Flags
 *   </ul>
 *   <li>iTunes Info group
 *   <ul>
 *   <li>Cloud Status
 *   <li>Cloud Location
 *   <li>Track Type: tqe.track.meta(ITUNES_MEDIA_KIND)
 *   <li>Date added
 *   <li>Rating, Play Count, PID, EQ, Grouping
 *   </ul>
 *   <li>Transfer info group
 *   <ul>
 *   <li>Status (done/wait/work/error)
 *   <li>path (where it's going)
 *   <li>message
 *   <li>rate
 *   </ul>
 *   <li>Tags info group
 *   <ul>
 *   <li>Title
 *   <li>Artist
 *   <li>Album
 *   <li>Genre
 *   <li>Composer
 *   <li>Year
 *   <li>Track Number
 *   </ul>
 *   <li>File Info group
 *   <ul>
 *   <li>Location
 *   <li>File Copy Info
 *   </ul>
 *   </ul>
 */
public class GetInfoDialog extends Dialog implements SuperSyncConstants {

	/**
	 * Minimum width in dialog units. initializeBounds converts it to pixels and widens the shell
	 * past it only when the contents' natural width is larger.
	 */
	private final static int dialogMinWidth = 320;

	/**
	 * Tracks the dialog steps through, with trackIndex selecting the one held in track. The
	 * constructors read element 0, so an empty array throws.
	 */
	final Track tracks[];
	Track track;
	int trackIndex=0;

	Group tags;

	Label tName, tSize, tTime, tFormat, tDates;
	Label tSynch;
	Label flagImage;
	Label flagText;
	Label playCount, rating, dateAdded;
	Label eq, grouping, id;
	Label cloudStatus;
	Label trackType;
	Label cloudLocation;

	Label title, artist, album, genre, composer, year, trackInfo;
	Label	filePath, message, status, xferInfo;
	Label library;

	int kShortTextLen = 30;
	int kLongTextLen = 200;
	StyledText location;

	Label	syncList;
	Button next, prev, reveal, locateButton, trash, artwork, report;

	/**
	 * Queue entries parallel to tracks by index, or null when the dialog is built from tracks
	 * alone. The transfer group is only created and filled when this is non-null.
	 */
	TrackQueueEntry tqes[] = null;
	
	/**
	 * Shared formatter for both the date-modified and date-added labels.
	 */
	protected static SimpleDateFormat mFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	/**
	 * Built lazily once and shared by all instances; index n holds an image of n+1 stars, so
	 * refreshInfo maps ratings 20..100 to indexes 0..4.
	 */
	static Image[] ratingImages = null;
	final static String ratingImageName = "ratingstar.png";
	final static boolean useBackImage = false;

	/**
	 * Copies each entry's track into a parallel array so tracks[i] and tqes[i] describe the same
	 * item; init runs before the fields are assigned.
	 */
	public GetInfoDialog( Shell parentShell, TrackQueueEntry tqe[] ) {
		super(parentShell);

		Track t[] = new Track[tqe.length];
		for( int x=0;x < tqe.length; x++ ) {
			t[x] = tqe[x].track;
		}

		init( t );
		
		tracks = t;
		track = tracks[trackIndex];

		tqes = tqe;
	}
	
	/**
	 * Builds the star images on first use, asks each track's source to check for modification when
	 * at most two tracks are shown, and recalculates CRCs for all tracks. Any exception is printed
	 * and swallowed so the dialog still opens.
	 */
	private void init( Track t[] ) {
		if( ratingImages == null ) {
			ratingImages = new Image[5];
			for( int x=0;x < ratingImages.length; x++ ) {
				// Holds x+1 copies of the star image name, so for x=2 buildImage receives three
				// names and the result is stored as the three-star image.
				String has_stars[] = new String[x+1];
				for( int i=0; i < has_stars.length; i++ ) {
					has_stars[i] = ratingImageName;
				}
				ratingImages[x] = PaintShop.buildImage( has_stars, 0 );
			}
		}

		//  If we're only getting info on a few tracks, check
		//  them for modifications.  Otherwise skip the check.
		try {
			// Modification checks are limited to one or two tracks, while the CRC recalculation
			// below runs for any count.
			if ( t.length <= 2 ) {        
				for (Track tr : t) {
					Source s = Source.getSource(tr);
					if (s != null) {
						s.checkTrackModified(tr);
					}
				}
			}
			CRCTrackManager.instance.recalcCRCs(t, true);
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		
	}
	
	public GetInfoDialog( Shell parentShell, Track t[] ) {
		super(parentShell);

		init( t );
		
		tracks = t;
		track = tracks[trackIndex];
	}

	/**
	 * toArray with a Track[] argument throws ArrayStoreException if the list holds anything other
	 * than tracks.
	 */
	public GetInfoDialog( Shell parentShell, ArrayList<?> trackList ) {
		this( parentShell, trackList.toArray(new Track[trackList.size()]) );
	}

	/**
	 * SWT colors hold operating-system resources and are not freed with the shell, so both are
	 * disposed here; they stay null on Carbon.
	 */
	@Override
	public boolean close()
	{
		if ( bgColor != null ) {
			bgColor.dispose();
		}
		if ( grColor != null ) {
			grColor.dispose();
		}

		return super.close();
	}

	/**
	 * ta wraps the current track for the un-trash call. Close returns early; every other case
	 * falls through to super.buttonPressed, which in JFace only acts on the OK and Cancel ids.
	 */
	@Override
	protected void buttonPressed( int buttonId ) {
		Track[] ta = new Track[] { this.track };
		switch ( buttonId ) {
			case IDialogConstants.CLOSE_ID:
				close();
				return;
			case IDialogConstants.BACK_ID:
				setIndex( trackIndex - 1 );
				break;
			case IDialogConstants.NEXT_ID:
				setIndex( trackIndex + 1 );
				break;
			// Prefers the track's existing file and falls back to the cached copy; failures are
			// ignored and nothing is shown.
			case kShowInFinder:
				try {
					File f = track.getFileExists();
					if ( f == null ) {
						f = TrackCache.instance.getTrack( track );
					}
					if ( f != null ) {
						String temp = f.getAbsolutePath();
						PlatformUtils.showFile( temp );
					}
				}
				catch ( Exception e ) {
				}
				break;
			// refreshInfo swaps the trash button's data between kPutInTrash and kRemoveFromTrash,
			// and JFace passes that data as the button id, so the same button reaches either case.
			case kPutInTrash:
				TrackManager.instance.putInTrash( track );
				refreshInfo();
				break;
			case kRemoveFromTrash:
				SuperSyncApp.instance.removeFromTrash( ta );
				refreshInfo();
				break;
			case kShowArtwork:
				EventManager.instance.showArtwork(this.getShell(), track);
				break;

			// Id given to the Report button in createButtonsForButtonBar; the report covers every
			// track in the dialog, not only the current one.
			case 777:
				try {
					EventManager.instance.reportTracksToFile(TrackUtil.toCollection(tracks), true);
				}
				catch (Exception e) {
					// Handle it quietly.
				}
				break;
			case 999:
                track.getFlag(TrackFlag.kNotFound);
				break;
			default:
				break;
		}

		super.buttonPressed( buttonId );
	}

	/**
	 * Out-of-range indexes return false and leave the current track unchanged, so Next on the last
	 * track does nothing. In range, the result is refreshInfo's.
	 */
	protected boolean setIndex( int i ) {
		if ( i>=0 && i < tracks.length ) {
			trackIndex = i;
			track = tracks[trackIndex];
			return refreshInfo();
		}
		else {
			return false;
		}
	}

	/**
	 * Created in configureShell and left null on Carbon, in which case the shell, groups and
	 * button bar keep their default backgrounds.
	 */
	Color bgColor=null, grColor=null;

	@Override
	protected void configureShell( Shell shell ) {
		super.configureShell( shell );

		if ( !Platform.isMac() ) {
			shell.setImages(PaintShop.appIcon);
		}

		shell.setText( "Get Info..." );

		// On non-Carbon platforms both colors are built from a gray of 240 for each channel: one
		// for the shell and dialog area, one for the groups.
		if ( !Platform.isCarbon() ) {
			int grayValue = 240;
	      bgColor = new Color( shell.getDisplay(), grayValue, grayValue, grayValue );
	      if( Platform.isCarbon() ) {
	      	grayValue+=8;
	      }
	      
			grColor = new Color( shell.getDisplay(), grayValue, grayValue, grayValue );
		}
		// Override the background color
		if ( bgColor != null ) {
			shell.setBackground( bgColor );
		}
	}

	/**
	 * JFace's createButton adds one column to the bar's grid for each button. The separator is not
	 * a button, so its column is added by hand to keep it on the same row. refreshInfo runs here
	 * because the button bar is built after the dialog area, making this the first point where all
	 * widgets it touches exist.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).marginHeight = 10;
		((GridLayout)parent.getLayout()).marginWidth = 10;
		if ( bgColor != null ) {
			parent.setBackground( bgColor );
		}

		trash = createButton( parent, kPutInTrash, GUI.i18n.getTranslation("Trash"), false );
		((GridLayout)parent.getLayout()).numColumns ++;
		Label separator = new Label(parent,SWT.SEPARATOR | SWT.VERTICAL);
		GridData gd = new GridData();
		gd.heightHint = 20;
		separator.setLayoutData(gd);
		
		artwork = createButton( parent, kShowArtwork, GUI.i18n.getTranslation("Artwork"), false);
		
		prev = createButton( parent, IDialogConstants.BACK_ID, GUI.i18n.getTranslation("Previous"), false );
		prev.setFont(FontShop.dialogFont());
		
		next = createButton( parent, IDialogConstants.NEXT_ID, GUI.i18n.getTranslation("Next"), false );
		next.setFont(FontShop.dialogFont());

		reveal = createButton( parent, kShowInFinder, GUI.i18n.getTranslation("Show File"), false );
		reveal.setFont(FontShop.dialogFont());
		
		if ( Platform.isMac() ) {
			reveal.setToolTipText("Show file in Finder");
		}
		else {
			reveal.setToolTipText("Show file in Explorer");
		}

		report = createButton(parent, 777, GUI.i18n.getTranslation("Report..."), false);
		report.setFont(FontShop.dialogFont());
		report.setToolTipText("Get detailed track information");
		
		Button closeButton = createButton( parent, IDialogConstants.CLOSE_ID, GUI.i18n.getTranslation("BUTTON_CLOSE"),true );
		closeButton.setFont(FontShop.dialogFont());

		refreshInfo();
	}

	/**
	 * Adds a bold translated caption and an empty value label and returns the value label. Each
	 * pair takes two grid cells, so a two-column group holds one pair per row and the six-column
	 * iTunes group holds three.
	 */
	Label newLabelPair( Composite composite, String labelName ) {
		Label l = new Label( composite, SWT.NONE );
		l.setText( GUI.i18n.getTranslation(labelName)+": " );
		l.setLayoutData( new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING) );
		l.setFont(FontShop.tableFontBold());

		Label d = new Label( composite, SWT.NONE );
		d.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
		d.setFont(FontShop.tableFont());

		return d;
	}

	Label newLabelMenu( Composite composite, String labelName ) {
		Label l = new Label( composite, SWT.NONE );
		l.setText( GUI.i18n.getTranslation(labelName)+": " );
		l.setLayoutData( new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING) );
		l.setFont(FontShop.tableFontBold());

		Label d = new Label( composite, SWT.NONE );
		d.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
		d.setFont(FontShop.tableFont());

		return d;
	}

	/**
	 * Read-only, wrapping, vertically scrolling text sized by an 80-pixel height hint and a
	 * 460-pixel width hint.
	 */
	StyledText newTextArea( Composite composite, String labelName ) {
		StyledText d = new StyledText( composite, SWT.V_SCROLL|SWT.WRAP|SWT.READ_ONLY );
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 80;
		gd.widthHint = 460;
		gd.verticalAlignment = GridData.CENTER;
		d.setEditable( false );
		d.setLayoutData( gd );
		d.setFont(FontShop.textFont());
		GridComposite.setBG( d );
		return d;
	}

	/**
	 * Tokenizes on '/' or, when the path has none, on '\\', then rejoins the parts with
	 * File.separator. Empty tokens are skipped, so a leading separator is dropped. When the next
	 * part would push the line past 60 characters, the line is flushed and a new one starts with
	 * two spaces. Example: with a 55-character line and a 10-character part, 65 > 60 wraps. A
	 * single part longer than 60 characters on an empty line stays whole.
	 */
	protected String splitFilePath( String path ) {
		String line = "";
		String result = "";
		final int MAX_CHARS = 60;

		char sep = '/';
		if ( path.indexOf(sep) == -1 ) {
			sep = '\\';
		}

		StringTokenizer st = new StringTokenizer( path, sep+"" );
		while( st.hasMoreTokens() ) {
			String t = st.nextToken();
			if ( t.length() + line.length() > MAX_CHARS ) {
				if ( line.length() > 0 ) {
					result += line;
					result += "\n";
					line = "  ";
				}
			}

			line += t;
			if ( st.hasMoreTokens() ) {
				line += File.separator;
			}
		}
		result += line;

		return result;
	}
	
	/**
	 * The tooltip always carries the full escaped text, while the label is cut to maxLen
	 * characters plus "...". For example, a 35-character EQ with maxLen 30 shows the first 30
	 * characters followed by "...".
	 */
	private void setText(Label l, String str, int maxLen) {
		l.setToolTipText( StringUtil.escapeDialogText( str ));
		if ( str.length() > maxLen ) {
			str = str.substring(0,maxLen ) + "...";
		}
		l.setText( StringUtil.escapeDialogText( str ) );
	}
	
	private void setText(Label l, String str) {
		setText(l, str, kLongTextLen );
	}

	/**
	 * Returns false without touching any widget when the track has no source. Otherwise it
	 * repaints every field from track and returns true.
	 */
	protected boolean refreshInfo() {
		Source src = Source.getSource( track );
		if ( src == null ) {
			return false;
		}

		// If the file exists
		File f = track.getFileExists();
		if ( f == null ) {
			f = track.getFile();
		}
		boolean missingTrackLocation = false;

		// If we have a file reference
		if ( f != null ) {
			// Check again to see if the file really exists!
			boolean exists = f.exists();

			// If it doesn't exist
			if( !exists ) {
				// Flag the file as missing
				track.setFlag( TrackFlag.kNotFound, true );  
				missingTrackLocation = true;
			}
			else {
				// The file does exist.
				track.setFlag( TrackFlag.kNotFound, false );  
			}
		
			// Trash is only allowed for a file that is present on disk right now; kNotFound is
			// updated from that same check.
			trash.setEnabled( exists );
		}
		else {
			trash.setEnabled(false);
			// With no file reference, a track flagged as on the cloud still counts as missing for
			// the locate button.
			if ( track.getFlag(TrackFlag.kOnCloud) ) {
				missingTrackLocation = true;
			}
		}

		// Relabels the button and changes its data id so the next press runs the opposite action
		// in buttonPressed.
		if ( track.getFlag(TrackFlag.kInTrash) ) {
			trash.setText("Un-Trash");
			trash.setData( new Integer(kRemoveFromTrash) );
		}
		else {
			trash.setText("Trash");
			trash.setData( new Integer(kPutInTrash) );
		}
		
		if ( artwork != null ) {
			artwork.setEnabled( track.hasArtwork() );
		}
		
		if ( locateButton != null ) {
			locateButton.setEnabled( missingTrackLocation );
		}

		tTime.setText( track.timeString() );

		String format = track.getFormat();
		format += " " + track.getBitRate() + " kbps";
		tFormat.setText( format );

		long dm = track.getTrackDateModified();
		// -1 and 0 both mean there is no date, and in that case the label's existing text is left
		// unchanged.
		if ( dm != -1 && dm != 0 ) {
			tDates.setText(mFormat.format( new Date( dm ) ) );
		}

		// Shows the size the track records, and adds a note when the file on disk reports a
		// different length.
		long len1 = track.getTrackSizeOnDisk();
		String sz = ss.util.Util.byteCountToString(len1);
		sz += " ("+len1+" bytes)";

		if ( f != null ) {
			long len2 = f.length();
			if ( len2 != len1 ) {
				sz += " Note: File System reports "+len2+" bytes.";
			}
		}
		tSize.setText( sz );

		String sync = "No";
		SimilarTrack st[] = track.getSimilarTracks();

		// Only a synchronized track reads "Yes"; the similar-track count is added when there is
		// more than one.
		if ( track.isSynchronized() ) {
			if ( st.length > 1 ) {
				sync = "Yes with "+st.length+" similar tracks";
			}
			else {
				sync = "Yes";
			}
		}

		// Counts the non-exact similar tracks, splitting them between the same library and the
		// other library, and logs whether each one's checksum matches.
		int sameDup = 0;
		int diffDup = 0;
		{
			for ( int x=0; x<st.length; x++ ) {
				if ( !st[x].isExact() ) {
					if ( st[x].isSameLib() ) {
						sameDup++;
					}
					else {
						diffDup++;
					}
	
					String m = st[x].isCrcMatch() ? "matches" : "does not match";
					DebugLog.println( "Similar to track "+st[x].otherTrack(track).toString()+" checksum "+m+"." );
				}
			}
		}

		// Set track synch information
		// If we have one or more track that is similar to the
		// current track
		if ( sameDup > 0 || diffDup > 0 ) {
			String t = "";
			if ( sameDup > 0 ) {
				t+= "Similar to " + sameDup + " track";
				if ( sameDup != 1 ) {
					t+="s";
				}
				t+= " in " + Source.sourceName(track.sourceID) + " library. "; 
			}
			if ( diffDup > 0 ) {
				t+= "Similar to " + diffDup + " track";
				if ( diffDup != 1 ) {
					t+="s";
				}
				t+= " in " + Source.sourceName( Source.otherSource(track.sourceID)) + " library. "; 
			}
			
			if ( t.length() > 0 ) {
				sync+= ". "+t;
			}
		}

		tSynch.setText(sync);
	
		// 0 clears the field, multiples of 20 up to 100 pick a star image (60 gives
		// ratingImages[2], three stars), and any other value is shown as a number.
		switch( track.getRating() ) {
			case 0: rating.setText(""); 
					rating.setImage(null); 
					break;
			case 20:	rating.setImage( ratingImages[0] ); break;
			case 40:	rating.setImage( ratingImages[1] ); break;
			case 60:	rating.setImage( ratingImages[2] ); break;
			case 80:	rating.setImage( ratingImages[3] ); break;
			case 100:	rating.setImage( ratingImages[4] ); break;
			default:rating.setText( ""+track.getRating() ); 
					rating.setImage(null); 
					break;
		}
		
		if ( dateAdded != null ) {
			long l = track.getDateAdded();
			if ( l != 0 ) {
				String added = mFormat.format( new Date(l) );
				dateAdded.setText( added );
			}
		}
		
		setText( cloudStatus, track.getCloudStatusString(), kShortTextLen );
		setText( trackType, track.getMeta(TrackElement.kITunesMediaKind ) );
		setText( cloudLocation, track.getCloudLocationString() );
		
		if ( eq != null ) {
			setText( eq, track.getEQ(), kShortTextLen );
		}
		
		if ( grouping != null ) {
			setText( grouping, track.getGrouping(), kShortTextLen );
		}
		
		if ( id != null ) {
			final String ids = track.getPersistentID();
			String idString;
			
			// Beta builds append the internal uid after the persistent ID.
			if ( SuperSync.isBeta ) {
				idString = ids + " uid="+track.getUID();
			}
			else {
				idString = ids;
			}
			id.setText( idString );
		}
		
		playCount.setText( ""+track.getPlayCount() );

		// The flag text is computed before checkPerfect runs, while the flag image is computed
		// after it.
		boolean extendedInfo = true;
		String flags = FlagImageManager.instance.flagText( track, extendedInfo );
		track.isIncomplete();

		/**
		 * This makes the extended information more accurate
		 */
		TrackManager.instance.checkPerfect( track );	
    track.isIncomplete();
    flagText.setText( flags );
    flagImage.setImage( TrackTable.instance.flagMgr.flagsImage(track, extendedInfo) );
    
    setText( title, track.getTitle() );
    setText( artist, track.getArtist() );
    setText( album, track.getAlbum() );
    setText( genre, track.getGenre() );
    setText( composer, track.getComposer() );
    setText( year, ""+track.getYear() );

    setText( trackInfo, track.longTrackNumberString(false) );

    // Describes where the track lives: on disk, missing from disk, on the cloud, on the network,
    // or not found for a local directory source.
    String lib = Source.sourceName(track.getSource());
		if ( f != null ) {
			if( f.exists() ) {
				lib+= " track on disk"; 
			}
			else {
				lib+= " track not found on disk."; 
			}
		}
		else {
	    if ( track.getFlag( TrackFlag.kOnCloud ) ) {
				lib+= " track on cloud";
			}
			else if ( src.isNetSource() ) {
				lib+= " track on network";
			}
			else {
				if ( src instanceof LocalDirectorySource ) {
					lib+= " track not found";
				}
			}
		}
		if ( library != null ) {
			library.setText( lib );
		}
		
		String srcPath = "";
		String dstPath = "";

		Track fs = track.getFirstSynchronizedTrack();

		// A destination path is only shown when both a local and a remote source exist. It is the
		// first synchronized track's path if there is one; otherwise it is the copy path into the
		// other source, and only for a known format.
		if ( Source.hasLocal() && Source.hasRemote() ) {
			if( st.length > 0 && fs != null ) {
				String fp = fs.getFilePath();
				if ( fp.length() > 0 ) {
					dstPath = "sync "+fs.getFilePath();
					if ( st.length > 1 ) {
						dstPath+= " (first of "+st.length+" similar tracks)";
					}
				}
			}
			else {
				Source destSrc = Source.otherSource( track );
				if ( destSrc != null ) {
					String path = Source.copyPath(track, destSrc);
					if ( path.length() > 0 && !track.formatUnknown() ) {
						dstPath = "dest "+path;
					}
				}
			}
			
		}
		
		if ( f != null ) {
			srcPath = f.getAbsolutePath();
			setText( tName, f.getName() );
			reveal.setEnabled(true);
		}
		else {
			srcPath = track.getFilePath();
			setText( tName, track.getTitle() );
			reveal.setEnabled(false);
		}
		
		String detailed = "";
		if ( library == null ) {
			detailed += lib + "\n";
		}
		
		// Cloud tracks show only a marker; all other tracks show the source and destination paths,
		// each wrapped by splitFilePath.
		if ( track.onCloud() ) {
			detailed = "[iCloud]";
		}
		else {
			detailed = splitFilePath("src  "+srcPath) + "\n" + splitFilePath(dstPath);
		}
		
		location.setText( detailed );

		// Navigation buttons are enabled only where setIndex would accept the neighboring index.
		next.setEnabled( trackIndex < tracks.length-1 );
		prev.setEnabled( trackIndex > 0 );

		String kind = Source.sourceName(track.getSource());
		this.getShell().setText( kind + ": " + track.mediumTitle() );

		// Transfer state: a finished entry reads Skipped, Error with its message, or Success; a
		// working entry shows whole seconds since creation (12500 ms gives "Working (12
		// seconds)"); anything else reads Waiting. The rate is shown only on success.
		if ( tqes != null ) {
			TrackQueueEntry tqe = tqes[trackIndex];
			String state = "";
			if( tqe.isDone() )
				if ( tqe.isSkipped() ) {
					state = "Skipped";
				}
				else if( tqe.isError() ) {
					state = "Error " + tqe.longErrorMsg;
				}
				else {
					state = "Success";
				}
			else
			if( tqe.working ) {
				long age = System.currentTimeMillis() - tqe.createTime;
				state = "Working ("+age/1000+" seconds)";
			}
			else 
				state = "Waiting";

			message.setText( StringUtil.wrap(tqe.getMessage(), 100) );
			status.setText( state );
			if ( tqe.isDone() && !tqe.isError() && !tqe.isSkipped() ) {
				xferInfo.setText( tqe.rate );
			}
			else {
				xferInfo.setText("-");
			}
			filePath.setText( tqe.getDestPath() );
		}

		return true;
	}

	protected Group newGroup( Composite parent, String title ) {
		return newGroup( parent, title, 2 );
	}

	/**
	 * The two empty labels fill one row of the parent's two-column grid and add space above the
	 * group, which spans cols columns and uses that many columns inside.
	 */
	protected Group newGroup( Composite parent, String title, int cols ) {
		new Label( parent, SWT.NONE );
		new Label( parent, SWT.NONE );
		Group group = new Group( parent, SWT.NONE );

		group.setText( GUI.i18n.getTranslation(title) );
		group.setLayout( new GridLayout(cols,false) );

		group.setLayoutData( LayoutDataShop.createGridData( GridData.FILL_HORIZONTAL, cols ) );
		group.setFont(FontShop.dialogFont());
		if ( grColor != null ) {
			group.setBackground( grColor );
		}
		group.setBackgroundMode( SWT.INHERIT_NONE );

		return group;
	}

  /**
   * Paints the parent and grandparent with the shell gray, removes the parent's vertical margin,
   * then builds the groups in display order, with the transfer group only when queue entries
   * exist. The separator below is added to parent, not to the returned composite.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
		Composite pp = parent.getParent();
		if ( pp != null && bgColor != null ) {
			pp.setBackground( bgColor );
		}

		if ( bgColor != null ) {
			parent.setBackground( bgColor );
		}

		Object pl = parent.getLayout();
		if ( pl instanceof GridLayout ) {
			GridLayout pgl = (GridLayout)pl;
			pgl.marginHeight = 0;
		}


      // make composite our main container
    final Composite composite = (Composite) super.createDialogArea( parent );
		if ( bgColor != null ) {
			composite.setBackground( bgColor );
		}

		
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
			layout.horizontalSpacing = 1;
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 4;

			composite.setLayout( layout );
			composite.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

			Group general = newGroup( composite, "General Information" );
			tName  = newLabelPair( general, "Name" );
			tSize  = newLabelPair( general, "Size" );
			tTime = newLabelPair( general, "Time" );
			tFormat = newLabelPair( general, "Format" );
			tDates  = newLabelPair( general, "Date Modified" );
			tSynch = newLabelPair( general, "Synchronized" );
			flagImage = newLabelPair( general, "Flags" );
			flagText = newLabelPair( general, "Flag Text" );
	
			if ( tqes != null ) {
				Group transfer = newGroup( composite, "Transfer Information" );
				status  = newLabelPair( transfer, "Status" );
				filePath= newLabelPair( transfer, "Path" );
				message = newLabelPair( transfer, "Message" );
				xferInfo= newLabelPair( transfer, "Rate" );
			}

			Group itunes = newGroup( composite, "iTunes Information", 6 );
			playCount = newLabelPair( itunes, "Playcount" );
			rating    = newLabelPair( itunes, "Rating" );
			eq        = newLabelPair( itunes, "EQ" );
			grouping  = newLabelPair( itunes, "Grouping" );
			id        = newLabelPair( itunes, "Persistent ID" );
			dateAdded = newLabelPair( itunes, "Date Added" );
			cloudStatus = newLabelPair( itunes, "Cloud Status" );
			trackType = newLabelPair( itunes, "iTunes Media Kind" );
			cloudLocation = newLabelPair( itunes, "File Location" );
			
			// Hack to make rating fill a row.
			GridData gd =(GridData)rating.getLayoutData();
			gd.minimumHeight = PaintShop.getImage(ratingImageName).getBounds().height + 2;
			gd.grabExcessVerticalSpace = true;

			tags = newGroup( composite, "Tags" );
			title    = newLabelPair( tags, "Title" );
			artist   = newLabelPair( tags, "Artist" );
			album    = newLabelPair( tags, "Album" );
			genre    = newLabelPair( tags, "Genre" );
			composer = newLabelPair( tags, "Composer" );
			year     = newLabelPair( tags, "Year" );
			trackInfo= newLabelPair( tags, "Track" );

			Group fileInfo = newGroup( composite, "Details" );
			location  = newTextArea( fileInfo, "Location" );
			// On Mac the location text takes a label's background so it blends into the group.
			if ( Platform.isMac() ) {
				location.setBackground( composer.getBackground() );
			}
			gd = (GridData)location.getLayoutData();
			gd.horizontalSpan = 2;

			new Label( composite, SWT.NONE );
			new Label( composite, SWT.NONE );

			// Create a separator below the dialog area
			Composite sepHolder = new Composite(parent,SWT.NONE);
			sepHolder.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 2));
			sepHolder.setLayout(LayoutShop.createGridLayout(1, 0, 0));
			Label separator = new Label(sepHolder,SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      return composite;
  }

	/**
	 * Computes the height needed at the minimum width, then widens the shell to the natural width
	 * if that is larger. Example: if 320 DLUs convert to 480 pixels and the natural width is 600,
	 * the shell is 600 wide, using the height computed at 480.
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), -1);
		int bestSizeWidth = getShell().computeSize(-1, -1).x;

		if (bestSizeWidth > bestSize.x) {
			bestSize.x = bestSizeWidth;
		}

		getShell().setSize(bestSize.x, bestSize.y);

		LayoutShop.positionShell(this.getShell());
	}

	/**
	 * Each button is at least 61 dialog units wide, or its natural width if that is larger.
	 */
	@Override
	protected void setButtonLayoutData( Button button ) {
		GridData data = new GridData( GridData.HORIZONTAL_ALIGN_FILL );
		int widthHint = convertHorizontalDLUsToPixels( 61 );
		data.widthHint = Math.max(widthHint, button.computeSize(-1, -1, true).x);
		button.setLayoutData( data );
	}

}
