/*
 * Tracks a view's target size, stretch, fullscreen and zoom state, plus an ordered item list.
 * setStretched and setActive react only to a real change of their flag and then call updateScale,
 * which picks a default 320x240 target or a scaled one, and then setOverlayImage, which derives
 * zoom and per-axis scale. setOverlayImage acts only while cameraView is set. sizeChanged and
 * zoomActive together decide isReady.
 */
package media.player.impl;

import java.util.Vector;

public final class PlayerView
{
	private int atlasId = 0;
	private final Vector items = new Vector(8, 8);
	private Object cameraView = null;
	private volatile boolean sizeChanged = false;
	private int x = 0;
	private int y = 0;
	private boolean fullscreenActive = false;
	private int width = 0;
	private int height = 0;
	private boolean hasFixedSize = false;
	private boolean fullscreen = false;
	private volatile boolean zoomActive = false;
	private float scaleX = 0.0F;
	private float scaleY = 0.0F;
	private float zoom = 0.0F;
	private float zoomBase = 0.0F;
	private volatile boolean keepAspect = false;
	private volatile boolean zoomRequested = false;
	private volatile boolean ended = false;
	public long startTime = 0L;
	public int frameCount = 0;
	public float progress = 0.0F;
	public int position = 0;
	public int[] wordBuffer = null;
	public long[] offsetBuffer = null;
	private int counter = 0;
	private boolean zoomed = false;
	private float scaleFactor = 0.0F;
	private boolean initialized = false;
	private boolean layoutDirty = false;
	private volatile boolean zoomPending = true;
	private boolean pendingResize = false;
	private boolean offsetReset = false;
	private Vector pendingResults = null;
	
	public PlayerView() 
	{
		atlasId = 72;
		layoutDirty = true;
		zoomPending = false;
		zoom = 1.0F;
		zoomBase = 1.0F;
		keepAspect = true;
		zoomRequested = false;
		ended = false;
		startTime = TimeSource.now();
		position = 0;
		wordBuffer = new int[10];
		offsetBuffer = new long[10];
		counter = 0;
		initialized = true;
		pendingResults = new Vector();
		checkSize();
	}

	public synchronized void onResize(int newWidth, int newHeight) 
	{
	}

	public final void onIdle() 
	{
	}

	/**
	 * An index of -1 appends. Any other index goes to Vector.insertElementAt, which throws when
	 * the index is negative or above the current size. Either way pendingResize is raised
	 * afterwards.
	 */
	public final void addItem(Object item, int index) 
	{
		if (index == -1) 
		{
			this.items.addElement(item);
		} 
		else 
		{
			this.items.insertElementAt(item, index);
		}

		this.pendingResize = true;
	}

	public void addNotify() 
	{
		this.sizeChanged = true;
	}

	public final synchronized void setListener(ViewportListener listener) 
	{
	}

	private final void updateScale() 
	{
		int defaultWidth = 320;
		int defaultHeight = 240;
		int newX;
		int newY;
		// The default 320x240 is used when the view is neither stretched nor fixed, when it is
		// inactive and either keeps aspect or has no fixed size, or when width or height isn't
		// positive.
		if (!this.fullscreen && !this.hasFixedSize || !this.fullscreenActive && (this.keepAspect || !this.hasFixedSize) || this.width <= 0 || this.height <= 0) 
		{
			this.zoomed = false;
			newX = defaultWidth;
			newY = defaultHeight;
		} 
		else 
		{
			this.zoomed = true;
			float scaleW = (float) defaultWidth / this.width;
			float scaleH = (float) defaultHeight / this.height;
			// The smaller ratio wins. Width 640 and height 360 give scaleW 0.5 and scaleH about
			// 0.667, so newX is 640, newY is 240/0.5 = 480 and scaleFactor is 0.5.
			if (scaleW < scaleH) 
			{
				newX = this.width;
				newY = (int) (defaultHeight / scaleW);
				this.scaleFactor = (float) defaultWidth / this.width;
			} 
			else 
			{
				newX = (int) (defaultWidth / scaleH);
				newY = this.height;
				this.scaleFactor = (float) defaultHeight / this.height;
			}
		}

		// A changed size is stored and the overlay is redone only when both sides are positive. A
		// zero or negative size drops cameraView, which keeps setOverlayImage idle. With an
		// unchanged size the overlay is still recomputed.
		if (this.cameraView == null || this.x != newX || this.y != newY) 
		{
			this.x = newX;
			this.y = newY;
			if (this.x > 0 && this.y > 0) 
			{
				this.setOverlayImage();
				this.sizeChanged = false;
			} 
			else 
			{
				this.cameraView = null;
			}
		} 
		else 
		{
			this.sizeChanged = false;
			this.setOverlayImage();
		}

	}

