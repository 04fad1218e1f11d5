package eu.velvevo.facet.folderingres;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.facet.folderrenderer.FacetFolderRenderer;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cette facette se base sur le {@link FacetFolderRenderer}, mais se préoccupe de changer la structure de la source retournée: la source d'un contenu mono
 * fichier est retournée en multi fichier, contenant le fichier source d'origine (et pas sa représentation dans le dossier).
 */

public class FacetFolderingRes extends FacetFolderRenderer {

  /**
   * Via cette facette, si le contenu de l'item est un flux (mono fichier), alors le contenu contiendra le fichier + le dossier des ressources.
   */
  public class XSourceMono2Multi extends SrcNodeWrapper {

    /**
     * Exposes a mono-file item as multi-file content whose single listed child is the item's own
     * file.
     */
    public XSourceMono2Multi(IWspSrc pSource) {
      super(pSource);
    }

    /**
     * Ne recherchera pas de ISrcAspectContent car la facette doit renvoyer un inputstream
     */
    @Override
    protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
      if (pDefinition.canReadContent()) {
        return false;
      }
      return super.isAspectFromSubSourceAllowed(pDefinition);
    }

    /************************************************************************
     * ISrcNode - Implémentation et wrapping des méthodes
     ************************************************************************/

    @Override
    public int getContentStatus() {
      // Always reports multi-file content, whatever the wrapped item holds.
      return 2;
    }

    @Override
    public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
      // Appends exactly one name, the wrapped item's content name, to the given list or to a new
      // one when it is null.
      if (pListToAppend == null) {
        pListToAppend = new ArrayList<>();
      }
      pListToAppend.add(((IWspSrc) fSubSrcContent).getContentName());
      return pListToAppend;
    }

    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // Content read through this wrapper is the folder renderer output, not the item's single
      // file.
      return FacetFolderingRes.this.buildFolderRenderer().getInputStream(true);
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      // Children are returned unwrapped.
      return pSubSource;
    }
  }

  public FacetFolderingRes(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    // Only item nodes with content status 1 are wrapped; all other sources pass through unchanged.
    if (pSrcItem.getWspNodeType() == IWspSrc.WspNodeType.item) {
      int vStatus = pSrcItem.getContentStatus();
      if (vStatus == 1) {// Si le contenu de l'item est mono, alors mode multi, un seul fichier + dossier des ressources
        return new XSourceMono2Multi(pSrcItem);
      }
    }
    return pSrcItem;
  }
}
