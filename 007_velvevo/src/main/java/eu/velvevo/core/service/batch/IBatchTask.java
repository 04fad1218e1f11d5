/*
 * Runnable batch task: initTask sets it up from a task definition, dialog and XML attributes and
 * returns a SAX handler for its content. Responders such as ResultBatch then read its id, status,
 * rich XML status and shared BatchContext.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public interface IBatchTask extends Runnable {

  /**
   * The last status of a task.
   *
   */
  enum StatusTask {
    /**
     * ResultBatch treats only Finished and Failed as done.
     */
    NotStarted, Pending, Finished, Failed;
  };

  FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAttributes) throws Exception;

  void setId(String pId);

  String getId();

  StatusTask getStatus();

  void buildRichStatus(IXmlWriter pBufXml) throws Exception;

  boolean isSynchRequired();

  long getEndTime();

  BatchContext getContext();

  void setContext(BatchContext pContext);

}
