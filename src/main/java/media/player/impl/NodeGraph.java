package media.player.impl;

import java.util.Vector;

public class NodeGraph implements SoundGraph {
    private static NodeGraph instance = null;
    private NodeGraph parent = null;
    private ShortestPathSolver solver = null;
    private Vector nodes = null;
    private Vector edges = null;
    private Vector pending = null;
    private boolean solved = false;
    private double lastStep = 0.0d;
    private int nodeCount = 0;
    private double duration = 0.0d;

    public NodeGraph() {
        this.nodes = new Vector();
        this.edges = new Vector();
        this.pending = new Vector();
        this.solved = false;
        this.nodeCount = 0;
        setParent(getInstance());
        setInstance(this);
    }

    private void attachSuccessor(SegmentGroup[] groupRef, SoundSegment segment) {
        if (groupRef == null) {
            groupRef = new SegmentGroup[1];
        }
        if (groupRef[0] == null) {
            if (segment.getStartGroup() == null) {
                groupRef[0] = newNode();
                groupRef[0].addStartSegment(segment);
            } else {
                groupRef[0] = segment.getStartGroup();
            }
        } else if (segment.getStartGroup() == null) {
            groupRef[0].addStartSegment(segment);
        } else {
            groupRef[0] = mergeNodes(groupRef[0], segment.getStartGroup());
            segment.setStartGroup(groupRef[0]);
        }
    }

    private void attachPredecessor(SegmentGroup[] groupRef, SoundSegment segment) {
        if (groupRef == null) {
            groupRef = new SegmentGroup[1];
        }
        if (groupRef[0] == null) {
            if (segment.getEndGroup() == null) {
                groupRef[0] = newNode();
                groupRef[0].addEndSegment(segment);
            } else {
                groupRef[0] = segment.getEndGroup();
            }
        } else if (segment.getEndGroup() == null) {
            groupRef[0].addEndSegment(segment);
        } else {
            groupRef[0] = mergeNodes(groupRef[0], segment.getEndGroup());
            segment.setEndGroup(groupRef[0]);
        }
    }

    private void attachBoth(SegmentGroup[] endGroupRef, SegmentGroup[] startGroupRef, SoundSegment segment) {
        attachPredecessor(endGroupRef, segment);
        attachSuccessor(startGroupRef, segment);
    }

    public void solveItem(SoundGroup group) {
        SoundSegment segment = null;
        SoundSegment item = getOrCreateItem(group);
        boolean enabled = group.enabled.getValue();
        boolean volume = group.volume.getValue();
        boolean gate = group.gate.getValue();
        Consumer[] childSources = group.getChildSources();
        double span = 0.0d;
        SegmentGroup[] endGroup = new SegmentGroup[1];
        SegmentGroup[] startGroup = new SegmentGroup[1];
        if (enabled || volume) {
            for (int i = 0; i < childSources.length; i++) {
                segment = getOrCreateItem(childSources[i]);
                if (segment.getDuration() > span) {
                    span = segment.getDuration();
                }
                if (enabled) {
                    attachPredecessor(endGroup, segment);
                } else if (segment.getEndGroup() == null) {
                    newNode().addEndSegment(segment);
                }
                if (volume) {
                    attachSuccessor(startGroup, segment);
                } else if (segment.getStartGroup() == null) {
                    newNode().addStartSegment(segment);
                }
            }
            if (endGroup[0] == null) {
                endGroup[0] = newNode();
            }
            endGroup[0].addEndSegment(item);
            if (startGroup[0] == null) {
                startGroup[0] = newNode();
            }
            startGroup[0].addStartSegment(item);
        } else if (gate) {
            // chain the children one after another
            for (int i = 0; i < childSources.length; i++) {
                segment = getOrCreateItem(childSources[i]);
                span += segment.getDuration();
                attachBoth(endGroup, startGroup, segment);
                endGroup[0] = startGroup[0];
                startGroup[0] = null;
            }
            if (segment != null) {
                segment.getStartGroup().addStartSegment(item);
                getOrCreateItem(childSources[0]).getEndGroup().addEndSegment(item);
            }
        }
        item.setDuration(span);
        float[] values = group.sendBus.getValues();
        boolean hasValuePerChild = childSources.length == values.length;
        for (int i = 0; i < childSources.length; i++) {
            SoundSegment childSegment = getOrCreateItem(childSources[i]);
            childSegment.addDependent(group);
            if (hasValuePerChild) {
                childSegment.raiseMaxGain(values[i]);
            }
        }
    }

