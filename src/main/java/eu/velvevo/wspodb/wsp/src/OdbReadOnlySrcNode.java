package eu.velvevo.wspodb.wsp.src;

import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/** A read-only node of a database workspace (e.g. a node of the history): its writes fail. */
public abstract class OdbReadOnlySrcNode extends OdbWspSrcNodeAbstract {

  /**
   * Subclasses supply getStatelessNode for their own source.
   */
  protected OdbReadOnlySrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }
}
