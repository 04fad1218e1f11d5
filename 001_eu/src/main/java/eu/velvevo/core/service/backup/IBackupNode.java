package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * For nodes that can be backuped.
 */
public interface IBackupNode {
  /**
   * Identifier code of the backuped node.
   */
  String getBackupNodeId();

  /**
   * The specified step for backup.
   * 
   * @param pStep
   *          The step to do.
   * @param pContext
   *          The current backup context.
   * @param pCallback
   *          The callback for managing errors and end of step.
   */
  void execBackupStep(EBackupStep pStep, IBackupContext pContext, IBackupCallback pCallback);

  /**
   * The specified step for restore.
   * 
   * @param pStep
   *          The step to do.
   * @param pContext
   *          The current backup context.
   * @param pCallback
   *          The callback for managing errors and end of step.
   */
  void execRestoreStep(ERestoreStep pStep, IBackupContext pContext, IBackupCallback pCallback);

  // //
  // // Backup steps
  // //////////////////////

  public enum EBackupStep {
    // Backup steps
    lockWrite, // - Try to Lock the actions writing in the datas
    /**
     * Runs only when lockWrite failed. The backup then ends without deleteBackup.
     */
    cancelLock, // - In case of error, try to unlock
    /**
     * Always followed by unlockWrite, even when freezing fails.
     */
    freezeDatas, // - Freeze the datas for preparing backup
    unlockWrite, // - Unlock write in datas
    /**
     * Runs after unlockWrite, so writes are allowed again during this step.
     */
    backupDatas, // - Backup the datas
    /**
     * Runs when freezeDatas, backupDatas or writing the info file failed. The whole backup folder
     * is then deleted as well.
     */
    deleteBackup// - In cast of error, delete the backup files
  }

  // //
  // // Restore steps
  // //////////////////////

  public enum ERestoreStep {
    lock, // Lock reading and writing the datas
    restore, // Restore the datas
    catchUp, // Catch up requests done during backup
    unlock // Unlock write if restore has succeeded or failed
  }

  /**
   * Generic methods exposed to Backup Nodes.
   */
  public interface IBackupCallback {
    /**
     * The node must notify the end of the current step (successfully or not).
     * 
     * @param pNode
     *          The node which end its step. (A reference to the node (avoid using a function static lamda).
     */
    void stepDone(Object pNode);

    /**
     * The node must notify the end of the current step by an error.
     * 
     * @param pNode
     *          A reference to the node (avoid using a function static lamda).
     * @param pError
     *          The error message notified to the backup caller.
     */
    void stepFailed(Object pNode, ILogMsg pError);
  }

  /**
   * The context given to the nodes during a backup or a restore.
   */
  public interface IBackupContext extends IBackupInPlaceNode.IBackupInPlaceContext {
    @Override
    int getTimeoutForLockInMs();

    /**
     * Restore id if you want to restore previous datas for both dispatcher and the specified node.
     * 
     * @return the restore id.
     */
    String getRestoreId();

    /**
     * Full path where to backup the backup.
     * 
     * @return the path where to backup.
     */
    Path getBackupPath();

    /**
     * The backup unique id.
     * 
     * @return the backup id.
     */
    String getBackupId();

    /**
     * The path where to find the previous backup we want to restore.
     * 
     * @return The path where to restore.
     */
    Path getRestorePath();

    @Override
    Executor getExecutor();

    /**
     * The properties give by the caller.
     * 
     * @return The properties.
     */
    Map<String, String> getProps();

    /**
     * The parameters give by the caller.
     * 
     * @return The parameters.
     */
    @Override
    Map<String, Object> getParams();

    /**
     * This property contains the backup Id.
     */
    public static final String PROP_backupId = "backupId";

  }

}
