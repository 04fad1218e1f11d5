/*
 * Immutable event reporting that a source URI changed in a workspace. It carries the workspace
 * code, an event type, the URI and the kind of URI event, all stored as given in the constructor,
 * including nulls. Consumers get the change details by adapting the event to ISrcChangeAdapter.
 */
package eu.velvevo.wspodb.wsp;

import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.wsp.repos.IWspExternalEvent;

public class SrcChangedEvt implements IWspExternalEvent, IWspExternalEvent.ISrcChangeAdapter {

  protected String fWspCode;

  protected WspExtEvtType fWspExtEvtType;

  protected String fChangedUri;

  protected UriEventType fUriEventType;

  public SrcChangedEvt(String pWspCode, WspExtEvtType pType, String pChangedUri, UriEventType pUriEventType) {
    fWspCode = pWspCode;
    fWspExtEvtType = pType;
    fChangedUri = pChangedUri;
    fUriEventType = pUriEventType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Only an exact request for ISrcChangeAdapter is served. Any other interface, even one this
    // class implements, gives null.
    if (pInterface == ISrcChangeAdapter.class) {
      return (T)this;

    }
    return null;
  }

  @Override
  public WspExtEvtType getWspEvtType() {
    return fWspExtEvtType;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getChangedUri() {
    return fChangedUri;
  }

  @Override
  public UriEventType getUriEventType() {
    return fUriEventType;
  }

  @Override
  public String toString() {
    return "ExternalEvent: " + fWspExtEvtType + " in wsp: " + fWspCode + " uriEvent: " + fUriEventType + " on srcUri: " + fChangedUri;
  }

}
