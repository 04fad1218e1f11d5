/*
 * Receives each workspace definition change a provider sends, with an order.
 */
package eu.velvevo.wsp.provider;

public interface IWspDefListener {

  void onWspDefEvent(WspDefEvent pEvent, int pOrder);
}
