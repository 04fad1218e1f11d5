package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.UriEventType;

/**
 * Watches the changes of a workspace for a client: the uris changed since the last ones it gave,
 * but by this client.
 */
public interface IWspWatcher {

  /** The changes can no longer be told: the workspace was reloaded. */
  OutOfWatchException OUTOFWATCH_WSPRENEWED = new OutOfWatchException("wspRenewed");

  /** The changes can no longer be told: too many happened since the last call. */
  OutOfWatchException OUTOFWATCH_CONNLOST = new OutOfWatchException("connLost");

  /**
   * The two false arguments turn off suppression and the stack trace, so the shared constants
   * above carry no stale stack and cost little to throw.
   */
  class OutOfWatchException extends Exception {
    public OutOfWatchException(String pMessage) {
      super(pMessage, null, false, false);
    }
  }

  /** Iterates the distinct uris changed. */
  interface IDistinctUpdtIterator {
    /**
     * Moves to the next uri and returns false when none is left. Call it before reading getUri.
     */
    boolean nextUpdt();

    String getUri();

    UriEventType getEventType();
  }

  String getWspCd();

  /** The number of distinct uris changed by others than pClientId, counted up to pMax. */
  int countNewUpdts(int pMax, int pClientId) throws OutOfWatchException;

  /** The distinct uris changed by others than pClientId (at most pMax); they are then seen. */
  IDistinctUpdtIterator getNewDistinctUpdtSet(int pClientId, int pMax) throws OutOfWatchException;
}
