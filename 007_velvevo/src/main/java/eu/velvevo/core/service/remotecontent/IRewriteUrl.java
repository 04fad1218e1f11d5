package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Interface permettant d'élaborer une action de réécriture d'une URL selon un paramétrage prédéfinie.
 *
 */
public interface IRewriteUrl {

  /**
   * Registre associant le nom d'élément xml de chaque action à sa classe d'implémentation.
   */
  public static Map<String,Class<? extends IRewriteUrl>> REGISTER = new HashMap<>();
  
  /**
   * Méthode principale permettant de réécrire une URL à partir d'une autre.
   * 
   * @param pUrl paramètre d'entrée.
   * @return l'URL réécrite correspondant à pUrl.
   */
  public URL rewrite(URL pUrl);

  /**
   * Initialisation à partir d'un fichier xml de configuration.
   * 
   * @param pUri
   * @param pLocalName
   * @param pQName
   * @param pAttributes
   * @param pSaxHandler
   */
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pSaxHandler);
}
