package ss.util;

import java.util.Date;

import ss.util.log.DebugLog;

/**
 * The task repeats automatically after the given time interval elapsed. Example:
 * class PeriodicEventEx extends PeriodicEvent
 * {
 * PeriodicEventEx(int seconds)
 * {
 * super(seconds, "example scrape");
 * }
 * boolean runTask()
 * {
 * ... do task...
 * return STOP; // (-OR-) return REPEAT
 * }
 * }
 * PeriodicEventEx event = new PeriodicEventEx(60);
 * event.setIntervalMinutes(1);
 * event.runTaskIn(30); // (optionally: start task in 30 seconds)
 * event.start();
 */

public abstract class PeriodicEvent extends Thread {
    /**
     * on task completion quit the repeating.
     */
    static public final boolean STOP = true;
    /**
     * on task completion schedule next time and continue.
     */
    static public final boolean REPEAT = false;

    /**
     * Seconds on the NuUtils.now() clock; 0 means nothing is scheduled, and sleepUntilTime then
     * waits in 60-second slices until a time is set.
     */
    long nextTime = 0; // in seconds
    protected Date lastTime = null;
    long lastTook = 0; // in ms

    protected Object sleepWaiter = new Object();
    protected volatile boolean quit = false;

    // state values
    public static final int kStarting = 1;
    public static final int kSleeping = 2;
    public static final int kExecuting = 3;
    public static final int kStopped = 4;

    final static String[] stateStr = {"Unknown", "Starting", "Sleeping",
            "Executing", "Stopped"};

    /**
     * Volatile because other threads read it in quit(), running() and toString() while the event
     * thread changes it.
     */
    volatile int state = kStarting;

    public int periodicState() {
        return state;
    }

    public String getStateString() {
        // Indexes stateStr directly: kStarting..kStopped (1..4) match array positions 1..4, and
        // slot 0 is never set by the code shown.
        return stateStr[state];
    }

    Throwable lastException = null;
    int interval = 0; // interval in seconds, default to never run (0)
    long consecutiveBad = 0; // number of failures since the last successful run
    Date lastGoodDate = null;
    long lastStartTime = 0;
    boolean enabled = true;
    private int timeout = 0;
    private boolean debug = false;
    TaskThread taskThread = null;

    protected long good = 0;
    protected long bad = 0;
    protected long busy = 0;
    protected long count = 0;
    protected long aborts = 0;
    protected long kills = 0;

    public int shortBadInterval = -1;
    String whyStopped = "";
    String lastResultString = null;

    protected boolean synchWithClock = false;

    /**
     * setup a periodic event.
     *
     * @param intervalSeconds
     *            number of seconds between each execution of the event.
     * @param name
     *            name of event, used for debug purposes
     */
    public PeriodicEvent(int intervalSeconds, String name) {
        setName(name);
        setIntervalSeconds(intervalSeconds);
    }

    /**
     * Same as above, but with the time of the first execution (in
     *
     * @param firstActionTime
     *            seconds from start) can be specified
     */
    public PeriodicEvent(int intervalSeconds, String name, int firstActionTime) {
        setName(name);
        setIntervalSeconds(intervalSeconds);

        // A first time is set only for a nonzero interval; a negative firstActionTime keeps the
        // schedule from setIntervalSeconds.
        if (intervalSeconds != 0 && firstActionTime >= 0)
            nextTime = NuUtils.now() + firstActionTime;
    }

    private static int quitCount = 0;

    /**
     * interrupt the sleep and allow a pending action to run immediately.
     */
    public void wake() {
        synchronized (sleepWaiter) {
            sleepWaiter.notifyAll();
        }
    }

