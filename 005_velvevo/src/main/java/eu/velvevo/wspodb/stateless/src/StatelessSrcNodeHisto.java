package eu.velvevo.wspodb.stateless.src;

import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Extension de StatelessSrcNode surchargeant les timestamp de modifs par un timestamp
 * fourni, celui de la version d'historique.
 */
public class StatelessSrcNodeHisto extends StatelessSrcNode {

  /**
   * Returned by all three last-modification getters, whatever the wrapped content holds.
   */
  protected long fOverrideTs;

  public StatelessSrcNodeHisto(IValueSrcContent pValue, OdbWspDefinition pWspDef, long pOverrideTs) {
    super(pValue, pWspDef);
    fOverrideTs = pOverrideTs;
  }

  public StatelessSrcNodeHisto(StatelessSrcNode pToOverride, long pOverrideTs) {
    // Shares the content value and workspace definition of the given node. Only the timestamps
    // differ.
    super(pToOverride.fMasterValue, pToOverride.fWspDef);
    fOverrideTs = pOverrideTs;
  }

  @Override
  public long getLastModif() {
    return fOverrideTs;
  }

  @Override
  public long getLastModifNode() {
    return fOverrideTs;
  }

  @Override
  public long getTreeLastModif() {
    return fOverrideTs;
  }
}
