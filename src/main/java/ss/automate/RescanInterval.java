/*
 * Keeps a rescan schedule: a chosen interval from a fixed menu and a daily start hour. From these
 * it computes the next scan time, aligned to today's start hour. The next time is held in
 * nextTime, and any change to the interval or hour resets it to 0 so it is worked out again.
 * needScan is polled to ask whether a scan is due. setWorking marks when a scan starts and ends,
 * and the end of a scan moves the schedule forward.
 */
package ss.automate;

import java.util.ArrayList;
import java.util.Date;

import ss.supersync.SuperSyncConstants;
import ss.util.log.DebugLog;

public class RescanInterval {
  
  /**
   * Pairs a duration in milliseconds with its display label; compareTo orders entries by duration.
   */
  private class Interval implements Comparable< Interval >
  {
    private final long msInterval;
    private final String name;
    
    Interval(long m, String name)
    {
      msInterval = m;
      this.name = name;
    }

    public int compareTo(Interval that)
    {
      return Long.valueOf(msInterval).compareTo(that.msInterval);
    }
    
    @Override
    public String toString()
    {
      return name;
    }
  }      
    
  private int startHour = 3;
  private int startMinute = 0;
  private int index = -1;
  private long ms;

  ArrayList<Interval> list;
  
  /**
   * Index 0 is always Off. When the dev-only flag is set, a 5-minute entry comes next, which
   * shifts every later index up by one.
   */
  public RescanInterval() {
    
    list = new ArrayList<Interval>();

    list.add(new Interval(0, "Off"));
    
    long min = 1000 * 60;
    
    if (SuperSyncConstants.supersync_dev_only) {
      Interval iv = new Interval(min * 5, "5 Minutes");
      list.add(iv);
    }
    
    long h = min * 60;
    
    list.add(new Interval(h * 1, "Every Hour"));
    list.add(new Interval(h * 2, "Every 2 Hours"));
    list.add(new Interval(h * 4, "Every 4 Hours"));
    list.add(new Interval(h * 6, "Every 6 Hours"));
    list.add(new Interval(h * 12, "Every 12 Hours"));
    list.add(new Interval(h * 24, "Every Day"));
    list.add(new Interval(h * 48, "Every Other Day"));
    list.add(new Interval(h * 24 * 7, "Every Week"));
    
  }
  
  public ArrayList<Interval> values() {
    return list;
  }
  
  /**
   * Labels come out in list order, so a label's position matches the index that setIntervalIndex
   * expects.
   */
  public String[] getIntevalStringArray()
  {
    String[] s = new String[values().size()];
    
    int x = 0;
    for(Interval i: list) {
      s[x++] = i.name;
    }
    
    return s;
  }
  
  static String[] kStartHours = { 
    
    "12AM",
    "1 AM",
    "2 AM", 
    "3 AM",
    "4 AM",
    "5 AM",
    "6 AM",    
    "7 AM",
    "8 AM",
    "9 AM",
    "10AM",
    "11AM",    
    "12PM",
    "1 PM",
    "2 PM",
    "3 PM",
    "4 PM",
    "5 PM",
    "6 PM",
    "7 PM",
    "8 PM",
    "9 PM",
    "10PM",
    "11PM"
    
  };
  
  public static String[] getStartHoursStringArray()
  {
    return kStartHours;
  }
  
  /**
   * An index of -1 means unset and 0 means Off, so only an index above 0 enables scanning.
   */
  public boolean enabled()
  {
    if (index > 0)
      return true;
    return false;
  }
  
  /**
   * Zeroing nextTime makes the next getNextTime or advanceTime call rebuild the schedule from the
   * start hour.
   */
  protected void changed()
  {
    nextTime = 0;
  }
  
  public int getStartHour()
  {
    return startHour;
  }
  
  public void setStartHour(int h)
  {
    assert(h >= 0 && h < 24);
    if (h >= 0 && h < 24 && startHour != h) {
      startHour = h;
      changed();
    }
  }
  
