package eu.velvevo.commons.security;

/**
 * isRequestable returns a Boolean where null means no opinion, so callers must test for null
 * before unboxing.
 */
public interface IUrlSecurityCtrl {

  /**
   * @param pUrl Peut être null : permet de traiter le cas d'un user à priori, pour lequel la question courante est : besoin d'auth ou pas
   * @param pRole le rôle testé
   * @return true, le rôle est requestable  / false, le rôle n'est pas requestable / null, ce controler ne se prononce pas sur le fait que ce rôle doivent
   *         être requestable ou non
   */
  Boolean isRequestable(String pUrl, String pRole);

}
