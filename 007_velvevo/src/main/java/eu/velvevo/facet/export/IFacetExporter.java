package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Cette interface permet de renommer les référence dans un item situé dans le contexte du GESTIONNAIRE DE PLANS, et dont le code défini le status et la
 * manière de lancer le renommage des ressources ( via une procédure ou un module de l'item)
 */

public interface IFacetExporter {

  /**
   * Méthode d'export: pour rediriger les schemes d'origine vers les internes/externes et de remplacer les URLs des ressources <i>uploadées</i> par leurs
   * nouvelles URLs.
   * @param pRenamingPlan le plan de renommage (uuid/url) à appliquer sur cet item
   * @param pSrcItem la source d'origine
   * @param pParams les paramètres éventuels.
   * @return la source tranformée
   * @throws Exception si une erreur est remontée
   */
  ISrcNode exportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcItem, TfmParams pParams) throws Exception;

}