  long getInterval()
  {
    return ms;
  }
  
  /**
   * Looks for an entry whose duration matches exactly. For example, 7200000 finds "Every 2 Hours"
   * at index 2, or at index 3 with the dev entry. changed runs only if the duration differs from
   * the current one.
   */
  public boolean setInterval(long l)
  {
    {
      
      int c = -1;
      int x = 0;
      for(Interval i: list) {
        if (i.msInterval == l) {
          c = x;
          break;
        }
        x++;
      }
      
      if (c != -1) {
        index = c;
        if (ms != l)
        {
          ms = l;
          changed();
        }
        return true;
      }
      else {
        DebugLog.println("unable to set interval to " + l + " from list.");
        return false;
      }
        
    }
  }
  
  public void setIntervalIndex(int i)
  {
    if (index != i)
    {
      // shouldn't really have to check. but okay:
      try {
        // list.get throws for an index out of range before ms or index are assigned, so that case
        // leaves the state unchanged.
        Interval v = list.get(i);
        ms = v.msInterval;
        index = i;
        
        if (ms == 0) {
          new Exception("set to zero").printStackTrace();
        }
        
        changed();
      }
      catch (Throwable th) {
        th.printStackTrace();
        assert(false);
      }
    }
  }
  
  public int getIntervalIndex()
  {
    assert(index != -1);
    return index;
  }
  

  long lastTime = 0;
  long nextTime = 0;

  /**
   * If a schedule exists, it steps forward one interval and drops it if the result is already
   * past. Otherwise it starts from today's start hour in local time.
   */
  private long advanceTime()
  {
    assert(enabled());
    long interval = getInterval();

    if (!enabled())
      return 0;
    
    if (nextTime != 0) {
      nextTime += interval;
      if (nextTime < System.currentTimeMillis())
        nextTime = 0;
    }
    
    if (nextTime == 0) {
      // the interval should divide a day evenly
      long ok = 86400000L % interval;
      assert(ok == 0);
      assert(interval != 0);
      
      // start time today:
      Date now = new Date();
      Date startTime = new Date(now.getYear(), now.getMonth(), now.getDate(), startHour, startMinute);
      
      // advance to future:
      nextTime = startTime.getTime();
      // Example: start at 3:00 with a 4-hour interval and now at 10:30 gives 3:00, 7:00, then
      // 11:00.
      while (nextTime < now.getTime()) {
        nextTime += interval;
      }
      
    }
    
    assert(nextTime > 0);
    
    Date next = new Date(nextTime);
    
    System.err.println("Next scheduled time: " + next);
    
    return nextTime;
  }
  
  
  public long getNextTime()
  {
    assert(index != -1);
    
    if (!enabled())
      return 0;
    
    if (nextTime == 0)
      advanceTime();
    
    return nextTime;
      
  }
  
  /**
   * This is true only when no scan is running, scanning is enabled and the current time is past
   * nextTime.
   */
  public boolean needScan()
  {
    if (isWorking())
      return false;
    
    if (!enabled())
      return false;
    
    
    long next = getNextTime();
    if (next == 0)
      return false;
    
    if (nextTime == 0) {
      advanceTime();
    }
    assert(nextTime != 0);
    
    if (System.currentTimeMillis() > nextTime)
      return true;
    
    return false;
  }
  


  private boolean working = false;
  
  public boolean isWorking()
  {
    return working;
  }
  
  /**
   * When a scan starts, lastTime takes the scheduled time if there is one, else the current time.
   * When it finishes, advanceTime sets the next slot.
   */
  protected void setWorking(boolean working)
  {
    synchronized(this) {
      this.working = working;    
    }
    
    if (!working) {
      
      // if working exited, advance time:
      advanceTime();
      
    }
    else {
      
      // mark the time scan actually run:
      lastTime = (nextTime != 0? nextTime : System.currentTimeMillis());

    }
  }
  
}
