package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.dialog.IDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Description : Interface support de la lecture d'un dialogue au travers d'une requéte HTTP.<br/>
 */
public interface IReaderHttpRequest {
  /**
   * S'il est nécessaire de spécifier explicitement des paramètres dans le dialogue (dépend du HttpRequestConnector et de son lecteur
   * http). Cette méthode est appellée systèmatiquement lors de l'initialisation du dialogue (au cours du processus de chargement par le
   * connecteur externe).
   *
   *
   * AU MINIMUN SPECIFIER ICI le cdAction et param pour le dialogue
   *
   * @param pDialog
   * @param pReq
   * @param pResidualPath
   */
  void initDialogFromServlet(IDialog pDialog, HttpServletRequest pReq, String pResidualPath)throws Exception;


  /**
   * Si l'initilisation est entierrement prise en charge ici (cd, param, et lecture éventuelle du contenu XML)
   */
  boolean isInitFromServletFullyHandled();

  /**
   * Utilisé par le httpConnector pour savoir s'il doit vérifier la présence du jeton CSRF
   */
  boolean isCsrfGuardNeeded(IDialog pDialog);

}