    /**
     * quit event repeating, will terminate the thread.
     */
    public void quit() {
        // Forces debug on, so the task's shutdown is logged even if debugging was off.
        EventTimer tm = new EventTimer();
        quitCount++;

        debug = true;
        quit = true;
        if (whyStopped.length() == 0)
            whyStopped = "quit called on periodic event.. ";
        if (debug)
            DebugLog.println("stopping Periodic Event " + getName());

        if (taskThread!=null && taskThread.isAlive())
            taskThread.quit();

        // Polls at most 10 times, 500 ms apart, so the caller blocks about 5 seconds at most;
        // wake() each pass lets a sleeping thread see quit.
        for (int x = 0; x < 10; x++) {
        	// if it has not started up, it will never do so
            if (!isAlive() || state == kStopped)
                break;
            try {
                wake();
                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }

            // Progress is logged only from the fifth pass on, after about 2.5 seconds of waiting.
            if (x > 3) {
                DebugLog.println("Waiting for periodic event '" + getName()
                        + "' to quit: " + stateString() + " alive:"
                        + this.isAlive()+ " alive:"
                        + this.isAlive());
            }
        }

        quitCount--;
        if (state != kStopped)
            DebugLog.report("*** Unable to quit " + getName() + " gracefully.");

        DebugLog.println(tm.reportString("Quit periodic event " + getName()));
        // A nonzero count means another quit() call is still waiting for its event to stop.
        if (quitCount != 0)
            DebugLog.println("PE QuitCount = " + quitCount);
    }

    /**
     * sleep for at most the number of milliseconds given, but is interruptable.
     *
     * @param ms
     *            number of milliseconds to sleep.
     * @throws Exception
     *             if the quit request is issued while sleeping
     */
    public void sleepFor(long ms) throws Exception {
        // The remaining time is recomputed from a fixed deadline, so wake() calls and spurious
        // wakeups do not shorten the sleep; only quit or an interrupt ends it early.
        long stop = System.currentTimeMillis() + ms;
        long remain = ms;
        while (remain > 0) {
            if (quit)
                throw new Exception("Quit");

            try {
                synchronized (sleepWaiter) {
                    sleepWaiter.wait(remain);
                }
            } catch (InterruptedException ie) {
                // Rethrown so TaskThread.quit(), which interrupts, ends a task blocked here.
                throw ie;
            }
            remain = stop - System.currentTimeMillis();
        }
    }

    /**
     * true if the thread is still running.
     */
    public boolean running() {
        if (state != kStopped)
            return true;
        return false;
    }

    /**
     * true if the event is still running a task.
     */
    public boolean isExecuting() {
        if (state == kExecuting)
            return true;
        return false;
    }

    /**
     * randomize the time of the first event.
     */
    public void ranomizeFirstTaskTime(int min, int max) {
        // Picks a start between min (inclusive) and max (exclusive) seconds from now; e.g. min 10,
        // max 70 gives 10..69, and min == max gives exactly min.
        int i = (int) (Math.random() * (max - min)) + min;
        nextTime = NuUtils.now() + i;
    }

    /**
     * return the string describing the current state.
     */
    public String stateString() {
        switch (state) {
            case kStarting:
                return "Starting";
            case kSleeping:
                return "Waiting";
            case kExecuting:
                return "Executing";
            case kStopped:
                return "Stopped";
        }
        return "Unknown state!";
    }

    private void setNextTime() {
        if (interval > 0) {
            nextTime = NuUtils.now() + interval;
            // Aligns only when the interval divides a day evenly. E.g. interval 10800 (3 h) at
            // 10:20 local: secondsToday 37200, offset 37200 % 10800 = 4800, next run now+6000 s,
            // i.e. 12:00.
            if (synchWithClock) {
                final int ok = (86400 % interval);
                if (ok == 0) {
                    Date now = new Date();
                    // Local midnight of today, so the alignment follows local wall-clock time.
                    Date midnight = new Date(now.getYear(), now.getMonth(), now
                            .getDate());
                    long msToday = now.getTime() - midnight.getTime();
                    long secondsToday = msToday / 1000;
                    long offset = secondsToday % interval;
                    nextTime -= offset;
                }
            }
        } else
            nextTime = 0;
    }

    /**
     * enable or disable processing of this event.
     */

    public void setEnabled(boolean v) {
        if (v != enabled) {
            enabled = v;
        }
    }

    public boolean isStopped() {
        return quit;
    }

    /**
     * return true if the event is currently enabled.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public String lastError() {
        if (lastException != null)
            return lastException.toString();
        return null;
    }

    public String lastExceptionStackTrace(String lf) {
        if (lastException != null)
            return lastException.toString() + lf
                    + DebugLog.stackTrace(lastException, lf);
        return null;
    }

    public Throwable lastException() {
        return lastException;
    }

    /**
     * set the number of seconds between event repeats.
     */

