package eu.velvevo.wsp.wspsvc.lifecycle;

/** What caused the update of an item. */
public enum UpdateOrigin {
  /** Its content was written. */
  contentUpdate
}
