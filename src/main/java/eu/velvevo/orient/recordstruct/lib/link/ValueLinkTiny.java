package eu.velvevo.orient.recordstruct.lib.link;

/**
 * Link value holding only the RID of the linked record.
 */
public class ValueLinkTiny extends ValueLinkAbstract {

  /**
   * Adds nothing: the body is only the RID, as written by writeLink.
   */
  public ValueLinkTiny() {
  }
}
