/*
 * Maintains a media scene graph under one root node, keyed by track id, and routes timing,
 * control, overlay and sound sources into it. tracks maps a track id to a vector of nodes whose
 * first entry is the track's primary node. history records links made with an id so they can be
 * undone, and active_nodes collects elements that take the playback time. Nodes are registered and
 * unregistered through the flag bits handed to dispatchEvent, while deliverNode and sendEvent push
 * propagation passes into the graph. Each edit method looks up a track's primary node, finds a
 * child by attachment index, changes it and then calls update with a fresh id from nextId.
 */
package media.player.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StreamPlayer implements Playable, Renderer, Observer, Renderable, Restartable 
{
	/**
	 * Maps a track id to a Vector of BaseNode, with index 0 as the primary node. Later nodes added
	 * under flag 2 inherit its child element when they have none.
	 */
	private final Hashtable tracks = new Hashtable(89);
	/**
	 * Maps a link id to four slots: from element, from attachment as Integer, to element and to
	 * attachment as Integer. Only linkNodesWithId fills it, and only after the link succeeds.
	 */
	private final Hashtable history = new Hashtable(89);
	private final Vector objects = new Vector();
	private BaseNode selectedMovie = null;
	/**
	 * Shared by all players, and nextId keeps it positive.
	 */
	private static int idSequence = 0;
	private Host host = null;
	private boolean active = false;
	private Controller controller = null;
	private Overlay overlay = null;
	private SyncSource syncSource = null;
	private Synchronizer synchronizer = null;
	private Sink output = null;
	private Output config = null;
	private SoundGraph listener = null;
	private static Class rootObjectClass;
	static 
	{
		// Stays null if loading the class fails, and restart then keeps the current listener
		// instead of building a new one.
		rootObjectClass = null;
		try 
		{
			rootObjectClass = NodeGraph.class;
		} 
		catch (Throwable error) 
		{
		}
	}
	private boolean dirty = false;
	private boolean needsUpdate = false;
	/**
	 * Holds the elements registered with bit 0x20. setPosition feeds them the time and
	 * hasMultipleItems inspects them.
	 */
	private Vector active_nodes = null;
	private double activeTime = 0.0D;
	private boolean attached = false;
	private boolean playing = false;
	private boolean muted = false;
	private int width = 0;
	private int height = 0;
	public StreamPlayer(Host host, boolean paused, Output config, Sink output) 
	{
		this.dirty = false;
		this.needsUpdate = false;
		this.active_nodes = new Vector();
		this.output = output;
		this.host = host;
		// The paused argument becomes active, which decides whether setMuted and setSize also
		// reach the host.
		this.active = paused;
		this.config = config;
	}

	public void deliverNode(BaseNode node, long clock) 
	{
		// A null node is ignored. Otherwise the node gets a propagation pass with this renderer as
		// handler and the output config, and only then is attached to config as a listener, the
		// reverse of the detach in unlinkNode.
		if (node == null) 
		{
			return;
		}
		node.propagate(this, 7971, 188, 0, null, null, true, this.config, clock, null, null);
		this.config.attachListener(node);
	}

	public void deliverGroup(NodeGroup group, long time) 
	{
		Vector items = group.getNodes();
		Enumeration enu = items.elements();
		while(enu.hasMoreElements())
		{
			BaseNode node = (BaseNode) enu.nextElement();
			deliverNode(node, time);
		}
	}

	public void reset() 
	{
		// Drops the root and detaches it from config. tracks and active_nodes are left as they
		// are.
		if (this.selectedMovie != null) 
		{
			this.unlinkNode(this.selectedMovie, true);
			this.selectedMovie = null;
		}
		this.playing = false;
	}

	public void applyNode(int nodeId, int attachmentId, int slotIndex, int newIndex)
	{
		BaseNode node = getNode(nodeId);
		if(node == null)
		{
			return;
		}
		
		BaseElement baseElement = node.getChild();
		
		try
		{
			AbstractNode targetNode = baseElement.findByIndex(attachmentId);
	
			// For a group, the node at the slot is unlinked before onChange, so it leaves config
			// and its recorded links are pruned. Any other target just takes the change. Both
			// cases end with update under a fresh id, and a LinkException skips that update.
			if(! (targetNode instanceof NodeGroup) )
			{
				targetNode.onChange(slotIndex, newIndex);
			}
			else
			{
				NodeGroup group = (NodeGroup) targetNode;
				BaseNode unlinkNode = group.nodeAt(slotIndex, newIndex);
				unlinkNode(unlinkNode, true);
				
				targetNode.onChange(slotIndex, newIndex);
			}
			
			int updateId = nextId();
			targetNode.update(updateId, null);
		} 
		catch(LinkException edx){}
	}

	public void removeTrack(int nodeId) 
	{ 
		this.removeNodes(nodeId, true);
	}

	public void removeNodes(int id, boolean unlink) 
	{
		// The entry is removed even when unlink is false. In that case the nodes are neither
		// unlinked nor finished, which is how dispatchEvent drops a track.
		Vector nodes = (Vector)this.tracks.remove(new Integer(id));
		if (nodes == null) 
		{
			return;
		}
		else if(unlink)
		{
			boolean first = true;
			// only the first node is unlinked, all of them are finished
			Enumeration enu = nodes.elements();
			while(enu.hasMoreElements())
			{
				BaseNode node = (BaseNode)enu.nextElement();
				if(first)
				{
					first = false;
					unlinkNode(node, unlink);
				}
				node.finish();
			}
		}
	}

	public void cancelPending(int id) 
	{
		// The history entry is removed before the unlink is tried, so it is gone even if unlinking
		// throws.
		Object[] objs = (Object[])this.history.remove(new Integer(id));
		if (objs != null) 
		{
			try
			{
				BaseElement base = (BaseElement) objs[0];
				Integer index = (Integer) objs[1];
				BaseElement element2 = (BaseElement) objs[2];
				Integer index2 = (Integer) objs[3];
				base.unlink(index.intValue(), element2, index2.intValue(), true, id);
			}
			catch(LinkException edx){}
		}
	}

	public void setScale(double workingTime) 
	{
		if (this.listener != null) 
		{
			this.listener.setDuration(workingTime);
		}
	}

	public void reportTime(double workingTime) 
	{
		// dirty comes from markPending and needsUpdate from a new 0x20 registration. One pass
		// clears both, and no pass happens without a root.
		if ((this.dirty || this.needsUpdate) && this.selectedMovie != null) 
		{
			// The time arrives in milliseconds and is sent in seconds, so 1500 becomes 1.5.
			ScaledValue left = new ScaledValue(workingTime / 1000.0D);
			this.selectedMovie.propagate(this, 32, 256, 3, null, left, true, null, 0L, null, null);
			this.dirty = false;
			this.needsUpdate = false;
		}
	}

	public void flushController() 
	{
		Controller current = this.controller;
		if (current != null) 
		{
			current.flush();
		}
	}

	public void setPosition(long time) 
	{
		// Milliseconds become seconds, so 2500 becomes 2.5, and every active element then gets
		// that time.
		this.activeTime = (double) time / 1000.0D;
		Enumeration enu = this.active_nodes.elements();

		while (enu.hasMoreElements()) 
		{
			BaseElement item = (BaseElement) enu.nextElement();
			item.setScale(this.activeTime);
		}
	}

	public void dispatchEvent(Object item, int index, int category, Attributes attrs, ScaledValue left, boolean flag, BoxNode node2, Attributes attrs2) 
	{
		// Several flag bits may be set at once and are handled in the order below. A null item
		// under bit 1, 2, 0x400 or 0x2000 returns early and skips the remaining bits. Categories
		// other than 0, 1 and 3 are ignored.
		switch(category)
		{
			case 0:
				// Bit 1 opens a track keyed by the node's count, replacing any vector already
				// stored under that key.
				if ((index & 1) != 0)
				{
					BaseNode node = (BaseNode) item;
					if(node == null) { return; }
					Integer trackId = new Integer(node.getCount());
					Vector nodes = new Vector();
					nodes.addElement(node);
					this.tracks.put(trackId, nodes);
				}
				// Bit 2 appends the node to an existing track and does nothing when that track
				// isn't there.
				if ((index & 2) != 0) 
				{
					BaseNode node = (BaseNode) item;
					if(node == null) { return; }
					Integer trackId = new Integer(node.getCount());
					Vector nodes = (Vector)this.tracks.get(trackId);
					if(nodes == null) { return; }
					
					int nodeCount = nodes.size();
					nodes.addElement(node);
					if(node.getChild() == null)
					{
						// Take the child of the first node of that track
						BaseNode first = getNode(node.getCount());
						node.setChild(first.getChild());
					}
				} 
				// An item is listed at most once, and listing it makes the next reportTime pass
				// due.
				if ((index & 0x20) != 0 && !this.active_nodes.contains(item)) 
				{
					this.active_nodes.addElement(item);
					this.needsUpdate = true;
				}
				if ((index & 0x100) != 0) 
				{
					SyncSource source = this.syncSource;
					if (source != null) 
					{
						((BaseElement) item).setTimeSource(source);
					}
				}
				if ((index & 0x200) != 0) 
				{
					Controller currentController = this.controller;
					if (currentController != null) 
					{
						((BaseElement) item).setController(currentController);
					}
				}
				if ((index & 0x400) != 0) 
				{
					Consumer consumer = (Consumer) item;
					if (consumer == null) 
					{
						return;
					}
					consumer.setListener(this.listener);
					if (this.listener != null && consumer instanceof SoundGroup) 
					{
						this.listener.addPending((SoundGroup) consumer);
					}
				}
				// Either bit of 0x1800 hands over the overlay.
				if ((index & 0x1800) != 0) 
				{
					Overlay overlay2 = this.overlay;
					if (overlay2 != null) 
					{
						((BaseElement) item).setOverlay(overlay2);
					}
				}
				break;
			case 1:
				if ((index & 1) != 0) 
				{
					BaseNode node = (BaseNode) item;
					if(node == null) { return; }
					// A finished node leaves its track in place. Otherwise the whole track entry
					// is dropped without unlinking or finishing its nodes.
					if(node.isFinished()) { return; }
					int frameCount = node.getCount();
					removeNodes(frameCount, false);
				}
				if ((index & 0x20) != 0) 
				{
					this.active_nodes.removeElement(item);
				}
				if ((index & 0x400) != 0) 
				{
					Consumer consumer = (Consumer) item;
					if (consumer == null) 
					{
						return;
					}
					else if (this.listener != null && consumer instanceof SoundGroup)
					{
						this.listener.onPending((SoundGroup)consumer);
					}
				}
				// Bit 0x2000 releases the element, and a LinkException from release is ignored.
				if ((index & 0x2000) != 0) 
				{
					BaseElement element = (BaseElement) item;
					if (element == null) 
					{
						return;
					}
					else
					{
						try
						{
							element.release();
						}
						catch(LinkException dx){}
					}
				}
				break;
			case 3:
				// Category 3 only adds the transform in left, and only for items with bit 0x20.
				if ((index & 0x20) != 0) 
				{
					BaseElement element = (BaseElement) item;
					element.addTransform(left);
				}
				break;
		}
	}

	public BaseNode getNode(int id) 
	{
		Integer trackId = new Integer(id);
		Vector nodes = (Vector)this.tracks.get(trackId);
		if (nodes == null) 
		{
			return null;
		}
		else
		{
			// The primary node is index 0. Stored vectors are created with one node in
			// dispatchEvent, and an empty vector would make elementAt throw.
			BaseNode node0 = (BaseNode)nodes.elementAt(0);
			if(node0 == null) { return null; }
			return node0;
		}
	}

	public long getClockTime() 
	{
		Synchronizer current = this.synchronizer;
		// Without a synchronizer the clock reads 0.
		return current != null ? current.getMainPosition() : 0L;
	}

	public boolean hasMultipleItems() 
	{
		int count = this.active_nodes.size();
		// More than two active items always gives true. With two or fewer, any item that is not a
		// TrackContainer, AudioSourceNode or TrackHandler also gives true. For example, two
		// TrackHandler items give false, but a single other element gives true.
		boolean result = count > 2;
		if (!result) 
		{
			Enumeration enu = this.active_nodes.elements();

			while (enu.hasMoreElements()) 
			{
				Object item = enu.nextElement();
				if (!(item instanceof TrackContainer) && !(item instanceof AudioSourceNode) && !(item instanceof TrackHandler)) 
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public void applyNodeWithTransition(int trackId, int attachmentId, int slotIndex, int newIndex, Sample sample, long clock) 
	{
		BaseNode node = getNode(trackId);
		if(node == null)
		{
			return;
		}
		
		BaseElement baseElement = node.getChild();
		
		try 
		{
			AbstractNode targetNode = baseElement.findByIndex(attachmentId);
			
			// A group gets a node built by insertNode for the slot, and that node is delivered.
			// Any other target handles the change itself.
			if(! (targetNode instanceof NodeGroup) )
			{
				targetNode.onChildChanged(slotIndex, newIndex, sample);
			}
			else
			{
				NodeGroup group = (NodeGroup) targetNode;
				BaseNode deliverNode = group.insertNode(slotIndex, newIndex, sample);
				deliverNode(deliverNode, clock);
			}
			
			int updateId = nextId();
			targetNode.update(updateId, null);
		} 
		catch(LinkException edx){}
	}

	public void replaceNode(int trackId, int attachmentId, int slotIndex, BaseNode newNode, long clock) 
	{
		BaseNode node = getNode(trackId);
		if(node == null)
		{
			return;
		}
		
		BaseElement baseElement = node.getChild();
		// The new node is placed in the element before it is delivered. No LinkException is caught
		// here.
		baseElement.insert(attachmentId, slotIndex, newNode);
		this.deliverNode(newNode, clock);
	}

	public void linkNodes(int fromTrackId, int fromAttachId, int toTrackId, int toAttachId) 
	{
		BaseNode node1 = getNode(fromTrackId);
		BaseNode node2 = getNode(toTrackId);
		if(node1 == null || node2 == null)
		{
			return;
		}
		
		// Links only when both primary nodes have a child. The link is made without an id (-1) and
		// isn't recorded in history, so cancelPending can't undo it, and every exception is
		// swallowed.
		if(node1.getChild() != null && node2.getChild() != null)
		{
			try 
			{
				node1.getChild().link(fromAttachId, node2.getChild(), toAttachId, false, -1);
			} 
			catch(Exception edx){}
		}
	}

	public void linkNodesWithId(int fromNodeId, int fromAttachId, int toNodeId, int toAttachId, int linkId) 
	{
		BaseNode fromNode = getNode(fromNodeId);
		BaseNode toNode = getNode(toNodeId);
		
		if(fromNode == null || toNode == null)
		{
			return;
		}
		
		if(fromNode.getChild() != null && toNode.getChild() != null)
		{
			BaseElement fromElement = fromNode.getChild();
			BaseElement toElement = toNode.getChild();
			
			try 
			{
				fromElement.link(fromAttachId, toElement, toAttachId, true, linkId);
			} 
			catch(Exception sx){return;}
			
			Object objs[] = new Object[4];
			objs[0] = fromElement;
			objs[1] = new Integer(fromAttachId);
			objs[2] = toElement;
			objs[3] = new Integer(toAttachId);
			
			this.history.put(new Integer(linkId), objs);
		}
	}

	public final boolean isRunningFlag() 
	{
		return playing;
	}

	public boolean isSyncing() 
	{
		boolean val = false;
		SyncSource ss = syncSource;
		if (ss != null) 
		{
			val = ss.tickAll();
		}
		return val;
	}

	public static synchronized int nextId() 
	{
		// Wraps back to 1 on overflow: one past Integer.MAX_VALUE turns negative and is reset, so
		// every returned id is positive.
		idSequence += 1;
		if (idSequence <= 0) 
		{
			idSequence = 1;
		}

		return idSequence;
	}

	public void unlinkNode(BaseNode node, boolean applyValue) 
	{
		if(node == null)
		{
			return;
		}
		
		BaseElement el = node.getChild();
		if (el != null) 
		{
			// The element is told it is leaving before recorded links touching empty elements are
			// pruned.
			el.propagate(this, 8225, 180, 1, null, null, true, null, 0L, null, null);
		}

		Enumeration keys = this.history.keys();
		
		// Remove the links in the history that touch an empty element.
		while (true)
		{
			if(! keys.hasMoreElements())
			{
				break;
			}
			
			Integer key = (Integer) keys.nextElement();
			Object[] objs = (Object[]) this.history.get(key);

			BaseElement el1 = (BaseElement) objs[0];	// fromElement
			BaseElement el2 = (BaseElement) objs[2];	// toElement
			// if either of them is empty
			if(el1.isEmpty() || el2.isEmpty())
			{
				this.history.remove(key);
			}
		}
		
		// The flag only decides whether the node is detached from config.
		if(applyValue)
		{
			config.detachListener(node);
		}
	}

	public void unlinkGroup(NodeGroup group) 
	{
		Vector nodes = group.getNodes();
		Enumeration enu = nodes.elements();
		while(enu.hasMoreElements())
		{
			BaseNode node = (BaseNode) enu.nextElement();
			this.unlinkNode(node, true);
		}
	}

	public void editNode(int trackId, int attachmentId, Sample sample, long workingTime)
	{
		BaseNode node = getNode(trackId);
		if(node != null) 
		{
			try 
			{
				BaseElement element = node.getChild();
				AbstractNode child = element.findByIndex(attachmentId);
				// result starts at 1, so node and group edits always reach update. For other
				// children evaluate decides: above 0 applies the sample, 0 skips applying but
				// still updates, and below 0 skips both.
				int result = 1;
				if (child instanceof BaseNode) 
				{
					BaseNode childNode = (BaseNode) child;
					if (childNode.isFinished() || childNode.isRepeating())
					{
						Integer intTrackId = new Integer(trackId);
						Vector nodes = (Vector) this.tracks.get(intTrackId);
						
						// A finished or repeating child is also taken out of its track vector
						// before it is redelivered.
						nodes.removeElement(childNode);
					}
					// unregister the node, reapply it with the new value and register again
					this.unlinkNode(childNode, true);
					child.applyValue(sample);
					this.deliverNode(childNode, workingTime);
				}
				else if(child instanceof NodeGroup)
				{
					NodeGroup group = (NodeGroup) child;
					this.unlinkGroup(group);
					child.applyValue(sample);
					this.deliverGroup(group, workingTime);
				}
				else 
				{
					result = child.evaluate(null, sample);
					if (result > 0) 
					{
						child.applyValue(sample);
					}
				}
				
				if (result >= 0) 
				{
					int updateId = nextId();
					child.update(updateId, null);
				}
			} 
			catch(LinkException edx){}
		}
	}

	public void rewireNode(int trackId, int attachmentId, int slotIndex, int newIndex, Sample sample, long clock) 
	{
		BaseNode node = getNode(trackId);
		if(node == null)
		{
			return;
		}
		
		BaseElement element = node.getChild();
		
		try
		{
			AbstractNode child = element.findByIndex(attachmentId);
			
			if(! (child instanceof NodeGroup) )
			{
				child.onChildRemoved(slotIndex, newIndex, sample);
			}
			else
			{
				NodeGroup group = (NodeGroup) child;
				BaseNode oldNode = group.nodeAt(slotIndex, newIndex);
				// The new node is created before the old one is unlinked, and is then delivered in
				// its place.
				BaseNode newNode = group.createNode(slotIndex, newIndex, sample);
				unlinkNode(oldNode, true);
				deliverNode(newNode, clock);
			}
			
			int updateId = nextId();
			child.update(updateId, null);
		} 
		catch(LinkException edx){}
	}

	/*
	 * Replaces the child element of all nodes of a track with one decoded from the request.
	 */
	public void connectNode(int trackId, MediaRequest frame, long workingTime)
	{
		BaseNode node = getNode(trackId);
		if(node == null)
		{
			return;
		}
		
		// A null, cancelled or not-yet-ready request leaves the track untouched.
		if(frame == null) { return; }
		if(frame.isCancelled()) { return; }
		if(!frame.isReady()) { return; }

		// Skip if there already is a track with the id of the request.
		Integer frameCount = new Integer(frame.getId());
		Object obj = this.tracks.get(frameCount);
		if(obj != null) { return; }
		
		unlinkNode(node, true);

		// retrieve the nodes with that id in the tracks table
		Integer intTrackId = new Integer(trackId);
		Vector nodes = (Vector) this.tracks.get(intTrackId);
		// remove the entry with this id from the table
		this.tracks.remove(intTrackId);
		
		// get element for a new child
		BaseElement newElement = null;
		Enumeration enu = nodes.elements();
		while(enu.hasMoreElements())
		{
			BaseNode groupNode = (BaseNode) enu.nextElement();
			// Only the first node decodes the request and is set to repeat at the request id. The
			// others are finished at that id, and all of them end up sharing the one decoded
			// element.
			if(newElement == null)
			{
				// create a new child from the frame
				newElement = ElementFactory.decode(frame);
				groupNode.repeatAt(frame.getId());
			}
			else
			{
				groupNode.finishAt(frame.getId());
			}
			
			// link to the parent
			groupNode.setChild(newElement);
		}
		
		// Only the primary node is delivered again, and the removed table entry isn't put back
		// here.
		deliverNode(node, workingTime);
	}

	public void rewireAndApply(int linkId, int fromTrackId, int fromAttachId, int toTrackId, int toAttachId)
	{
		// Cancelling first removes any old link under this id, so the new link's history entry
		// takes its place.
		cancelPending(linkId);
		linkNodesWithId(fromTrackId, fromAttachId, toTrackId, toAttachId, linkId);
	}

	public void setRoot(BaseNode node, long clock) 
	{
		BaseElement child = node.getChild();
		// A root whose child isn't a GroupingElement is ignored, and the current graph is kept.
		if(! (child instanceof GroupingElement) )
		{
			return;
		}
		
		synchronized(this.objects)
		{
			this.tracks.clear();
			active_nodes.removeAllElements();
			selectedMovie = node;
			sendEvent(this, 7971, 188, 0, clock);
			config.attachAndRefresh(selectedMovie);

			// Inform the observers.
			byte eventType = (byte)(this.attached ? 2 : 1);
			Enumeration enu = objects.elements();
			while(enu.hasMoreElements())
			{
				SceneObserver obs = (SceneObserver) enu.nextElement();
				obs.onStateChanged(eventType, this);
			}

			this.attached = true;
		}
	}

	public void attachSources(Controller controller, Overlay overlay, SyncSource syncSource, Synchronizer synchronizer) 
	{
		this.controller = controller;
		this.overlay = overlay;
		this.syncSource = syncSource;
		this.synchronizer = synchronizer;
	}

	public void setMuted(boolean newMuted) 
	{
		config.setMuted(newMuted);
		// config always takes the mute, while the host and the muted field follow only when
		// active.
		if (this.active)
		{
			this.muted = newMuted;
			host.setMuted(muted);
		}
	}

    public void setSize(int newWidth, int newHeight) 
    {
		config.setSize(newWidth, newHeight);

		if (this.active) 
		{
			this.width = newWidth;
			this.height = newHeight;
			// Both sizes must be non-negative to mark playing. The host still gets the size either
			// way.
			if (newWidth >= 0 && newHeight >= 0) 
			{
				this.playing = true;
			}
			host.setSize(newWidth, newHeight);
		}
	}

	public void markPending(Object video) 
	{
		this.dirty = true;
	}

	public void restart()
	{
		// Reset
		if (this.selectedMovie != null) 
		{
			this.unlinkNode(this.selectedMovie, true);
			this.selectedMovie = null;
		}
		this.playing = false;

		if (rootObjectClass != null) 
		{
			try 
			{
				// A new sound graph is built on each restart, and if that fails listener becomes
				// null.
				this.listener = (SoundGraph) rootObjectClass.newInstance();
			} 
			catch (Exception e) 
			{
				this.listener = null;
			}
		}
	}

	public void detach() 
	{
		// Clears the four sources set by attachSources and unlinks the listener, but the root and
		// tracks stay.
		this.controller = null;
		this.overlay = null;
		this.syncSource = null;
		this.synchronizer = null;
		this.attached = false;
		this.dirty = false;
		this.needsUpdate = false;
		SoundGraph current = this.listener;
		if (current != null) 
		{
			current.unlink();
			this.listener = null;
		}

	}

	public void flushSync() 
	{
		SyncSource current = this.syncSource;
		if (current != null) 
		{
			current.flushAll();
		}
	}

	/**
	 * Sends an event to the root node, with attributes and a time value when the atom type asks for them.
	 */
	public void sendEvent(Renderer handler, int eventType, int atomType, int actionType, long clock) 
	{
		if(this.selectedMovie != null) 
		{
			// With the atom type 188 used by setRoot, neither bit 0x2 nor bit 0x100 is set, so
			// both values are null. When bit 0x100 is set, the time is whole seconds by integer
			// division, so 2500 becomes 2. The Attributes object goes in both as the attribute
			// argument and as the last argument.
			Attributes press = ((atomType & 2) == 0 ? null : Attributes.create());
			ScaledValue volume = ((atomType & 0x100) == 0 ? null : new ScaledValue(clock / 1000L));
			
			this.selectedMovie.propagate(handler, eventType, atomType, actionType, press, volume, true, config, clock, null, press);
		}
	}

	public void onEvent(MediaNode base) 
	{
	}
}
