package eu.velvevo.core.service.backupinplace;

import eu.velvevo.core.service.backup.IBackupNode;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A node whose datas are backuped in place: its writes are locked (after its datas are synchronized
 * on disk) while the files are duplicated elsewhere, then unlocked.
 */
public interface IBackupInPlaceNode {

  /**
   * Identifier code of the node; the key of its lock flag in the context params.
   */
  String getBackupNodeId();

  /**
   * Runs one step; the node tells its end through pCallback (stepDone or stepFailed).
   */
  void execBackupInPlace(EBackupInPlaceStep pStep, IBackupInPlaceContext pContext, IBackupNode.IBackupCallback pCallback);

  /**
   * The order is lockAndSynchDatas, then the caller duplicates the files, then unlockDatas.
   * unlockDatas is also sent when the duplication fails, so the writes never stay locked.
   */
  public enum EBackupInPlaceStep {
    /** Locks the writes in the datas, once they are synchronized on disk. */
    lockAndSynchDatas,
    /** Unlocks the writes: after the duplication, or when it failed. */
    unlockDatas
  }

  /**
   * The context given to the nodes during an in-place backup.
   */
  public interface IBackupInPlaceContext {

    /** Time a node may wait for its lock. */
    int getTimeoutForLockInMs();

    /** Executor for the work a node does out of the caller's thread. */
    Executor getExecutor();

    /** Parameters shared by the nodes during the backup, e.g. their lock flags. */
    Map<String, Object> getParams();
  }
}
