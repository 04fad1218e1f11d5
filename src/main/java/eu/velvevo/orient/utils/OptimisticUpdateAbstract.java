package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.exception.OConcurrentModificationException;

import eu.velvevo.orient.IDatabase;

/**
 * An update done by {@link #execute()}, run again when it meets a record changed meanwhile by
 * another session (the records are then read again). The result, if any, is set by execute in
 * {@link #fResult}.
 */
public abstract class OptimisticUpdateAbstract<T> {

  /** Attempts before the concurrent modification is thrown. */
  public static int sMaxAttempts = 10;

  protected final IDatabase fDb;
  protected T fResult;

  public OptimisticUpdateAbstract(IDatabase pDb) {
    fDb = pDb;
  }

  protected IDatabase getDb() {
    return fDb;
  }

  public T getResult() {
    return fResult;
  }

  /**
   * The update; it may run several times.
   */
  protected abstract void execute() throws Exception;

  public void run() throws Exception {
    // With sMaxAttempts at 10, execute runs at most 10 times and the tenth failure is thrown. A
    // value of 1 or less gives no retry. Other exceptions are thrown at once.
    for(int vAttempt = 1;; vAttempt++) {
      try {
        execute();
        return;
      } catch(OConcurrentModificationException e) {
        if(vAttempt >= sMaxAttempts) throw e;
        // Retained objects and the level-1 cache are dropped, so the next attempt reads the
        // records again instead of reusing the stale copies.
        fDb.getRetainedObjects().clear();
        fDb.getLevel1Cache().invalidate();
      }
    }
  }

  /**
   * Same as {@link #run()}, giving this update back (to read its result).
   */
  public OptimisticUpdateAbstract<T> runThis() throws Exception {
    run();
    return this;
  }
}
