package eu.velvevo.wsp.lifecycle;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.xml.IXmlWriter;

/**
 * Une condition déclarée suite à la définition d'un right variation dans un état
 */
public interface ILcCondition {
  /**
   * @param pSetToUpdate l'ensemble des rôles courants, dans lequel on peut ajouter ou retirer des rôles
   * @return si la condition est satisfaite ou non
   */
  boolean check(ISrcContent pSource, RolesSet pSetToUpdate);

  /**
   * Output must be a tag that LifeCycleLoader parses, such as ifUserHasRole, so a written state
   * reloads identically.
   */
  void write(IXmlWriter pWriter) throws Exception;
}
