package eu.velvevo.facet.export;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Serves items with their references renamed. Items with nothing to rename are returned as they
 * are.
 */
public class FacetExport extends Facet implements IFacetExporter {

  /**
   * Wraps a source and replaces its content with the stream from the item type's rename module. It
   * falls back to the wrapped content when no such stream exists.
   */
  public class SrcNodeRenamedStreams extends SrcNodeWrapper {

    protected IHRenamingPlan fRenamingPlan;
    protected IByteStream fStream = null;
    // -3 : taille pas encore calculée, -2 : pas de flux renommé, -1 : flux renommé de taille inconnue
    protected long fContentSize = -3L;

    public SrcNodeRenamedStreams(ISrcNode pSubSource, IHRenamingPlan pRenamingPlan) {
      super(pSubSource);
      fRenamingPlan = pRenamingPlan;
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
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // -2 means there is no renamed stream, so the wrapped source's own content is served.
      buildStream();
      if (fContentSize == -2L) {
        return super.newInputStream(pEnsureBuffered);
      }
      if (fStream == null) {
        buildStream();
      }
      InputStream vIn = fStream.getInputStream(true);
      // A stream is handed out only once. Clearing it makes the next call rename again while the
      // size state is kept.
      fStream = null;
      return vIn;
    }

    @Override
    public long getContentSize() {
      try {
        buildStream();
        if (fContentSize == -2L) {
          return super.getContentSize();
        }
        // When the size is unknown, the stream is buffered as a blob to measure it. The next
        // newInputStream call then returns that blob.
        if (fContentSize == -1L) {
          fStream = fStream.transformAsBlob();
          fContentSize = ((IBlob) fStream).getLength();
        }
        return fContentSize;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      // Children are wrapped with the same renaming plan.
      return new SrcNodeRenamedStreams(pSubSource, fRenamingPlan);
    }

    // Construction de l'InputStream
    protected void buildStream() throws Exception {
      // Does nothing while a stream is pending, or once -2 has been settled.
      if (fStream == null && fContentSize != -2L) {
        // Only the first call checks the wrapped content status; any status other than 1 means no
        // renamed stream.
        if (fContentSize == -3L && getSubSrcNode().getContentStatus() != 1) {
          // On regarde si inner source contient flux, sinon pas de traitement
        } else {
          try {
            IHModuleRename vRenameModule = FacetExport.this.getType().getModuleRename();
            if (vRenameModule != null) { // On regarde si item peut être renommé, sinon pas de traitement
              fStream = vRenameModule.renameStream(fRenamingPlan, getSubSrcNode(), null, getSubSrcNode());
              if (fStream != null) {
                if (fContentSize == -3L) {
                  fContentSize = -1L;
                }
                return;
              }
            }
          } catch (Exception e) {
            // A failed rename is logged, not thrown. On the first call it leads to -2, the
            // fallback to the wrapped content.
            LogMgr.publishException(e, "Rename stream failed : " + ((ISrcNode) fSubSrcContent).getSrcUri()); //$NON-NLS-1$
          }
        }
        // Only the first outcome is recorded, so a later failure leaves the earlier size state in
        // place.
        if (fContentSize == -3L) {
          fContentSize = -2L;
        }
      }
    }
  }

  public FacetExport(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    // Builds its own plan from the item, whereas exportItem takes the caller's plan.
    if (!hasRefUriToRename(pSrcItem)) {
      return pSrcItem;
    }
    return xExportItem(new ExportRenamingPlan(pSrcItem, false), pSrcItem, pParams);
  }

  @Override
  public ISrcNode exportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcItem, TfmParams pParams) throws Exception {
    if (!hasRefUriToRename(pSrcItem)) {
      return pSrcItem;
    }
    return new SrcNodeRenamedStreams(pSrcItem, pRenamingPlan);
  }

  /**
   * Teste si l'item possède des uri relative à renomer ou non. Ce render permet d'aiguiller les source si rien à renommer. Attention, si le type d'item est
   * modifié cette classe doit être révisée
   * @param pSrcItem la source sollicité par la facette
   * @return vrai si contient des uri relative (attr.Ref, item.ModuleSave) ;faux sinon
   * @throws Exception une éventuelle erreur d'accès aux aspects de l'item
   */
  protected boolean hasRefUriToRename(IWspSrc pSrcItem) throws Exception {
    // True in three cases: the item type has content status 2 and a rename module; the save module
    // reports an unknown stream for the item resource; or any attribute has type "Ref".
    IItem vItem = pSrcItem.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
    final IItemType vItemType = vItem.getItemType();
    if (vItemType.getItemContentStatus() == 2) {
      if (vItemType.getModuleRename() != null) {
        return true;
      }
    }
    if (vItemType.getModuleSave().isUnknownStream(vItem, WspSrcUtil.extractItemUriRes(pSrcItem.getSrcUri()))) {
      return true;
    }
    if (vItem.countAttrs() > 0) {
      Iterator<IItemAttr> vIterator = vItem.getAttrs();
      while (vIterator.hasNext()) {
        IItemAttr vAttr = vIterator.next();
        if ("Ref".equals(vAttr.getAttrType())) { // attention à chaque évolution des types par défaut des attributs
          return true;
        }
      }
    }
    return false;
  }

  protected ISrcNode xExportItem(IHRenamingPlan pRenamingPlan, ISrcNode pSrcNode, TfmParams pParams) throws Exception {
    return new SrcNodeRenamedStreams(pSrcNode, pRenamingPlan);
  }
}
