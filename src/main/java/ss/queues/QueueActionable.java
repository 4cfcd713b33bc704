/*
 * Contract a queue uses to run an item and to track its completion, error and progress reporter.
 */
package ss.queues;

import ss.platform.IProgress;

public interface QueueActionable {
  
  public abstract void executeQueueTask() throws Exception;
  public abstract Object getNoticeObject();
  public abstract void setDone();
  public abstract boolean isDone();
  public abstract void setError(Throwable t);
  public abstract Throwable getError();
  public abstract void setTask(IProgress p);
  
}
