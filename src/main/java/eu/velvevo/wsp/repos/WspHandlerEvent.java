/*
 * Pairs an event type string with the workspace handler it concerns; both are set at construction
 * and only read afterwards.
 */
package eu.velvevo.wsp.repos;

/** Event about a workspace handler (loaded, unloaded...). */
public class WspHandlerEvent {

  protected String fEventType;
  protected IWspHandler fWspHandler;

  public WspHandlerEvent(String pEventType, IWspHandler pWspHandler) {
    fEventType = pEventType;
    fWspHandler = pWspHandler;
  }

  public String getEventType() {
    return fEventType;
  }

  public IWspHandler getWspHandler() {
    return fWspHandler;
  }
}
