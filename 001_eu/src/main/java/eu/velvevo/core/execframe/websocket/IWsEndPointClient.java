package eu.velvevo.core.execframe.websocket;

/**
 * Methodes désignant un endPoint côté client (i.e. existant dans l'exeFrame serveur d'un univers).
 */
public interface IWsEndPointClient extends IWsEndPoint{

  String getAccount();
  
  /**
   * Label utilisateur désignant la fenetre cliente associée à l'endPoint.
   */
  String getRemoteLabel();

  
}
