package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Backup node of a folder of the file system: its backup is a copy of the folder in the backup
 * folder, under the node id; a restore replaces the folder by that copy. Nothing in the program
 * writes the folder, so the lock steps have nothing to do.
 */
public class FolderBackupNode implements IBackupNode {

  /**
   * This is the folder name of the copy inside the backup folder. Two nodes with the same id would
   * write to one copy.
   */
  protected String fNodeId;

  /** The folder backed up. */
  protected Path fPath;

  @Override
  public String getBackupNodeId() {
    return fNodeId;
  }

  @Override
  public void execBackupStep(EBackupStep pStep, IBackupContext pContext, IBackupCallback pCallback) {
    // Steps with no work report done at once, in the caller's thread.
    switch (pStep) {
    case lockWrite:
    case cancelLock:
    case unlockWrite:
    case backupDatas:
      pCallback.stepDone(this);
      break;
    case freezeDatas:
      // The copy runs on the context's executor, and the callback is called from there.
      pContext.getExecutor().execute(() -> {
        try {
          Path vBackupPath = pContext.getBackupPath().resolve(fNodeId);
          // A missing folder is backed up as an empty one, so its restore empties the folder.
          if (Files.exists(fPath)) PathUtils.copyPath(fPath, vBackupPath);
          else Files.createDirectory(vBackupPath);
          pCallback.stepDone(this);
        } catch (Throwable e) {
          pCallback.stepFailed(this, LogMgr.getMessage(e));
        }
      });
      break;
    case deleteBackup:
      pContext.getExecutor().execute(() -> {
        try {
          Path vBackupPath = pContext.getBackupPath().resolve(fNodeId);
          // Deleting a backup that was never made is not an error.
          if (Files.exists(vBackupPath)) PathUtils.deletePath(vBackupPath);
          pCallback.stepDone(this);
        } catch (Throwable e) {
          pCallback.stepFailed(this, LogMgr.getMessage(e));
        }
      });
      break;
    default:
      // An unknown step throws in the caller's thread instead of going through the callback.
      throw new ScException("Step unknown : " + pStep);
    }
  }

  @Override
  public void execRestoreStep(ERestoreStep pStep, IBackupContext pContext, IBackupCallback pCallback) {
    switch (pStep) {
    case lock:
    case catchUp:
    case unlock:
      pCallback.stepDone(this);
      break;
    case restore:
      pContext.getExecutor().execute(() -> {
        try {
          Path vBackupPath = pContext.getBackupPath().resolve(fNodeId);
          // This check comes before the delete, so a missing backup leaves the folder untouched.
          if (!Files.isDirectory(vBackupPath)) throw new ScException("No backup of the node '" + fNodeId + "' in " + pContext.getBackupPath());
          // The folder is deleted first so that files absent from the backup do not survive the
          // restore.
          if (Files.exists(fPath)) PathUtils.deletePath(fPath);
          PathUtils.copyPath(vBackupPath, fPath);
          pCallback.stepDone(this);
        } catch (Throwable e) {
          pCallback.stepFailed(this, LogMgr.getMessage(e));
        }
      });
      break;
    default:
      throw new ScException("Step unknown : " + pStep);
    }
  }

  public void setNodeId(String pNodeId) {
    fNodeId = pNodeId;
  }

  public void setPath(Path pPath) {
    fPath = pPath;
  }
}
