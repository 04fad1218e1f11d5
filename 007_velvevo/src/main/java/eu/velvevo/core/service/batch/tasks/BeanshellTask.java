/*
 * Runs a BeanShell script taken from the text content of the task element. During parsing,
 * characters collects each text chunk into one script buffer, and any child element is rejected.
 * run binds the dialog, this task and the dialog's parameter properties as script variables and
 * evaluates the script. A non-null result value counts as a failure whose text becomes the error
 * message.
 */
package eu.velvevo.core.service.batch.tasks;

import bsh.Interpreter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BeanshellTask extends TaskBase {

  protected StringBuilder fScript = new StringBuilder();

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Any nested element throws, so the script must be plain text (or CDATA) inside the element.
    throw new ScException("Tags not allowed in beanShell task");
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // SAX may split text across several calls, so chunks are appended in order, whitespace
    // included.
    fScript.append(pCh, pStart, pLength);
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      Interpreter vInterpreter = new Interpreter();
      // Scripts see "vDialog", "vTask" and one variable per dialog parameter. A parameter with the
      // same name is set later and replaces the earlier value.
      vInterpreter.set("vDialog", fBatchContext.getDialog());
      vInterpreter.set("vTask", this);
      Map<String, Object> vProps = fBatchContext.getDialog().getParamProps();
      if (vProps != null)
        for (Map.Entry<String, Object> vEntry : vProps.entrySet())
          vInterpreter.set(vEntry.getKey(), vEntry.getValue());
      Object vResult = vInterpreter.eval(fScript.toString());
      // A script whose final value is null succeeds. If it ends with the string "no input", the
      // task fails with the message "no input".
      if (vResult != null) {
        fErrorMsg = new LogMsg(vResult.toString());
        vEndStatus = IBatchTask.StatusTask.Failed;
      }
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // Always writes an open and close tag around any error output, even when the task did not
    // fail.
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", this.getStatus().name()); //$NON-NLS-1$

    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
