package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gestionnaire d'un message de communication.<br/>
 * Reçoit:
 * <ul>
 * <li>le messages json reçu
 * <li>l'endPoint ayant reçu/émis ce message
 * <li>l'utilisateur associée au endPoint
 * </ul>
 */
public interface IWsJsonMsgHandler {

  /**
   * Gestion d'un message.
   * 
   * @param pMsg Objet json du message de communication.
   * @param pEndPoint Le endPoint d'ou vient ce message
   * @param pUser L'utilisateur associé à la session si le message n'est pas anonyme
   */
  void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser);

}
