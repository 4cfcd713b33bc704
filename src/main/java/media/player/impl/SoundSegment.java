package media.player.impl;

import java.util.Vector;

/**
 * A BaseSegment with accompanying source Node.
 *
 */

public class SoundSegment extends BaseSegment {

  private double time = 0.0;
  private double offset = 0.0;
  private double duration = 0.0;
  private double scaledDuration = 0.0;
  private boolean ready = false;
  private boolean finished = false;
  private boolean pendingUpdate = false;

  private SegmentGroup endGroup = null;
  private SegmentGroup startGroup = null;
  private NodeGraph owner = null;
  private float maxGain = 0.0f;

  private Consumer source = null;
  private Vector dependents = null;

  /**
   * Constructs a segment for the given source.
   *
   * @param graph
   * @param source
   */
  public SoundSegment(NodeGraph graph, Consumer source) {
  // source must be non-null, and the segment registers itself as its user data. SoundGroup sources
  // get bounds 0 to 1000000 and are marked finished and pending at once.
  dependents = new Vector();

  owner = graph;
  this.source = source;
  source.setUserData(this);
  time = -1.0;
  maxGain = -1.0f;

  if (source instanceof SoundGroup) {
    setLowerBound(0.0);
    setUpperBound(1000000);
    duration = 1000000.0;
    markFinished();
    markPending();
  }
  else if (source instanceof MediaNode) {
    MediaNode n = (MediaNode)source;
    if (n.isIndexed())
      markFinished();

    double dur = n.rollAttr.getValue();
    float[] ab = n.translateAttr.getValues();
    // translateAttr must hold at least two values.
    double lower = ab[0];
    double upper = ab[1];

    // Convert to seconds.
    if ((dur <= 0.0) || (lower > 1.0) || (upper < 1.0)) {
      dur = 0.0;
    }
    else {
      lower = lower * dur;
      upper = upper * dur;
    }
    setDuration(dur);
    setLowerBound(lower);
    setUpperBound(upper);
  }

  // scaledDuration equals duration until update recalculates it.
  scaledDuration = duration;
  }

  /**
   * Adds a group that is dispatched to the source on each update.
   *
   *@param  group  The dependent group
   */
  public void addDependent(SoundGroup group) {
    dependents.addElement(group);
  }

  /**
   *  Sets the startGroup attribute of the SegmentValue object
   *
   *@param  startGroup  The new startGroup value
   */
  public void setStartGroup(SegmentGroup startGroup) {
    this.startGroup = startGroup;
    if (startGroup != null)
      startGroupId = startGroup.getId();
    else
      startGroupId = -1;
  }

  public void reset() {
}
  /**
   *
   * @return
   */
  public boolean checkFinished() {
    // Once finished, the segment stays finished. For a MediaNode the flag follows isActive until
    // that first returns true; any other source counts as finished.
    if (finished)
      return true;

    if (source instanceof MediaNode) {
    finished = ((MediaNode)source).isActive();
      return finished;
    }
    return true;
  }

  public void setPosition(double position) {
    // All bound checks return false until the next update sets ready again.
    ready = false;
    time = position;
    if (source != null) {
      if (source instanceof MediaNode)
        ((MediaNode)source).reset();
      else if (source instanceof SoundGroup)
        ((SoundGroup)source).stop();
    }

    // The position is taken relative to the offset of the last update. Duration and both bounds
    // collapse to that same value.
    double dur = position-offset;

    setDuration(dur);
    setLowerBound(dur);
    setUpperBound(dur);
  }

  /**
   *  Gets the scaledDuration attribute of the SoundSegment object
   *
   *@return    The scaledDuration value
   */
  public double getScaledDuration() {
    return scaledDuration;
  }

  /**
   *  Gets the startGroup attribute of the SegmentValue object
   *
   *@return    The startGroup value
   */
  public SegmentGroup getStartGroup() {
    return startGroup;
  }

  /**
   * Checks whether the given time has reached the lower bound.
   *
   * @param seconds
   * @return
   */
  public boolean clampTo(double seconds, double[] out) {
    // out[0] is written only when this returns true, so out needs at least one element.
    boolean clamped = ready && (seconds >= getLowerBound());
    if (clamped)
      out[0] = getLowerBound();
    return clamped;
  }

  /**
   * Checks whether the given time has reached the end time.
   *
   *@return    true if ready and at or after the end
   */
  public boolean isAfterEnd(double seconds, double[] out) {
    return ready && seconds >= getEndTime();
  }

  /**
   * Checks whether the given time has reached the upper bound.
   *
   * @param seconds
   * @return
   */
  public boolean isAfterUpper(double seconds) {
    return ready && seconds >= getUpperBound();
  }

