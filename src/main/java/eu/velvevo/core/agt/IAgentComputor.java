package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IDialog;

/**
 * An agent computing a value as text for a dialog.
 */
public interface IAgentComputor {

  /**
   * @param pArguments arguments of the call, may be null.
   */
  String computeAsString(IDialog pDialog, Object pArguments) throws Exception;

}
