package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IContext;

/**
 * Finds the agents of a context (the agents of a workspace, of a dialog...).
 */
public interface IAgtProvider {

  /**
   * The main agent referenced by pRef (a model code, possibly extended by an external key as in
   * "model_Akey"), null when there is none.
   */
  IAgent getAgtPrincByRef(String pRef, IContext pContext) throws Exception;

}