    public void setIntervalSeconds(int v) {
        if (v != interval) {
            // Same monitor as runTaskIn, so the interval and nextTime are replaced together.
            synchronized (this) {
                interval = v;
                setNextTime();
            }
            // Wakes the sleeper so it recomputes its wait from the new nextTime.
            if (state == kSleeping)
                wake();
        }
    }

    /**
     * set the number of minutes between event repeats.
     */
    public void setIntervalMinutes(int v) {
        setIntervalSeconds(v * 60);
    }

    /**
     * get the number of seconds between event repeats.
     */
    public int getIntervalSeconds() {
        return interval;
    }

    /**
     * this is the user entry point for the repeating timed event.
     *
     * @return STOP to stop repetition, REPEAT to continue as scheduled.
     * @throws Exception
     *             thrown if the event should stop and not continue.
     */
    public abstract boolean runTask() throws Exception;

    /**
     * run the task now and then repeat after the specifed interval, or stop,
     * depending upon the return value from runTask.
     */

    public synchronized boolean runTaskNow() {
        return runTaskIn(0);
    }

    /**
     * run the task now and then repeat after the specifed interval, or stop,
     * depending upon the return value from runTask.
     */

    public synchronized boolean runTaskIn(int seconds) {
        // Overrides the schedule; after this run, executeTask sets the next time from the interval
        // again.
        nextTime = NuUtils.now() + seconds;
        if (state == kSleeping)
            wake();
        return true;
    }

    /**
     * wait until the next scheduled time.
     *
     * @throws Exception
     *             if a quit request is issued while waiting
     */
    void sleepUntilTime() throws Exception {
        // already quitting before waiting: return without error
        if (quit)
            return;

        // nextTime is re-read after every wakeup, so changes from setIntervalSeconds or runTaskIn
        // take effect at once. It returns normally when the time is due, and throws only if quit
        // is set while waiting.
        while (!quit) {
            long amt = 60000; // 60 seconds
            if (nextTime > 0) {
                final long next = nextTime - NuUtils.now();
                if (next <= 0)
                    return; // no waiting
                // Seconds to milliseconds: e.g. 90 seconds left waits 90000 ms.
                amt = next * 1000;
            }

            try {
                synchronized (sleepWaiter) {
                    sleepWaiter.wait(amt);
                }
            } catch (InterruptedException ie) {
            }
        }

        if (quit) {
            throw new Exception("periodic event stop");
        }
    }

    /**
     * Runs runTask on its own thread so that runTaskThread can abandon it when the timeout passes.
     */
    class TaskThread extends Thread {
        PeriodicEvent parent;
        boolean done = false;
        boolean result = false;
        Throwable error = null;

        TaskThread(PeriodicEvent parent) {
            setName("periodic task thread for " + parent.toString());
            this.parent = parent;
        }

        public void run() {
            try {
                result = parent.runTask();
            } catch (Throwable ex) {
                // Only the first failure of a streak is reported here; later ones are counted but
                // not logged again.
                error = ex;
                // no need to report the error twice:
                if (consecutiveBad == 0)
                    DebugLog.report(ex);
            }
            // Set only after result or error is stored, so the waiting thread reads final values
            // once done is true.
            done = true;
            parent.wake();
        }

        public void sleepFor(long ms) throws Exception {
            parent.sleepFor(ms);
        }

        /**
         * wake() breaks a wait inside sleepFor; interrupt() then makes that wait throw.
         */
        public void quit() {
            parent.wake();
            interrupt();
        }
    }

