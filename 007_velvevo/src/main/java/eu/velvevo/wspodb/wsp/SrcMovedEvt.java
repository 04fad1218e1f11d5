/*
 * Immutable event reporting that a source moved from one URI to another inside the same workspace.
 * Its type is always intraWspMoved, whatever the arguments. Consumers read the two URIs by
 * adapting it to ISrcMoveAdapter.
 */
package eu.velvevo.wspodb.wsp;

import eu.velvevo.wsp.repos.IWspExternalEvent;

public class SrcMovedEvt implements IWspExternalEvent, IWspExternalEvent.ISrcMoveAdapter {

  protected String fWspCode;

  protected String fSrcUriFrom;

  protected String fSrcUriTo;

  public SrcMovedEvt(String pWspCode, String pSrcUriFrom, String pSrcUriTo) {
    fWspCode = pWspCode;
    fSrcUriFrom = pSrcUriFrom;
    fSrcUriTo = pSrcUriTo;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Exact match only: asking for IWspExternalEvent or any other type returns null.
    if (pInterface == ISrcMoveAdapter.class) {
      return (T)this;

    }
    return null;
  }

  @Override
  public WspExtEvtType getWspEvtType() {
    // Fixed rather than stored, since this class only describes moves within one workspace.
    return WspExtEvtType.intraWspMoved;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }


  @Override
  public String getSrcUriFrom() {
    return fSrcUriFrom;
  }

  @Override
  public String getSrcUriTo() {
    return fSrcUriTo;
  }

  @Override
  public String toString() {
    return "ExternalEvent: " + getWspEvtType() + " in wsp: " + fWspCode + " from srcUri: " + fSrcUriFrom + " to " + fSrcUriTo;
  }

}
