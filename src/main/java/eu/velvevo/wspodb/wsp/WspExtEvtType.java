package eu.velvevo.wspodb.wsp;

/** Types of the external events of a workspace (see IWspExternalEvent). */
public enum WspExtEvtType {
  /**
   * The ordinals follow this order, so new constants belong at the end.
   */
  srcContentChanged, srcMetaChanged, intraWspMoved
}
