package eu.velvevo.core.service.batch;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

/**
 * Batch status given as dialog result by a service called from a batch (see CallDialogTask): the
 * calling task takes over its status and writes its rich status inside its own.
 */
public interface IBatchStatus {

  /**
   * The calling task takes this status over as its own.
   */
  IBatchTask.StatusTask getStatus();

  /**
   * Writes inside the calling task's rich status.
   */
  void buildRichStatus(IXmlWriter pXmlWriter) throws Exception;
}
