/*
 * Shows two playlists side by side, with a stats panel, a sync and delete button bar, and a track
 * table for each side. The pair being compared is held in a `PlaylistSimilarity` (`sim`), and
 * every display element reads from it. Changes to the selection, to playlists or to track sync
 * either assign a new `sim` or ask for a redraw. `refresh` rebuilds all widgets on the display
 * thread, while `setNeedRefresh` merges bursts of redraw requests on a background thread. Sync and
 * delete run as progress tasks, and `inProgress` keeps buttons disabled while a sync dialog is
 * still live.
 */
package ss.gui.controls;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.canvas.GridComposite;
import ss.gui.progress.ProgressDialog;
import ss.gui.progress.ProgressDialogExtended;
import ss.gui.progress.ProgressTaskThread;
import ss.gui.tables.PlaylistTable;
import ss.playlists.Playlist;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.playlists.PlaylistSimilarity;
import ss.playlists.PlaylistSyncManager;
import ss.supersync.EventManager;
import ss.tracks.SelectedTracks;
import ss.tracks.SelectedTracksListener;
import ss.tracks.Track;
import ss.tracks.TrackListener;
import ss.tracks.TrackManager;
import ss.util.shop.LayoutDataShop;
import ss.util.shop.PaintShop;

public class PlaylistInspectorView extends GridComposite implements PlaylistListener, LiveStatView.LiveStatGetter, PaintListener, SelectedTracksListener, TrackListener {
	PlaylistTable[] playlistTable=new PlaylistTable[2];
	/**
	 * Set at the end of the constructor and cleared on dispose; the dispose listener deregisters
	 * through this reference.
	 */
	static PlaylistInspectorView instance;

	/**
	 * `which` is the side index (0 or 1) taken from the button's data. If a sync dialog is still
	 * live, it is brought to the front and an error is shown instead. Otherwise the sync runs
	 * inside a progress dialog, and any failure is reported in a message box rather than thrown.
	 */
	private void sync(int which) {
		assert SWTAsync.inDisplayThread();
		if (inProgress()) {
			if (progress != null)
				progress.toFront();
			MessageBoxFactory.showError(getShell(), "Error, sync already in progress.");
			return;
		}
		progress=new ProgressDialogExtended(getShell(), new ProgressTaskThread("Sync") {
			public void done() {
				// The view is refreshed after the base `done` so that button states reflect the
				// finished sync.
				super.done();
				PlaylistInspectorView.this.refresh();
			}
			public void run() {
				try {
					EventManager.instance.syncPlaylist(sim, which, this);
				} catch (Throwable th) {
					th.printStackTrace();
					MessageBoxFactory.showError(null, "Error synching playlist", th);
				}
			}
		});
		progress.open();
		progress.runTask();
		System.err.println("Done");
	}

	
	public GridComposite view;
	LiveStatView<ELive>[] stats=new LiveStatView[2];
	ProgressDialogExtended progress;

	/**
	 * Each change to the displayed pair assigns a new `PlaylistSimilarity` here instead of
	 * altering the old one.
	 */
	PlaylistSimilarity sim=new PlaylistSimilarity();
		
	/**
	 * Rows of each stats panel; `getText` answers one of them per call.
	 */
	enum ELive { Info, Similarity, Track_Info, Sync_Action}

	static final int sty = GridData.FILL_BOTH;

	Color lineColor;
	Button[] syncButton=new Button[2];
	Button[] delButton=new Button[2];
	