    public final void reset()
    {
        counter = 0;
        pendingResults.removeAllElements();
    }
    
    public float getProgress()
    {
        return progress;
    }
    
	public final void checkSize() 
	{
		int newSize = this.atlasId;
		if (newSize != this.atlasId) 
		{
			this.atlasId = newSize;
			this.layoutDirty = true;
		}
	}

	public synchronized boolean isActive() 
	{
		return this.fullscreenActive;
	}

	public final synchronized Surface getSurface() 
	{
		return null;
	}

	public synchronized boolean isStretched() 
	{
		return this.fullscreen;
	}

	public final Object getItem(int index) 
	{
		return this.items.elementAt(index);
	}

	public final int getCount() 
	{
		return this.items.size();
	}

	public boolean isRunning() 
	{
		return !this.ended;
	}

	public final boolean acceptsListener(ViewportListener listener) 
	{
		return false;
	}

	public boolean isReady() 
	{
		// Ready once addNotify has flagged sizeChanged, or once setOverlayImage has run with a
		// cameraView present.
		return this.isNotified() || this.zoomActive ? true : false;
	}

	public final void removeAll() 
	{
		this.items.removeAllElements();
		this.pendingResize = true;
	}

	/**
	 * Reports the current x and y once, right away. The listener isn't kept, so later size changes
	 * don't reach it.
	 */
	public final void setSizeListener(SizeListener listener) 
	{
		SizeListener current = listener;
		if (listener != null) 
		{
			listener.onSize(this.x, this.y);
		}

	}

	public synchronized void setFixedAspect(boolean fixed) 
	{
		this.keepAspect = fixed;
		this.setOverlayImage();
	}

	public synchronized void setActive(boolean active) 
	{
		// With neither stretch nor fixed size, only the aspect-keeping zoom depends on being
		// active, so only the overlay is redone. Otherwise the target size itself may change, and
		// updateScale runs.
		if (this.fullscreenActive != active) 
		{
			this.fullscreenActive = active;
			if (!this.fullscreen && !this.hasFixedSize) 
			{
				if (this.keepAspect) 
				{
					this.setOverlayImage();
				}
			} 
			else 
			{
				this.updateScale();
			}
		}

	}

	private final void setOverlayImage() 
	{
		if (this.cameraView != null) 
		{
			if (this.keepAspect) 
			{
				this.zoom = 1.0F;
				if (!this.fullscreen && !this.hasFixedSize && this.fullscreenActive && this.width > 0 && this.height > 0) 
				{
					// Zoom fits the target into the view. For example, x 320 and y 240 into width
					// 640 and height 360 give min(0.5, 0.667) = 0.5.
					this.zoom = Math.min((float) this.x / this.width, (float) this.y / this.height);
				}
			} 
			else 
			{
				// Without aspect keeping, zoom is half the target width. Below, scaleX stays at 1
				// and scaleY becomes y/x, for example 240/320 = 0.75.
				this.zoom = (float) this.x / 2.0F;
			}

			this.zoomBase = this.zoom;
			if (!this.keepAspect) 
			{
				this.scaleX = 1.0F;
				this.scaleY = (float) this.y / (float) this.x;
			} 
			else 
			{
				// With zoom 1 and a 320x240 target this gives scaleX 160 and scaleY 120.
				this.scaleX = (float) this.x / (2.0F * this.zoom);
				this.scaleY = (float) this.y / (2.0F * this.zoomBase);
			}

			this.zoomActive = true;
		}

	}

	public synchronized void setStretched(boolean stretched) 
	{
		if (this.fullscreen != stretched) 
		{
			this.fullscreen = stretched;
			// A fixed size takes precedence over stretching, so the target is recomputed only when
			// there is none.
			if (!this.hasFixedSize) 
			{
				this.updateScale();
			}
		}

	}

	public final boolean isNotified() 
	{
		return this.sizeChanged;
	}
}
