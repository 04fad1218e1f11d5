/*
 * Holds one backup's info as a map parsed from JSON text and reads the IBackupInfo fields from it
 * through the K_ key constants. The constructor parses the text once. The getters then convert the
 * stored values, and writeJson writes the whole map back out as one JSON object.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonStandardHandler;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.util.LinkedHashMap;

public class BackupInfoStored extends LinkedHashMap<String, Object> implements IBackupInfo {

  public BackupInfoStored(CharSequence pIn) {
    // When the top-level object starts, the handler's container stack is empty, so this map is
    // installed as the container. The root object's entries land directly in this instance. Nested
    // objects still go through the default handling.
    new JsonReader(new JsonStandardHandler() {
      @Override
      public void startObject() {
        if (fStackContainer.isEmpty()) {
          setValueInContainer(BackupInfoStored.this, true);
        } else {
          super.startObject();
        }
      }
    }).parseValue(pIn);
  }

  @Override
  public String getBackupId() {
    return (String) get(IBackupInfo.K_id);
  }

  @Override
  public IBackupNode.EBackupStep getCurrentStep() {
    return null;
  }

  @Override
  public EBackupStatus getBackupStatus() {
    // A missing status makes valueOf(null) throw, so a stored info must always carry a status.
    return EBackupStatus.valueOf((String) get(IBackupInfo.K_status));
  }

  @Override
  public long getStarted() {
    // Passes -1 as the fallback, so an absent or non-numeric value reads as -1. The same applies
    // to getEnded.
    return ObjectConverter.getLong(get(IBackupInfo.K_started), -1);
  }

  @Override
  public long getEnded() {
    return ObjectConverter.getLong(get(IBackupInfo.K_ended), -1);
  }

  @Override
  public EBackupError getError() {
    String vErr = (String) get(IBackupInfo.K_error);
    // The absent error key maps to null. Any other value must be one of the EBackupError names, or
    // valueOf throws.
    return vErr == null ? null : EBackupError.valueOf(vErr);
  }

  @Override
  public String getErrorDetails() {
    return (String) get(IBackupInfo.K_details);
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.valObject(this);
  }

}
