/*
 * Rebuilds a backup's info from its stored JSON text. The constructor parses the text straight
 * into this map, and the getters read the keys "id", "status", "started", "ended", "error" and
 * "details", which are the keys SessionBackup.writeJson writes. writeJson sends the map back out
 * unchanged.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonStandardHandler;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.backup.IBackupNode.EBackupStep;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({
    "unchecked", "rawtypes"
})
public class BackupInfoStored extends LinkedHashMap<String,Object> implements IBackupInfo {

  public BackupInfoStored(CharSequence pIn) {
    JsonReader vReader = new JsonReader(new JsonStandardHandler() {
      @Override
      public void startObject() {
        // An empty container stack means the root object is being opened, so this map takes the
        // place of a new container. Nested objects go through the default handling.
        if (this.fStackContainer.isEmpty()) {
          setValueInContainer(BackupInfoStored.this, true);
        }
        else {
          super.startObject();
        }
      }
    });
    vReader.parseValue(pIn);
  }

  @Override
  public String getBackupId() {
    return (String) get("id");
  }

  @Override
  public EBackupStep getCurrentStep() {
    // Stored info has no current step, since a step is only written while a backup is still
    // building.
    return null;
  }

  @Override
  public EBackupStatus getBackupStatus() {
    // A missing or unknown status makes this throw rather than return null.
    return EBackupStatus.valueOf((String) get("status"));
  }

  @Override
  public long getStarted() {
    // A missing time reads as -1, the same value a running session uses for its end.
    return ObjectConverter.getLong(get("started"), -1L);
  }

  @Override
  public long getEnded() {
    return ObjectConverter.getLong(get("ended"), -1L);
  }

  @Override
  public EBackupError getError() {
    String vErr = (String) get("error");
    // The error key is optional: null when the backup ended without error.
    return vErr == null ? null : EBackupError.valueOf(vErr);
  }

  @Override
  public String getErrorDetails() {
    return (String) get("details");
  }

  @Override
  public void writeJson(@NotNull IJsonSerializer pJson) {
    pJson.valObject(this);
  }

}
