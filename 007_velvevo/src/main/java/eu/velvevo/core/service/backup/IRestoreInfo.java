/*
 * Describes one restore of a backup for JSON output: which backup and restore it is, the current
 * ERestoreStep, its status, and its times and details. RemoteSlaveBackupNode polls replies
 * carrying these status and details keys and stops on done or failed.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonisable;

public interface IRestoreInfo extends IJsonisable {

  public enum ERestoreStatus {
    pending,
    done,
    failed
  }

  public static final String K_backupId = "backupId";
  public static final String K_restoreId = "retsoreId";
  public static final String K_step = "step";
  public static final String K_status = "status";
  public static final String K_started = "started";
  public static final String K_startedDt = "startedDt";
  public static final String K_ended = "ended";
  public static final String K_endedDt = "endedDt";
  public static final String K_details = "details";

  String getBackupId();

  String getRestoreId();

  IBackupNode.ERestoreStep getCurrentStep();

  ERestoreStatus getRestoreStatus();

  long getStarted();

  long getEnded();

  String getErrorDetails();

}