  public boolean isReady() {
    return ready;
  }

/**
 * Marks the segment as finished.
 */
  public void markFinished() {
    finished = true;
  }

  /**
   *  Sets the pendingUpdate attribute of the SoundSegment object
   */
  public void markPending() {
    pendingUpdate = true;
  }

  /**
   *  Sets the endGroup attribute of the SegmentValue object
   *
   *@param  endGroup  The new endGroup value
   */
  public void setEndGroup(SegmentGroup endGroup) {
    this.endGroup = endGroup;
    if (endGroup != null)
      endGroupId = endGroup.getId();
    else
      endGroupId = -1;
  }

  //--------------------------------------------------------------------
// Methods.
//--------------------------------------------------------------------

  public double getDuration() {
    return duration;
  }

/**
 * Gets the endTime attribute of the SoundSegment object
 *
 * @return   The endTime value
 */
  private double getEndTime() {
    return offset+duration;
  }

/**
 * Gets the lowerBound attribute of the SoundSegment object
 *
 * @return   The lowerBound value
 */
  private double getLowerBound() {
    return offset+getMaxLength();
  }

  public float getMaxGain() {
    return maxGain;
  }

/**
 * Gets the endGroup attribute of the SoundSegment object
 *
 * @return   The endGroup value
 */
  public SegmentGroup getEndGroup() {
    return endGroup;
  }

/**
 * Gets the offset attribute of the SoundSegment object
 *
 * @return   The offset value
 */
  public double getOffset() {
    return offset;
  }

/**
 * Gets the source attribute of the SoundSegment object
 *
 * @return   The source value
 */
  public Consumer getSource() {
    return source;
  }

/**
 * Gets the upperBound attribute of the SoundSegment object
 *
 * @return   The upperBound value
 */
  private double getUpperBound() {
    return offset+getMinLength();
  }

  /**
   * Sets the duration attribute of the SoundSegment object
   *
   * @param duration  The new Duration value
   * @return
   */
  public double setDuration(double duration) {
    this.duration = duration;
    return duration;
  }

  /**
   * Keeps the running maximum. The constructor starts it at -1, so any non-negative gain replaces
   * it.
   */
  public void raiseMaxGain(float gain) {
    if (maxGain < gain)
      maxGain = gain;
  }

  /**
   * Updates the rate of a sound segment.
   *
   * @param virtualTime  The absolute time in seconds.
   */
  public void update(double virtualTime) {
    // A start group must have been set, or the loop below throws.
    offset = virtualTime;
    float gain = 1.0f;
    float maxg = getMaxGain();
    double dur = getDuration();
    scaledDuration = dur;

    double upper = getMinLength();
    double lower = getMaxLength();
    SegmentGroup start = getStartGroup();
    // Among ready segments in the start group, the one with the highest max gain sets
    // scaledDuration; on a tie, the later one wins. scaledDuration then makes this segment end
    // where that one ends, measured from virtualTime.
    for (int i = 0; i < start.size(); i++) {
      SoundSegment nextpause = (SoundSegment)start.get(i);
      if (nextpause.isReady()) {
         if (nextpause.getMaxGain() >= maxg) {
           maxg = nextpause.getMaxGain();
           scaledDuration = nextpause.getScaledDuration() +
           nextpause.getOffset() - virtualTime;
         }
      }
    }

    // Clamps into the range from min length to max length, then pulls 10% of the range back
    // inside. Example: min 2, max 4 and a scaled value of 1 give 2.2.
    if (scaledDuration < upper) {
      scaledDuration = upper;
      if (upper < lower)
        scaledDuration += 0.1f*(lower-upper);
    }
    else if (scaledDuration > lower) {
      scaledDuration = lower;
      if (upper < lower)
        scaledDuration -= 0.1f*(lower-upper);
    }

    // Gain is duration over scaled duration, and a zero scaled duration leaves it at 1. Example:
    // dur 3 and scaled 2 give 1.5.
    if (scaledDuration != 0)
      gain = (float)(dur/scaledDuration);

    if (source != null) {
      if (source instanceof MediaNode) {
        ((MediaNode)source).setClampedValue(gain);
      }
      else if (source instanceof SoundGroup) {
        ((SoundGroup)source).setGain(gain);
      }

      // Run depending clamps.
      for (int i = 0; i < dependents.size(); i++) {
        SoundGroup sg = (SoundGroup)dependents.elementAt(i);
        // Each dependent group publishes an event only if this source is one of its direct
        // children.
        sg.dispatchTo(getSource());
      }
    }
    // ready is set only after the gain has been pushed to the source and dependents.
    ready = true;
  }
}
