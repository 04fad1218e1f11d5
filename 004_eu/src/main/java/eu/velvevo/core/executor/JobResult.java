/*
 * Holds the outcome of a job call, a success state plus an optional system result object.
 * writeJson writes them as an object with the keys "success" and "system", and initFromJson reads
 * the same keys back into this instance.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JobResult implements IJsonisable {
  public static enum EJobSucess {
    finished, finalFailure, attemptFailed;
  }

  public static final String JSONKEY_success = "success";
  public static final String JSONKEY_system = "system";

  protected EJobSucess fJobSucess;
  protected Object fSystemResult;

  /**
   * With no argument the result counts as finished with no system result.
   */
  public JobResult() {
    this.fJobSucess = EJobSucess.finished;
  }

  public JobResult(EJobSucess pSuccess) {
    this.fJobSucess = pSuccess;
  }

  public JobResult(Object pSystemResult) {
    this.fJobSucess = EJobSucess.finished;
    this.fSystemResult = pSystemResult;
  }

  public JobResult(EJobSucess pSuccess, Object pSystemResult) {
    this.fJobSucess = pSuccess;
    this.fSystemResult = pSystemResult;
  }

  public EJobSucess getJobSuccess() {
    return fJobSucess;
  }

  public void setJobSucess(EJobSucess pJobSucess) {
    this.fJobSucess = pJobSucess;
  }

  public Object getSystemResult() {
    return fSystemResult;
  }

  public void setSystemResult(Object pSystemResult) {
    this.fSystemResult = pSystemResult;
  }

  @Override
  public void writeJson(@NotNull IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key(JSONKEY_success).val(fJobSucess);
    // The "system" key is left out when there is no result, so reading the JSON back gives null
    // again.
    if (fSystemResult != null) pJson.key(JSONKEY_system).val(fSystemResult);
    pJson.endObject();
  }

  public JobResult initFromJson(Map<String, Object> pObj) {
    // A null map leaves both fields as they were.
    if (pObj != null) {
      fSystemResult = pObj.get(JSONKEY_system);
      // A missing or unreadable success value is read with finished given as the fallback.
      fJobSucess = ObjectConverter.getEnum(pObj.get(JSONKEY_success), EJobSucess.class, EJobSucess.finished);
    }
    return this;
  }
}
