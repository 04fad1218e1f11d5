package eu.velvevo.core.universe;

/**
 * Data bound to the thread running a request (or a task) of a universe: started before the work
 * and ended after it, in a finally block.
 */
public interface IThreadSession {

  /**
   * Universe calls this only at the outermost of nested starts, and calls endThreadSession on the
   * same thread.
   */
  void startThreadSession();

  void endThreadSession();

}
