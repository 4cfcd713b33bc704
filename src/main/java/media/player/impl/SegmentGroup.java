package media.player.impl;

import java.util.Vector;

/** A node of the sound graph: the segments that start and end at one point in time. */
public class SegmentGroup {
	private final int id;
	private final NodeGraph graph;
	private final Vector startSegments = new Vector();
	private final Vector endSegments = new Vector();
	private double time = 0;

	public SegmentGroup(int id, NodeGraph graph) {
		this.id = id;
		this.graph = graph;
	}

	public int getId() {
		return id;
	}

	public void addStartSegment(SoundSegment segment) {
		if (!startSegments.contains(segment))
			startSegments.addElement(segment);
		segment.setStartGroup(this);
	}

	public void addEndSegment(SoundSegment segment) {
		if (!endSegments.contains(segment))
			endSegments.addElement(segment);
		segment.setEndGroup(this);
	}

	public int getStartCount() {
		return startSegments.size();
	}

	public SoundSegment getStartSegment(int index) {
		return (SoundSegment) startSegments.elementAt(index);
	}

	public int getEndCount() {
		return endSegments.size();
	}

	public SoundSegment getEndSegment(int index) {
		return (SoundSegment) endSegments.elementAt(index);
	}

	/** The segments that start here. */
	public int size() {
		return startSegments.size();
	}

	public SoundSegment get(int index) {
		return getStartSegment(index);
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	/** Moves the node to the time and updates the segments that start here. */
	public void updateTime(double time) {
		this.time = time;
		for (int i = 0; i < startSegments.size(); i++)
			getStartSegment(i).update(time);
	}
}
