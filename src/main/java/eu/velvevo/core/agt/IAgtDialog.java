package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IDialog;

/**
 * A dialog run among agents: it gives the provider of the agents of its context.
 */
public interface IAgtDialog extends IDialog {

  /**
   * Provider of the agents of this dialog's context, used to find agents by reference.
   */
  IAgtProvider getContextAgtProvider();

}
