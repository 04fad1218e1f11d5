/*
 * Describes the progress and outcome of deleting one backup, for JSON output, with the K_
 * constants as key names. EDeleteBackupStatus separates a running deletion (pending) from its end
 * states, including a backup that was not found.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonisable;

public interface IDeleteBackupInfo extends IJsonisable {

  public enum EDeleteBackupStatus {
    pending,
    done,
    notFound,
    failedRestorePending,
    failed
  }

  public static final String K_id = "id";
  public static final String K_status = "status";
  public static final String K_started = "started";
  public static final String K_startedDt = "startedDt";
  public static final String K_ended = "ended";
  public static final String K_endedDt = "endedDt";
  public static final String K_details = "details";

  String getBackupId();

  EDeleteBackupStatus getDeleteBackupStatus();

  long getStarted();

  long getEnded();

  String getErrorDetails();

}