    private SegmentGroup newNode() {
        SegmentGroup group = new SegmentGroup(this.nodeCount++, this);
        this.nodes.addElement(group);
        return group;
    }

    public boolean removeNode(SegmentGroup group) {
        return this.nodes.removeElement(group);
    }

    public void unlink() {
        NodeGraph graph = getInstance();
        if (graph != this) {
            while (graph != null) {
                if (graph.getParent() == this) {
                    graph.setParent(getParent());
                    return;
                }
                graph = graph.getParent();
            }
            return;
        }
        setInstance(getParent());
    }

    private void updateNodes(double time) {
        int count = getNodeCount();
        for (int i = 0; i < count; i++) {
            ((SegmentGroup) this.nodes.elementAt(i)).updateTime(time);
        }
    }

    public void setDuration(double newDuration) {
        this.duration = newDuration;
        int size = this.pending.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                solveItem((SoundGroup) this.pending.elementAt(i));
            }
            this.pending.removeAllElements();
            if (this.solver != null) {
                this.solver.load(collectTypedItems());
            }
        }
        if (!this.solved) {
            trySolve();
        } else {
            updateNodes(getDuration() / 1000.0d);
        }
    }

    private SegmentGroup findNodeById(int id) {
        int count = getNodeCount();
        for (int i = 0; i < count; i++) {
            if (((SegmentGroup) this.nodes.elementAt(i)).getId() == id) {
                return (SegmentGroup) this.nodes.elementAt(i);
            }
        }
        return null;
    }

    public double getDuration() {
        return this.duration;
    }

    public int getNodeCount() {
        return this.nodes.size();
    }

    public SoundSegment getOrCreateItem(Consumer consumer) {
        SoundSegment soundSegment = (SoundSegment) consumer.getUserData();
        if (soundSegment == null) {
            soundSegment = new SoundSegment(this, consumer);
            this.edges.addElement(soundSegment);
        }
        return soundSegment;
    }

    public int getEdgeCount() {
        return this.edges.size();
    }

    public NodeGraph getParent() {
        return this.parent;
    }

    public static NodeGraph getInstance() {
        return instance;
    }

    private BaseSegment[] collectTypedItems() {
        int edgeCount = getEdgeCount();
        if (edgeCount == 0) {
            return new BaseSegment[0];
        }
        int matches = 0;
        for (int i = 0; i < edgeCount; i++) {
            if (((SoundSegment) this.edges.elementAt(i)).getSource() instanceof MediaNode) {
                matches++;
            }
        }
        BaseSegment[] baseSegmentArr = new BaseSegment[matches];
        int next = 0;
        for (int i = 0; i < edgeCount; i++) {
            if (((SoundSegment) this.edges.elementAt(i)).getSource() instanceof MediaNode) {
                baseSegmentArr[next] = (BaseSegment) this.edges.elementAt(i);
                next++;
            }
        }
        return baseSegmentArr;
    }

    public SegmentGroup mergeNodes(SegmentGroup target, SegmentGroup source) {
        if (target == source) {
            return target;
        }
        if (target == null) {
            return source;
        }
        if (source == null) {
            return target;
        }
        for (int i = 0; i < source.getEndCount(); i++) {
            target.addEndSegment(source.getEndSegment(i));
        }
        for (int i = 0; i < source.getStartCount(); i++) {
            target.addStartSegment(source.getStartSegment(i));
        }
        if (removeNode(source)) {
            return target;
        }
        return null;
    }

    private void setParent(NodeGraph graph) {
        this.parent = graph;
    }

    private void setInstance(NodeGraph graph) {
        instance = graph;
    }

    private boolean trySolve() {
        if (this.solved) {
            return false;
        }
        if (getNodeCount() == 0) {
            return false;
        }
        if (this.solver == null) {
            this.solver = new ShortestPathSolver();
        }
        if (!this.solver.load(collectTypedItems())) {
            return false;
        }
        if (!this.solver.solve()) {
            return false;
        }
        SegmentGroup target = findNodeById(this.solver.getShortestCost());
        if (target == null) {
            return false;
        }
        this.solver.updateEdges();
        this.lastStep = getDuration() / 1000.0d;
        target.setTime(this.lastStep);
        this.solved = true;
        return true;
    }

    public void addPending(SoundGroup group) {
        if (group == null) {
            return;
        }
        this.pending.addElement(group);
    }

    @Override
    public void onPending(SoundGroup group) {
    }

    public void finishSolve() {
        boolean found = this.solver.solve();
        if (!found) {
            this.solver.reset();
        }
        this.solver.updateEdges();
    }
}