    /**
     * run the actual tasks on a separate thread. This allows the user task to
     * be quit.
     */
    private boolean runTaskThread() throws Throwable {
        // see if we are stilll running
        if (taskThread != null && taskThread.isAlive()) {
            // A thread left alive by an earlier abort blocks new runs: this run fails and counts
            // as bad until that thread exits.
            taskThread.quit();
            DebugLog.println("Error in periodic task -- still running"
                    + taskThread.toString());
            throw (new Exception("Previous task still running..."));
        }

        taskThread = new TaskThread(this);
        // The deadline is fixed before start, so the timeout covers the whole run of the task.
        final long stoptime = System.currentTimeMillis() + timeout * 1000;
        taskThread.start();

        while (!taskThread.done && taskThread.isAlive()) {
            final long msToTimeout = stoptime - System.currentTimeMillis();
            // Checked about once a second because of join(1000), so a timeout or quit is noticed
            // at most about a second late.
            if (msToTimeout < 0 || quit) {
                if (debug)
                    DebugLog.println("Stopping thread: "
                            + taskThread.toString());
                aborts++;
                taskThread.quit();
                // give it a few seconds to die gracefully.
                taskThread.join(10000);

                // A thread still alive after 10 seconds counts as a kill and stays in taskThread,
                // so the next run takes the "still running" path.
                if (taskThread.isAlive() && !taskThread.done) {
                    DebugLog.println("** Unable to stop periodic task: "
                            + toString());
                    kills++;
                }
                throw new Exception("task timed out.. stopped or aborted.");
            }
            taskThread.join(1000);
        }
        final Throwable e = taskThread.error;
        final boolean result = taskThread.result;
        // Cleared only on normal completion; the abort path keeps the reference.
        taskThread = null; // forget the old thread
        if (e != null)
            throw e;
        else
            return result;
    }

    private void executeTask() {
        boolean stop = false, firstBad = false;

        if (okToRunTask()) {
            final long start = System.currentTimeMillis();
            lastStartTime = start;
            try {
                // Without a timeout the task runs on this thread and cannot be aborted.
                stop = timeout > 0 ? runTaskThread() : runTask();

                // STOP ends the run loop after this pass; the run still counts as good.
                if (stop == true) // stop, don't repeat
                    quit = stop;

                lastException = null;
                good++;
                consecutiveBad = 0;
                lastGoodDate = new Date();
            } catch (Throwable e) {
                // Set here for the log message below, then set again after the try.
                lastTook = System.currentTimeMillis() - start;

                // if the task had timeout set, there will be
                // an exception.. allow that to not cause a stack trace
                // every time unless the debug flag is turned on.
                if (debug)
                    DebugLog.report(e, "Error processing " + getName()
                            + " periodic event after " + lastTook
                            + " milliseconds. event timeout=" + timeout);

                bad++;
                if (consecutiveBad == 0)
                    firstBad = true;

                consecutiveBad++;
                lastException = e;
            }
            count++;
            lastTime = new Date();
            lastTook = System.currentTimeMillis() - start;

            // Receives null after a successful run.
            taskComplete(lastException);
        }

        // default: set next execute time.
        if (firstBad && shortBadInterval != -1) {
            final int temp = interval;
            interval = shortBadInterval;
            setNextTime();
            interval = temp;
        } else
            setNextTime();
    }

    /**
     * overriden to add functionality after the runTask completes.
     *
     * @param e
     *            exception (may be null) from processing task.
     */
    public boolean taskComplete(Throwable e) {
        return false;
    }

    /**
     * returns true if the last operation has not completed OK.
     */
    public boolean isError() {
        if (consecutiveBad > 0)
            return true;
        return false;
    }

    /**
     * the last time the repeating task had no error
     */
    public Date getLastGoodDate() {
        return lastGoodDate;
    }

    /**
     * the time (in seconds) the task is next scheduled to run, 0 if none.
     */
    public long getNextTime() {
        return nextTime;
    }

    /**
     * all extra-fine-tuning of task repetition should ultimately call this
     * method. return true if the task is a valid state and allowed to run.
     */
    public boolean okToRunTask() {
        return getEnabled();
    }

    public void run() {
        try {
            // A quit during sleepUntilTime leaves the loop by exception; STOP from runTask leaves
            // it through the loop test.
            while (!quit) {
                state = kSleeping;
                sleepUntilTime();
                state = kExecuting;
                executeTask();
            }
            if (whyStopped.length() == 0)
                whyStopped = "stopped.";
        } catch (Throwable e) {
            if (!quit) {
                if (debug)
                    DebugLog.report(e, "PERIODIC: Exiting repeating event: "
                            + getName() + " periodic event");
                whyStopped = "err: " + e.toString();
            } else {
                if (debug)
                    DebugLog
                            .println("PERIODIC: Exit repeating event after stop issued for "
                                    + getName());
            }
        } finally {
            // Both are set on every exit path, so running() and isStopped() agree once the thread
            // ends.
            state = kStopped;
            quit = true;
        }
    }

