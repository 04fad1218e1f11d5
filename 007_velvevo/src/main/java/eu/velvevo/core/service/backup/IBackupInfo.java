/*
 * Describes one backup's state for JSON output: its id, current step, status, error with details,
 * and start and end times. The K_ constants are the JSON key names. BackupInfoStored uses them to
 * read its values back, and the remote node reads the status, step and details keys of the same
 * shape.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonisable;

public interface IBackupInfo extends IJsonisable {

  public enum EBackupStatus {
    building,
    available,
    deleted
  }

  public enum EBackupError {
    lockWrite,
    cancelled,
    other
  }

  public static final String K_id = "id";
  public static final String K_step = "step";
  public static final String K_status = "status";
  public static final String K_started = "started";
  public static final String K_startedDt = "startedDt";
  public static final String K_ended = "ended";
  public static final String K_endedDt = "endedDt";
  public static final String K_error = "error";
  public static final String K_details = "details";

  String getBackupId();

  IBackupNode.EBackupStep getCurrentStep();

  EBackupStatus getBackupStatus();

  /**
   * Times are longs, and BackupInfoStored returns -1 for an unset time.
   */
  long getStarted();

  long getEnded();

  EBackupError getError();

  String getErrorDetails();

}
