/*
 * Deletes the file or folder given by the path attribute, kept within the removePathRoot static
 * property of the task definition. run normalizes both paths and first tries the path as is when
 * it already lies under the root, otherwise resolves it relative to the root. The root itself is
 * never removed, and a missing target is not an error. Any failure, including a missing root
 * property or an empty path, ends the task as Failed with its message.
 */
package eu.velvevo.wsp.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.TaskBase;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.xml.sax.Attributes;

public class RemoveFileTask extends TaskBase {

  public static final String CONFIG_REMOVE_PATH_ROOT = "removePathRoot";
  public static final String ATT_PATH = "path";
  public static final String ATT_HALT_ON_ERROR = "haltOnError";

  /**
   * True unless haltOnError is explicitly false; when false, a failed delete still ends Finished.
   */
  protected boolean fHaltOnError = true;
  protected String fPath;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fPath = pAtts.getValue(ATT_PATH);
    fHaltOnError = !Options.isFalse(pAtts.getValue(ATT_HALT_ON_ERROR));

    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      String vPath = replaceVars(fPath, fBatchContext);
      // An empty path would resolve to the root itself.
      if (vPath == null || vPath.isEmpty()){
        throw new ScException("You can't remove root dir.");
      }
      String vRootRemove = fTaskDef.getStaticProps(CONFIG_REMOVE_PATH_ROOT);
      if (vRootRemove == null || vRootRemove.isEmpty()) {
        throw new ScException("Property " + CONFIG_REMOVE_PATH_ROOT + " not defined");
      }

      // Both paths are normalized so ".." is resolved before the prefix checks, which compare
      // whole path elements.
      Path vRootRemovePath = Paths.get(vRootRemove).normalize();
      Path vCandidatePath = Paths.get(vPath).normalize();
      // A path already under the root, e.g. root /data and path /data/a, is used as is.
      if(vCandidatePath.startsWith(vRootRemovePath)) {
        // path already inside the remove root
        if (vCandidatePath.equals(vRootRemovePath)) {
          throw new ScException("You can't remove root dir.");
        }
        if (vCandidatePath.toFile().exists() && !FileUtils.tryDeleteFiles(vCandidatePath.toFile(), 10) && fHaltOnError){
          throw LogMgr.newException("Delete file in error : %s", vCandidatePath);
        }
      } else {
        // Otherwise the path is taken relative to the root: "a/b" becomes /data/a/b. If it
        // escapes, e.g. "../x" becomes /x, nothing is deleted and the task still finishes.
        vCandidatePath = Paths.get(vRootRemove, vPath).normalize();
        if (vCandidatePath.equals(vRootRemovePath)) {
          throw new ScException("You can't remove root dir.");
        }
        if (vCandidatePath.startsWith(vRootRemovePath) && vCandidatePath.toFile().exists() && !FileUtils.tryDeleteFiles(vCandidatePath.toFile(), 10) && fHaltOnError){
          throw LogMgr.newException("Delete file in error : %s", vPath);
        }
      }
    }
    catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    }
    finally {
      // Unlike GenerateTask, the end status always overwrites the current one.
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // Only id and status are reported, with no error details.
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

}
