/*
 * Holds a job's outcome plus an optional payload, and converts both to and from a JSON object
 * under the keys "success" and "system". Constructors given no outcome default to finished.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.util.Map;

public class JobResult implements IJsonisable {

  public static enum EJobSucess {
    finished, finalFailure, attemptFailed
  }
  
  public static final String JSONKEY_success = "success";
  public static final String JSONKEY_system = "system";
  
  protected EJobSucess fJobSucess;
  protected Object fSystemResult;
  
  public JobResult() {
    fJobSucess = EJobSucess.finished;
  }
  public JobResult(EJobSucess pSuccess) {
    fJobSucess = pSuccess;
  }
  
  public JobResult(Object pSystemResult) {
    fJobSucess = EJobSucess.finished;
    fSystemResult = pSystemResult;
  }
  
  public JobResult(EJobSucess pSuccess,Object pSystemResult) {
    fJobSucess = pSuccess;
    fSystemResult = pSystemResult;
  }


  public EJobSucess getJobSuccess() {
    return fJobSucess;
  }
  public void setJobSucess(EJobSucess pJobSucess) {
    fJobSucess = pJobSucess;
  }
  public Object getSystemResult() {
    return fSystemResult;
  }
  public void setSystemResult(Object pSystemResult) {
    fSystemResult = pSystemResult;
  }
  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
      // The payload key is omitted when null, so initFromJson reads back a null payload for it.
      pJson.key(JSONKEY_success).val(fJobSucess);
      if(fSystemResult != null) {
        pJson.key(JSONKEY_system).val(fSystemResult);
      }
    pJson.endObject();
  }

  /**
   * A null map leaves both fields unchanged. Otherwise the payload is replaced, even by null, and
   * the outcome is converted with finished as the converter's default. Returning this allows new
   * JobResult().initFromJson(map).
   */
  public JobResult initFromJson(Map<String, Object> pObj) {
    if(pObj != null) {
      fSystemResult = pObj.get(JSONKEY_system);
      fJobSucess = ObjectConverter.getEnum(pObj.get(JSONKEY_success), EJobSucess.class, EJobSucess.finished);
    }
    return this;
  }
  

}
