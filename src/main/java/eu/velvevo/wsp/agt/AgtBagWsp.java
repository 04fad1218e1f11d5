package eu.velvevo.wsp.agt;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;

/** The agents of a node of a workspace, found by the agent provider of the workspace. */
public class AgtBagWsp implements IAgtBag {

  /**
   * Both fields are set only by the constructor and neither is checked for null.
   */
  protected IAgtProvider fProvider;
  protected ISrcNode fSrc;

  public AgtBagWsp(IAgtProvider pProvider, ISrcNode pSrc) {
    fProvider = pProvider;
    fSrc = pSrc;
  }
}
