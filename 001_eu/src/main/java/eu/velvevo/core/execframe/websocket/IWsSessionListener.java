package eu.velvevo.core.execframe.websocket;

/**
 * Objet écoutant les sessions de communication ouvertes ou fermées.
 */
public interface IWsSessionListener {

  /**
   * Appelé à l'ouverture d'une session.
   */
  void onWsSessionOpened(IWsEndPoint pEndPoint);

  /**
   * Appelé à la fermeture d'une session. Le endPoint est en cours de retrait.
   */
  void onWsSessionClosed(IWsEndPoint pEndPoint, int pCloseCode, String pCloseReason);
  
}