	public PlaylistInspectorView(Composite parent) {
		super(parent, SWT.NONE, sty);
		view=this;
		GridData gd=view.initLayout(2, true, sty);
		addPaintListener(this);
		// An SWT `Color` holds an OS resource, so it is disposed in the dispose listener below.
		lineColor=new Color(Display.getCurrent(), new RGB(130,135,144));
		for (int x=0; x<2; x++) {
			// One stats panel per side; its index tells `getText` which playlist to describe.
			stats[x]=new LiveStatView<ELive>(view,1,ELive.class,this);
			stats[x].index=x;
			gd=stats[x].init();
			gd.horizontalSpan=1;
			gd.grabExcessHorizontalSpace=true;
			gd.horizontalAlignment=GridData.FILL_HORIZONTAL;
			stats[x].setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL, 1));
			stats[x].setLabel(ELive.Info, "Playlist "+(x+1));
			
		}
		int butHeight=44;
		for (int x=0; x<2; x++) {
			GridComposite buttonBar=new GridComposite(view, SWT.NONE);
			buttonBar.initLayout(2, true, GridData.FILL_HORIZONTAL);
			syncButton[x]=buttonBar.newButton("Sync "+(x+1));
			gd=new GridData(SWT.NONE); gd.widthHint=200; gd.heightHint=butHeight;
			syncButton[x].setLayoutData(gd);
			
			String action=(x==0 ? "right.png" : "left.png");
			// The side index is stored as widget data, so the listener can tell which side's
			// button was clicked.
			syncButton[x].setData(new Integer(x));
			syncButton[x].setImage(PaintShop.getImage("/resources/icons32/"+action));
			syncButton[x].addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					sync((Integer)e.widget.getData());	
				}
				public void widgetDefaultSelected(SelectionEvent arg0) { }
			});

			delButton[x]=buttonBar.newButton("");
			gd=new GridData(SWT.NONE); gd.heightHint=butHeight; gd.widthHint=butHeight; gd.horizontalAlignment=GridData.END;
			delButton[x].setLayoutData(gd);
			delButton[x].setData(new Integer(x));
			delButton[x].setImage(PaintShop.getImage("/resources/icons32/"+"trash.png"));
			delButton[x].addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					Integer index=(Integer)e.widget.getData();
					deletePlaylist(index);
				}
				public void widgetDefaultSelected(SelectionEvent arg0) { }
			});
		}
		
		for (int x=0; x<2; x++) {
			playlistTable[x]=new PlaylistTable(view,x);
			playlistTable[x].init();
			playlistTable[x].setNoScroll(true);
			gd=new GridData(sty);
			gd.grabExcessHorizontalSpace=true;
			gd.grabExcessVerticalSpace=true;
			gd.horizontalAlignment=SWT.FILL;
			gd.verticalAlignment=SWT.FILL;
			playlistTable[x].getTable().setLayoutData(gd);
		}

		// Listeners are registered only after all widgets exist, because their callbacks lead to
		// `refresh`, which touches every widget.
		instance=this;
		SelectedTracks.addListener(this);
		TrackManager.instance.addTrackListener(this);
		PlaylistManager.instance.addPlaylistListener(this);
		
		view.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				TrackManager.instance.removeTrackListener(PlaylistInspectorView.instance);
				PlaylistManager.instance.removePlaylistListener(PlaylistInspectorView.instance);
				SelectedTracks.removeListener(PlaylistInspectorView.instance);
				if (lineColor!=null && !lineColor.isDisposed()) lineColor.dispose();
				instance=null;
			}
		});

		// Fills the view from the current selection.
		setPlaylists();
		refresh();
	}

	/**
	 * Asks for confirmation first, then deletes the chosen side's playlist in a progress task;
	 * errors are printed and otherwise ignored.
	 */
	private void deletePlaylist(final int index) {
		String message="Delete "+sim.playlist[index]+"? This playlist will be immediately deleted.";
		boolean cont=MessageBoxFactory.askYesNo(getShell(), "Delete Playlist?", message, false);
		if (cont){ 
			ProgressTaskThread task=new ProgressTaskThread("Delete playlist") {
				public void run() {
					try {
						EventManager.instance.deletePlaylist(sim.playlist[index], this);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			};
			ProgressDialog.doProgressTaskIgnoreErrors(getShell(),task);
		}
	}


	
	private String getStats(Playlist p) {
		return p.toString();
	}

	/**
	 * `Info` gives the playlist's name, or "N/A" for an empty side; the other rows come from `sim`
	 * for the panel's side. A panel index of -1 breaks out to the "???" fallback.
	 */
	public String getText(LiveStatView view, Enum e, int col) {
		ELive l=(ELive)e;
		switch (l) {
		case Info: 
			if (view.index==-1) break;
			if (sim.playlist[view.index]!=null) return sim.playlist[view.index].toString(); 
			else return "N/A";
		case Similarity: return sim.getSimilartyString();
		case Track_Info: return sim.getTrackInfo(view.index);
		case Sync_Action: return sim.getSyncAction(view.index);
		}
		assert (false);
		return "???";
	}
	
	/**
	 * Returns the index of the single playlist whose source equals `src`. It returns -1 when no
	 * playlist matches or both do; for example, sources {3,3} with `src` 3 give a count of 2 and
	 * so -1.
	 */
	private int whichOne(int src) {
		int count=0;
		int index=0;
		int which=-1;
		for (Playlist p : sim.playlist) {
			if (p!=null && p.getSource()==src) {
				count++;
				which=index;
			}
			index++;
		}
		if (count==1) return which;
		return -1;
	}
	
	@Override
	public void playlistsChanged(List<PlaylistEvent> c) {
		boolean redraw=false;
		boolean recreate=false;
		Playlist[] p= {sim.p1, sim.p2};				
		for (PlaylistEvent e : c) {
			for (int x=0; x<2; x++) {
				if (p[x]!=null && p[x].equals(e.playlist.getSyncPlaylist())) {
					redraw=true;
					recreate=true;
				}
				if (e.playlist.equals(p[x])) {
					redraw=true;
					if (e.removed()) {
						recreate=true;
						p[x]=null;
					}
				}
			}
		}
		if (redraw) {
			if (recreate) {
				if (p[0]==null && p[1]!=null) {
					p[0]=p[1].getSyncPlaylist();
				}
				if (p[1]==null && p[0]!=null) {
					p[1]=p[0].getSyncPlaylist();
				}
			}
			sim=new PlaylistSimilarity(p[0], p[1]); 
			if (recreate) refresh();
			else setNeedRefresh();
		}
	}
	
	/**
	 * Volatile because callers' threads and the background refresh thread both read and write
	 * these flags.
	 */
	volatile boolean refreshing=false;
	volatile boolean needRefresh=false;
	
	/*
	 * Avoid calling refresh more than once a few times a second:
	 */
	private void setNeedRefresh() {
		// The flag is set before checking `refreshing`, so a loop that is already running sees it
		// on its next pass. For example, three calls within 500 ms start one thread: it clears the
		// flag, sleeps, refreshes, and loops once more only if another call arrived during the
		// sleep.
		needRefresh=true;
		if (!refreshing) {
			refreshing=true;
			Thread t=new Thread("refresh pl") {
				public void run() {
					while (needRefresh) {
						needRefresh=false;
						try { Thread.sleep(500); } catch(Throwable th) {}
						refresh();
					}
					refreshing=false;
				}
			};
			t.start();
		}
	}

	/**
	 * Takes the first one or two selected playlists. A lone selection gets its replace playlist as
	 * the partner. A local/remote pair is ordered local first and remote second, and a single
	 * remote playlist moves to the second slot.
	 */
	public void setPlaylists() {
		Playlist p1=null;
		Playlist p2=null;
		ArrayList<Playlist> list=SelectedTracks.getSelectedPlaylists();
		if (list.size()>0) {
			p1=list.get(0);
		}
		if (p1!=null) {
			p2=p1.getSyncPlaylist();
		}
		p1=null; p2=null;
		switch (list.size()) {
		case 0: break;
		case 1: p1=list.get(0); break;
		default: p1=list.get(0); p2=list.get(1); break;
		}	

		/*
		 * Replace a null playlist with the other's replace playlist (e.g. a remote-local playlist)
		 */
		if (p1!=null && p2==null) p2=p1.getReplacePlaylist();
		
		if (p1!=null && p2!=null) {
			/*
			 * If a playlist is selected, and sync playlist, and one of those
			 * is remote, then make the remote playlist the second
			 * and the local the first!
			 */
			if (p1.isRemote() && p2.isLocal()) {
				Playlist t=p1;
				p1=p2;
				p2=t;
			}
		}
		else if (p1!=null && p2==null) {
			/* 
			 * If a single remote playlist is selected,
			 * put it in the second-playlist.
			 */
			if (p1.isRemote()) {
				p2=p1; p1=null;
			}
		}
		sim=new PlaylistSimilarity(p1, p2);
		refresh();
	}
	
	private void refresh() {
		// The body runs on the display thread, and `block` waits for it. An exception stops the
		// pass for any remaining side and is printed.
		SWTAsync task=new SWTAsync("refresh") {
			public void task() {
				try {
					for (int x=0; x<2; x++) {
						sim.prerollSync(x);
						playlistTable[x].refresh(sim);
						stats[x].populate();
						String info=sim.inspect(sim.playlist[x],"\n");
						syncButton[x].setText(sim.syncActionButtonText(x));
						// Sync stays disabled while another sync dialog is live, even if `sim`
						// allows it.
						syncButton[x].setEnabled(sim.syncActionButtonState(x) && !inProgress());
						syncButton[x].setToolTipText(info);
						if (sim.playlist[x]!=null) {
							// An empty string from `canDelete` means deletion is allowed;
							// otherwise it is the reason, which is shown in the tooltip.
							String wh=PlaylistSyncManager.instance.canDelete(sim.playlist[x]);
							// Remote playlists get the blue trash icon.
							String icon=sim.playlist[x].isRemote() ? "trashblue.png" : "trash.png";
							delButton[x].setImage(PaintShop.getImage("/resources/icons32/"+icon));
							if (wh.length()==0 && inProgress()) wh="Playlist sync already in progress";
							if (wh.length()>0) {
								delButton[x].setEnabled(false);
								delButton[x].setToolTipText("Cannot delete "+sim.playlist[x]+"\n"+wh);
							}
							else {
								delButton[x].setToolTipText("Click this button to immediately delete "+sim.playlist[x]);
								delButton[x].setEnabled(true);
							}
						} else {
							delButton[x].setImage(PaintShop.getImage("/resources/icons32/"+"trash.png"));
							delButton[x].setEnabled(false);
						}
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		};
		SWTAsync.block(task);
	}

	/**
	 * The dialog counts as running only while its shell exists, is not disposed and is not
	 * cancelled, so a cancelled sync lets a new one start.
	 */
	private boolean inProgress() {
		if (progress==null) return false;
		Shell s=progress.getShell();
		if (s==null) return false;
		if (s.isDisposed()) return false;
		if (progress.getProgressMonitor().isCanceled()) return false;
		return true;
	}


	@Override
	public void paintControl(PaintEvent e) {
		e.gc.setForeground(lineColor);
		Rectangle r=view.getBounds();
		e.gc.drawLine(0, 0, r.width, 0);
		e.gc.drawLine(0, r.height-1, r.width, r.height-1);
	}

	@Override
	public void selectionChanged(SelectedTracks selectedTracks) {
		if (selectedTracks.playlists.size()>0) {
			setPlaylists();
		}
		Track t=selectedTracks.firstSelected;
	}

	@Override
	public void tracksChanged(Track[] added, Track[] removed, Track[] modified) {
	}

	public void clear() {
		sim=new PlaylistSimilarity();
		refresh();
	}

	/**
	 * True if the track is in either displayed playlist.
	 */
	public boolean contains(Track t) {
		Playlist p1=sim.p1;
		Playlist p2=sim.p2;
		if (p1!=null && p1.containsTrack(t)) return true;
		if (p2!=null && p2.containsTrack(t)) return true;
		return false;
	}

	/**
	 * Sync changes arrive in bursts, so they use the throttled refresh.
	 */
	public void trackSyncChanged(Track t1, Track t2, boolean upload) {
		setNeedRefresh();
	}

	public void syncUpdate(PlaylistSimilarity sim) {
		setNeedRefresh();
	}
}
