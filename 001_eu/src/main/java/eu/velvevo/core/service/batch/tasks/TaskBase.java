package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.ScException;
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

import org.xml.sax.Attributes;

/**
 * Common state for batch tasks: id, context, a volatile status read from other threads, end time
 * and the last error.
 */
public abstract class TaskBase extends UniverseSubLoaderBase implements IBatchTask {
  public static final TracePoint sTraceBatchErrors = TraceMgr.register(TaskBase.class.getName());

  protected SvcBatch.TaskDef fTaskDef;
  protected SvcBatchDialog fInitDialog;
  protected BatchContext fBatchContext;
  protected String fId;
  protected volatile IBatchTask.StatusTask fStatus = IBatchTask.StatusTask.NotStarted;
  protected long fEndTime = -1;
  protected ILogMsg fErrorMsg;

  /**
   * Matches ${name} where name may contain word characters, '$', '{', '.' and '-'; nested braces
   * are not balanced, so "${a${b}}" matches only up to the first '}'.
   */
  public static Pattern sMatchVar = Pattern.compile("\\$\\{([\\w\\${\\.\\-]*)\\}");

  /**
   * Génère un texte à partir d'une chaîne et d'un contexte. Les expressions ${xxx} sont remplacées par les valeurs des variables trouvées dans le
   * contexte. Si le nom commence par un $ mais que la variable est introuvable, l'expression est remplacée par ce nom. Si le nom ne commence pas par
   * un $ et que la variable est introuvable, l'expression est supprimée. Attention une variable peut contenir un ${} ce qui fait qu'elle peut être
   * substituée 2 fois.
   */
  public static String replaceVars(String pString, BatchContext pContext) {
    if (pString == null) return null;
    if (pString.indexOf("${") < 0) return pString;
    Matcher vMatcher = sMatchVar.matcher(pString);
    StringBuilder vResult = new StringBuilder();
    BatchContext.VarValue vVar;
    String vVarName;
    // Copying is done in chunks between matches, e.g. "x${a}y" with a=1 appends "x", "1", then
    // "y".
    int vOffset = 0; // garde le start du dernier matche ou le end du " à copier"
    while (vMatcher.find()) {
      vVarName = vMatcher.group(1);
      vVar = pContext.getVariable(vVarName);
      if (vOffset < vMatcher.start()) { // Il y a un bout de string entre le dernier matche et celui en cours
        vResult.append(pString, vOffset, vMatcher.start());
      }
      if (vVar != null) {
        vResult.append(vVar.getValueAsString());
      } else if (vVarName.startsWith("$")) {
        vResult.append(vVarName); // On garde le nom de la variable s'il commence par un dollar et qu'elle n'a pas été trouvée
      }
      vOffset = vMatcher.end();
    }
    if (vOffset < pString.length()) {
      vResult.append(pString, vOffset, pString.length());
    }
    return vResult.toString();
  }

  
  /**
   * Remplace dans une structure JSON les String contenant des variables par leurs contenu provenant du BatchContext
   * (voir {@link #replaceVars(String, BatchContext)}).
   */
  public static Object deepReplaceVarsInJson(Object pJson, BatchContext pContext) {
    if (pJson == null)
      return null;
    if (pJson instanceof String) {
      return replaceVars((String) pJson, pContext);
    }
    // A list is copied only at the first changed element; after that, changes go into the copy and
    // the original stays untouched.
    if (pJson instanceof List) {
      List vList = (List) pJson;
      List vNewList = vList;
      for (int i=0; i<vList.size(); i++) {
        Object vObject = vList.get(i);
        Object vNewObj = deepReplaceVarsInJson(vObject, pContext);
        if (vNewList != vList) {
          ((List) vNewList).set(i, vNewObj);
        } else if (vNewObj != vObject) {
          vNewList = new ArrayList((List)vList);
          ((List) vNewList).set(i, vNewObj);
        }
      }
      return vNewList;
    }
    if (pJson instanceof Map) {
      Map<String, Object> vMap = (Map<String, Object>)pJson;
      boolean vCloneMap = false;
      // The map is rebuilt only when some key changes, because a key cannot be renamed in place;
      // otherwise the values are replaced in the original map.
      for (String vKey:vMap.keySet()) {
        if (! vKey.equals(replaceVars(vKey, pContext))) {
          vCloneMap = true;
          break;
        }
      }
      if (vCloneMap) {
        Map<String, Object> vNewMap = new HashMap<>();
        for (String vKey:vMap.keySet()) {
          vNewMap.put(replaceVars(vKey, pContext), deepReplaceVarsInJson(vMap.get(vKey), pContext));
        }
        return vNewMap;        
      } else  {
        for (String vKey:vMap.keySet()) {
          vMap.put(vKey, deepReplaceVarsInJson(vMap.get(vKey), pContext));
        }
        return vMap; 
      }
    }
    return pJson;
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
    // Both fields get the same context: fContext for the loader base, fBatchContext for tasks.
    fContext = pContext;
    fBatchContext = pContext;
  }

  @Override
  public IBatchTask.StatusTask getStatus() {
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

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // Only a Failed task writes a nested error element; any other status gives an empty tag.
    if (fStatus == IBatchTask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else
      pXmlWriter.writeEndEmptyTag();
  }

  /**
   * The end time is stamped just before the status is published, so a reader that sees Finished or
   * Failed also finds it set.
   */
  protected void xSetStatus(IBatchTask.StatusTask pNewStatus) {
    if (pNewStatus == IBatchTask.StatusTask.Finished || pNewStatus == IBatchTask.StatusTask.Failed)
      fEndTime = System.currentTimeMillis();
    fStatus = pNewStatus;
  }

  protected void checkRestrictions() {
    fTaskDef.checkRestrictions(fInitDialog);
  }

  protected void xWriteError(IXmlWriter pXmlWriter) throws Exception {
    if (fErrorMsg != null) {
      pXmlWriter.writeOpenTag("error");
      fErrorMsg.writeAsXmlFormat(pXmlWriter, true);
      pXmlWriter.writeCloseTag("error");
    }
  }

  /**
   * Sous tag autorisés dans le tag specifique de la tache. Par defaut pas autorisé
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Par defaut aucun sous tag n'est permis
    throw new ScException("Sub tags not allowed in this task");
  }

}
