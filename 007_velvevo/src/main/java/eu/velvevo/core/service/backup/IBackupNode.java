/*
 * Contract for one participant in a backup or restore. A coordinator calls execBackupStep or
 * execRestoreStep once per step, and the node reports the outcome through the callback, possibly
 * later and from another thread. IBackupContext carries the session's shared data: ids, paths, an
 * executor for asynchronous work, and props and params maps in which a node can keep state between
 * steps.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executor;

public interface IBackupNode {

  public enum EBackupStep {
    lockWrite,
    cancelLock,
    freezeDatas,
    unlockWrite,
    backupDatas,
    deleteBackup,
  }

  public enum ERestoreStep {
    lock,
    restore,
    catchUp,
    unlock
  }

  public static interface IBackupContext {

    public static final String PROP_backupId = "backupId";

    int getTimeoutForLockInMs();

    String getBackupId();

    Path getBackupPath();

    Executor getExecutor();

    Map<String, String> getProps();

    Map<String, Object> getParams();

    String getRestoreId();

    Path getRestorePath();

  }

  public static interface IBackupCallback {

    void stepDone(IBackupNode pNode);

    void stepFailed(IBackupNode pNode, ILogMsg pMsg);

  }

  String getBackupNodeId();

  void execBackupStep(EBackupStep pStep, IBackupContext pContext, IBackupCallback pCallBack);

  void execRestoreStep(ERestoreStep pStep, IBackupContext pContext, IBackupCallback pCallBack);

}
