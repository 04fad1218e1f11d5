/*
 * Receives events about workspace handlers, one call per event.
 */
package eu.velvevo.wsp.repos;

public interface IWspHandlerListener {

  void onWspHandlerEvent(WspHandlerEvent pEvent);
}
