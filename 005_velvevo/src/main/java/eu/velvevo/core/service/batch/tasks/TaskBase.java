/*
 * Shared base for batch tasks that keeps the task definition, the creating dialog, the batch
 * context, the id, the status with its end time, and the last error. Subclasses parse their XML
 * configuration. Their run() then moves the status from NotStarted through Pending to Finished or
 * Failed via xSetStatus, and buildRichStatus uses xWriteError to report failures. replaceVars and
 * deepReplaceVarsInJson substitute ${name} references with batch context variables.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TaskBase extends UniverseSubLoaderBase implements IBatchTask {
  /**
   * Subclasses publish the message of a failed task only when this trace point is enabled.
   */
  public static TracePoint sTraceBatchErrors = TraceMgr.register(TaskBase.class.getName());

  protected SvcBatch.TaskDef fTaskDef;
  protected SvcBatchDialog fInitDialog;
  protected BatchContext fBatchContext;
  protected String fId;
  /**
   * Volatile so that a status written by the thread running the task is seen by threads reading
   * it.
   */
  protected volatile StatusTask fStatus = StatusTask.NotStarted;
  /**
   * Stays -1 until the task reaches Finished or Failed.
   */
  protected long fEndTime = -1;
  protected ILogMsg fErrorMsg;

  /**
   * Captures the name inside ${...}, made of word characters, '$', '{', '.' and '-'.
   */
  public static Pattern sMatchVar = Pattern.compile("\\$\\{([\\w\\${\\.\\-]*)\\}");

  public static String replaceVars(String pString, BatchContext pContext) {
    if (pString == null)
      return null;
    // Strings without "${" are returned unchanged as the same instance.
    if (pString.indexOf("${") < 0) //$NON-NLS-1$
      return pString;
    Matcher vMatcher = sMatchVar.matcher(pString);
    StringBuilder vResult = new StringBuilder();
    int vOffset = 0;
    while (vMatcher.find()) {
      String vVarName = vMatcher.group(1);
      BatchContext.VarValue vVar = pContext.getVariable(vVarName);
      if (vOffset < vMatcher.start())
        vResult.append(pString, vOffset, vMatcher.start());
      // Known variables are replaced by their string value. An unknown name starting with '$' is
      // kept without braces, and other unknown names are dropped. For example, "a${x}b" gives
      // "a1b" when x=1 and "ab" when x is unset, and "${$x}" gives "$x" when $x is unset.
      if (vVar != null)
        vResult.append(vVar.getValueAsString());
      else if (vVarName.startsWith("$")) //$NON-NLS-1$
        vResult.append(vVarName);
      vOffset = vMatcher.end();
    }
    if (vOffset < pString.length())
      vResult.append(pString, vOffset, pString.length());
    return vResult.toString();
  }

  public static Object deepReplaceVarsInJson(Object pJson, BatchContext pContext) {
    if (pJson == null)
      return null;
    if (pJson.getClass() == String.class) {
      return replaceVars((String) pJson, pContext);
    } else if (pJson instanceof List) {
      List vList = (List) pJson;
      List vNewList = vList;
      for (int i = 0; i < vList.size(); i++) {
        Object vObject = vList.get(i);
        Object vNewObj = deepReplaceVarsInJson(vObject, pContext);
        // Copy on write: the input list is returned as is unless an element changes identity; from
        // then on, later elements go into an ArrayList copy.
        if (vNewList != vList)
          vNewList.set(i, vNewObj);
        else if (vNewObj != vObject) {
          vNewList = new ArrayList(vList);
          vNewList.set(i, vNewObj);
        }
      }
      return vNewList;
    } else if (pJson instanceof Map) {
      Map<String, Object> vMap = (Map<String, Object>) pJson;
      boolean vCloneMap = false;
      for (String vKey : vMap.keySet()) {
        if (!vKey.equals(replaceVars(vKey, pContext))) {
          vCloneMap = true;
          break;
        }
      }

      // When substitution changes any key, a new HashMap is built; otherwise values are replaced
      // in the input map itself.
      if (vCloneMap) {
        Map<String, Object> vNewMap = new HashMap();
        for (String vKey : vMap.keySet()) {
          vNewMap.put(replaceVars(vKey, pContext), deepReplaceVarsInJson(vMap.get(vKey), pContext));
        }
        return vNewMap;
      } else {
        for (String vKey : vMap.keySet()) {
          vMap.put(vKey, deepReplaceVarsInJson(vMap.get(vKey), pContext));
        }
        return vMap;
      }
    } else {
      return pJson;
    }
  }

  @Override
  public String getId() {
    return fId;
  }

  @Override
  public void setId(String pId) {
    fId = pId;
  }

  @Override
  public BatchContext getContext() {
    return fBatchContext;
  }

  @Override
  public void setContext(BatchContext pContext) {
    // Stored both in the inherited fContext and in the typed field the tasks use.
    fContext = pContext;
    fBatchContext = pContext;
  }

  @Override
  public StatusTask getStatus() {
    return fStatus;
  }

  @Override
  public long getEndTime() {
    return fEndTime;
  }

  @Override
  public boolean isSynchRequired() {
    return false;
  }

  protected void xSetStatus(StatusTask pNewStatus) {
    // The end time is stamped before the status is published, so readers of a terminal status see
    // it.
    if (pNewStatus == StatusTask.Finished || pNewStatus == StatusTask.Failed)
      fEndTime = System.currentTimeMillis();
    fStatus = pNewStatus;
  }

  protected void checkRestrictions() {
    fTaskDef.checkRestrictions(fInitDialog);
  }

  protected void xWriteError(IXmlWriter pXmlWriter) throws Exception {
    if (fErrorMsg != null) {
      pXmlWriter.writeOpenTag("error"); //$NON-NLS-1$
      fErrorMsg.writeAsXmlFormat(pXmlWriter, true);
      pXmlWriter.writeCloseTag("error"); //$NON-NLS-1$
    }
  }
}
