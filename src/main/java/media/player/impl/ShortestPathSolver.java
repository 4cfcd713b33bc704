/*
 * Checks a set of segments, each with a minimum and maximum length between two node ids, for
 * consistency, using a 500 by 500 distance matrix. load copies the segments and resets the matrix.
 * solve turns each segment into two edges, closes the matrix with all-pairs shortest paths and
 * reports whether no negative cycle remains. updateEdges and getShortestCost then read results
 * from that matrix. Node ids get matrix rows in order of first use, up to 500.
 */
package media.player.impl;

public class ShortestPathSolver
{
    private BaseSegment[] nodes;
    private int nodeCount;
    /**
     * Row to node id map; only the first indexCount entries are meaningful.
     */
    private int[] nodeIds;
    private int indexCount;
    /**
     * distances[a][b] is the shortest known distance from row a to row b, and 1.0E9 means no path
     * yet.
     */
    private double[][] distances;
    
    public ShortestPathSolver() {
        this.nodes = null;
        this.nodeCount = 0;
        this.nodeIds = null;
        this.indexCount = 0;
        this.distances = null;
        this.nodeIds = new int[500];
        this.distances = new double[500][500];
    }
    
    /**
     * Tightens distances[a][b] to max, but never below the negation of distances[b][a]. Example:
     * with distances[b][a] at 5 and max at -7, max becomes -5 and is stored if it is below the
     * current entry. Returns false when either id cannot get a row.
     */
    private boolean relax(int indexOf, int indexOf2, double max) {
        indexOf = this.indexOf(indexOf);
        indexOf2 = this.indexOf(indexOf2);
        if (indexOf < 0 || indexOf2 < 0) {
            return false;
        }
        if (max < -this.distances[indexOf2][indexOf]) {
            max = -this.distances[indexOf2][indexOf];
        }
        if (max < this.distances[indexOf][indexOf2]) {
            this.distances[indexOf][indexOf2] = max;
        }
        return true;
    }
    
    // All-pairs shortest paths over the distance matrix (Floyd-Warshall).
    private void relaxAll() {
        final int indexCount = this.indexCount;
        for (int i = 0; i < indexCount; ++i) {
            final double[] array = this.distances[i];
            for (int j = 0; j < indexCount; ++j) {
                for (int k = 0; k < indexCount; ++k) {
                    final double[] array2 = this.distances[k];
                    final double n = array2[i] + array[j];
                    if (array2[j] > n) {
                        array2[j] = n;
                    }
                }
            }
        }
    }
    
    public void reset() {
    }
    
    /**
     * Each segment with both ends set gives an edge from end to start weighted by getMinLength and
     * an edge from start to end weighted by the negated getMaxLength; segments with a -1 end are
     * skipped.
     */
    public boolean solve() {
        for (int i = 0; i < this.nodeCount; ++i) {
            final int start = this.nodes[i].getStartNode();
            final int end = this.nodes[i].getEndNode();
            if (start != -1 && end != -1) {
                boolean flag = true;
                final double upper = this.nodes[i].getMinLength();
                final double lower = this.nodes[i].getMaxLength();
                flag = this.relax(end, start, upper);
                flag = this.relax(start, end, -lower);
            }
        }
        return this.hasNoNegativeCycle();
    }
    
    /**
     * Returns the column node id of the largest matrix entry, or -1 when no row exists.
     */
    public int getShortestCost() {
        final int[] array = new int[2];
        this.findWorstPair(array);
        return array[0];
    }
    
    /**
     * Scans the rows in use for the largest entry above -1000000, so any pair still at 1.0E9 beats
     * every finite distance. pair[0] receives the column id and pair[1] the row id, and the result
     * is false when nothing was found.
     */
    private boolean findWorstPair(int[] pair) {
        double max = -1000000.0;
        int column = -1;
        int row = -1;
        for (int i = 0; i < this.indexCount; ++i) {
            for (int j = 0; j < this.indexCount; ++j) {
                if (this.distances[i][j] > max) {
                    max = this.distances[i][j];
                    row = this.nodeIds[i];
                    column = this.nodeIds[j];
                }
            }
        }
        if (pair == null) {
            pair = new int[2];
        }
        pair[0] = column;
        pair[1] = row;
        if (column == -1 || row == -1) {
            return false;
        }
        return true;
    }
    
    // Returns the matrix index of a node id, registering it if new; -1 when the matrix is full.
    private int indexOf(final int nodeId) {
        for (int i = 0; i < this.indexCount; ++i) {
            if (this.nodeIds[i] == nodeId) {
                return i;
            }
        }
        if (this.indexCount == 500) {
            return -1;
        }
        this.nodeIds[this.indexCount++] = nodeId;
        return this.indexCount - 1;
    }
    
    private boolean hasNoNegativeCycle() {
        this.relaxAll();
        return !this.hasNegativeCycle();
    }
    
    // A diagonal entry below -1.0 means the constraints cannot all be met.
    private boolean hasNegativeCycle() {
        for (int i = 0; i < this.indexCount; ++i) {
            final double n = this.distances[i][i];
            if (n < 0.0 && n < -1.0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the array is cloned; the segments are shared, and updateEdges writes bounds back into
     * them.
     */
    public boolean load(final BaseSegment[] nodes) {
        this.nodeCount = nodes.length;
        this.nodes = (BaseSegment[])nodes.clone();
        this.indexCount = 0;
        this.initDistances();
        return true;
    }
    
    /**
     * Resets all 500 by 500 cells, not just the rows in use, to 1.0E9 with a zero diagonal, so a
     * new load forgets earlier distances.
     */
    private void initDistances() {
        for (int i = 0; i < 500; ++i) {
            for (int j = 0; j < 500; ++j) {
                this.distances[i][j] = 1.0E9;
            }
        }
        for (int k = 0; k < 500; ++k) {
            this.distances[k][k] = 0.0;
        }
    }
    
    /**
     * Per segment, the negated distance from start to end becomes the lower bound when it exceeds
     * getMaxLength, and the distance from end to start becomes the upper bound when it is below
     * getMinLength.
     */
    public void updateEdges() {
        for (int i = 0; i < this.nodeCount; ++i) {
            final BaseSegment baseSegment = this.nodes[i];
            final int indexOf = this.indexOf(baseSegment.getStartNode());
            final int indexOf2 = this.indexOf(baseSegment.getEndNode());
            final double n = -this.distances[indexOf][indexOf2];
            if (n > baseSegment.getMaxLength()) {
                baseSegment.setLowerBound(n);
            }
            final double n2 = this.distances[indexOf2][indexOf];
            if (n2 < baseSegment.getMinLength()) {
                baseSegment.setUpperBound(this.distances[indexOf2][indexOf]);
            }
        }
    }
}