    /**
     * return string describing the event.
     */
    public String toString(String lf) {
        String out = "";
        // Whole minutes print as minutes: 120 gives "2 minutes", 90 gives "90 seconds", 0 gives "0
        // minutes".
        if (interval % 60 != 0) {
            out += "repeat every:" + interval + " seconds";
        } else {
            out += "repeat every:" + interval / 60 + " minutes";
        }

        if (getTimeoutSeconds() > 0)
            out += " with timeout " + getTimeoutSeconds() + " seconds.";
        else
            out += " (no timeout)";

        out += lf;

        if (lastTime != null)
            out += "last time:" + NuUtils.shortDateTime(lastTime)
                    + " executed in " + lastTook / 1000.0 + " seconds." + lf;

        switch (state) {
            case kSleeping:
                if (nextTime != 0) {
                    long nextInSecs = nextTime - NuUtils.now();
                    out += "state: " + stateString() + " (next: " + nextInSecs
                            + " seconds) ";
                    if (nextInSecs < 0)
                        out += "Warning bad seconds: " + nextInSecs + lf;
                    // Clamped after the warning so an overdue time prints as 0 minutes 0 seconds;
                    // e.g. 125 prints "2 minutes 5 seconds".
                    if (nextInSecs < 0)
                        nextInSecs = 0;
                    out += "next time: " + (nextInSecs / 60) + " minutes "
                            + (nextInSecs % 60) + " seconds." + lf;
                }

                break;
            case kExecuting:
                out += "Now executing" + lf;
                break;
        }

        out += "Total: " + count + "; good:" + good + "; bad:" + bad + "; busy: "
                + busy + "; aborts: " + aborts + "; kills: " + kills
                + "; active_now: " + (okToRunTask() ? "true" : "false");

        if (isError()) {
            out += lf + "In Error: ";

            // With no good date, every run since startup has failed.
            if (lastGoodDate != null) {
                out += consecutiveBad;
                out += " consecutive errors. Last success at "
                        + NuUtils.shortDateTime(lastGoodDate);
            } else
                out += "Task has not completed successfully since startup.";
        }

        if (lastResultString != null)
            out += lf + "Last result: " + lastResultString;

        if (lastException != null) {
            out += lf + "Last Exception: " + lastException;
        }

        if (whyStopped.length() > 0) {
            out += lf + "Stopped! " + whyStopped;
        }

        return out;
    }

    /**
     * set a description of the last call result. For information purposes only.
     */

    public void setResultString(String s) {
        lastResultString = s;
    }

    /**
     * if enabled, make the scheduled times synchronize with the the wall-clock
     * time. For example, if the repeated interval is every 3 hours, the first
     * execution time will be 12,3,6,9.. depending upon the initial time
     */
    public void synchWithClock(boolean flag) {
        synchWithClock = flag;
    }

    /**
     * get the number of consecutive bad executes.
     */
    public long getConsecutiveBad() {
        return consecutiveBad;
    }

    /**
     * get the number of succesful executes.
     */
    public long getGood() {
        return good;
    }

    /**
     * get the number of bad executes.
     */
    public long getBad() {
        return bad;
    }

    /**
     * get the total number of executes since starup.
     */
    public long getCount() {
        return count;
    }

    /**
     * get the time in milliseconds the last execute took.
     */
    public long getLastTook() {
        return lastTook;
    }

    /**
     * get the timeout, in seconds.
     */
    public int getTimeoutSeconds() {
        return timeout;
    }

    /**
     * set the timeout, in seconds.
     */
    public void setTimeoutSeconds(int t) {
        timeout = t;
    }

    /**
     * set debugging flag on or off
     *
     * @param b
     *            true turns on debugging
     */
    public void setDebug(boolean b) {
        debug = b;
    }

    /**
     * get the debugging state.
     */
    public boolean getDebug() {
        return debug;
    }
}
