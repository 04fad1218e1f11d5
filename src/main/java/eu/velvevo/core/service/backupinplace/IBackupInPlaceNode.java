package eu.velvevo.core.service.backupinplace;

import eu.velvevo.core.service.backup.IBackupNode;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * For nodes whose data files are duplicated in place by someone else (e.g. a file system snapshot):
 * the node only locks its writes and brings its files up to date, then unlocks.
 */
public interface IBackupInPlaceNode {

  /**
   * The steps of an in-place backup, in this order.
   */
  public enum EBackupInPlaceStep {
    /** Lock the writes and flush the data to its files. */
    lockAndSynchDatas,
    /** Unlock the writes (also sent when the duplication failed). */
    unlockDatas
  }

  /**
   * The context given to the nodes during an in-place backup.
   */
  public interface IBackupInPlaceContext {
    /**
     * Time a node may wait for its lock, in milliseconds.
     */
    int getTimeoutForLockInMs();

    /**
     * Executor for the work a node does out of the caller's thread.
     */
    Executor getExecutor();

    /**
     * Free storage shared by the nodes for the whole session (e.g. a node notes there under its id
     * that it holds its lock).
     */
    Map<String, Object> getParams();
  }

  /**
   * Runs a step; the node must end it with one call to the callback, possibly from another thread.
   */
  void execBackupInPlace(EBackupInPlaceStep pStep, IBackupInPlaceContext pContext, IBackupNode.IBackupCallback pCallback);
}
