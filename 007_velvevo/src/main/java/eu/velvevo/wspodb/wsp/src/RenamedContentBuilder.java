package eu.velvevo.wspodb.wsp.src;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RenamedContentBuilder {

  /**
   * Returns the content with local link refs rewritten to public ids, caching it weakly against
   * the tree timestamp. Returns null when no rewrite applies, so callers use the raw content.
   */
  public static IBlob getRenamedFromLinksInfo(ICachableContent pCache, OdbWspSrcNodeAbstract pSrc, StatelessSrcNode pStatelessSrc, boolean pCheckFlagNeedRenameStream) {
    synchronized(pCache) { // Par contre un autre objet va faire la màj de contenu, ou pas, on ne va pas multiplier les calculs
      // -2 means a rename is in progress on this cache; returning null here stops re-entry while
      // the stream is rewritten.
      if(pCache.getCacheLastTimestamp() == -2) {
        return null;
      }
      Reference<IBlob> vRefBlob = pCache.getCacheContent();
      IBlob vCacheContent = vRefBlob == null ? null : vRefBlob.get();
      // La blob est-il à jour?
      IValueSrcContent<?> vSrcContentBody =  pStatelessSrc.getDefaultContentBody();
      if(vSrcContentBody.getContent() == null) {
        // Contenu virtuel - Il n'y a rien à changer
        if(vRefBlob != null) { // Au cas ou
          pCache.setCacheContent(null, -1);
        }
        return null;
      }
      long vTimestamp = pStatelessSrc.getTreeLastModif();
      // Recompute when the weak reference was cleared, the cache was reset (-1 or -2), or the tree
      // changed since the cached timestamp.
      if(vCacheContent == null || pCache.getCacheLastTimestamp() < 0 || vTimestamp != pCache.getCacheLastTimestamp()) {
        // Gestion des liens et rename
        ValueItemLinks vLinks = vSrcContentBody.getExtension(WspOdbTypes.ITEM_LINKS);
        // With pCheckFlagNeedRenameStream set, content whose links need no stream rename is served
        // unchanged rather than rewritten.
        if(vLinks == null || vLinks.size() == 0 || (pCheckFlagNeedRenameStream && !vLinks.isNeedRenameStream())) {
          if(vRefBlob != null) { // Au cas ou
            pCache.setCacheContent(null, -1);
          }
          return null;
        }
        // Ce contenu possède des liens et doit subir un renommage de ressources si besoin
        try {
          // Marker -2 is set before the rewrite so that any re-entrant call on this cache during
          // applyRenamingPlanOnStream returns null at the top instead of recursing.
          pCache.setCacheContent(null, -2); // Pour ne pas retomber tout de suite dans le bailar
          IHRenamingPlan vPlan = new LinksRenamingPlan(vLinks);
          IHWorkspace vWsp = pSrc.getWspDefinition().getWspProvider().getRepository().getWsp(pSrc.getWspDefinition().getWspCode(), true); // La possibilité de getWsp en cache serait nécessaire...
          IByteStream vByteStream = vWsp.applyRenamingPlanOnStream(vPlan, pSrc);
          if(vByteStream != null) {
            vCacheContent = vByteStream.transformAsBlob();
          } else {
            // A null stream means nothing was renamed, so the original content is cached under the
            // same timestamp.
            vCacheContent = vSrcContentBody.getContent();
          }
          // The reference is weak, so the blob can be collected under memory pressure; the null
          // check above then triggers recomputation.
          pCache.setCacheContent(new WeakReference<>(vCacheContent), vTimestamp);
        } catch(Exception e) {
          // Resetting to -1 clears the -2 marker, so a later call retries instead of returning
          // null forever.
          pCache.setCacheContent(null, -1);
          throw TunneledException.wrap(e);
        }
      }
      return vCacheContent;
    }
  }

  /**
   * Same caching scheme as getRenamedFromLinksInfo, but rewrites refs to physical SC ids. An empty
   * link list still goes through the rewrite; only missing links skip it.
   */
  public static IBlob getRenamedWithPhysicIds(ICachableContent pCache, OdbWspSrcNodeAbstract pSrc, StatelessSrcNodeId pStatelessSrc) {
    synchronized(pCache) { // Par contre un autre objet va faire la màj de contenu, ou pas, on ne va pas multiplier les calculs
      if(pCache.getCacheLastTimestamp() == -2) {
        return null;
      }
      Reference<IBlob> vRefBlob = pCache.getCacheContent();
      IBlob vCacheContent = vRefBlob == null ? null : vRefBlob.get();
      // La blob est-il à jour?
      IValueSrcContent<?> vSrcContentBody =  pStatelessSrc.getDefaultContentBody();
      if(vSrcContentBody.getContent() == null) {
        // Contenu virtuel - Il n'y a rien à changer
        if(vRefBlob != null) { // Au cas ou
          pCache.setCacheContent(null, -1);
        }
        return null;
      }
      long vTimestamp = pStatelessSrc.getTreeLastModif();
      if(vCacheContent == null || pCache.getCacheLastTimestamp() < 0 || vTimestamp != pCache.getCacheLastTimestamp()) {
        // Gestion des liens et rename
        ValueItemLinks vLinks = vSrcContentBody.getExtension(WspOdbTypes.ITEM_LINKS);
        if(vLinks == null) {
          if(vRefBlob != null) { // Au cas ou
            pCache.setCacheContent(null, -1);
          }
          return null;
        }
        // Ce contenu possède des liens les contenus de la ressource doivent être modifiés en SCID physique
        try {
          pCache.setCacheContent(null, -2); // Pour ne pas retomber tout de suite dans le bailar
          IHRenamingPlan vPlan = new LinksPhysicIdRenamingPlan(vLinks);
          IHWorkspace vWsp = pSrc.getWspDefinition().getWspProvider().getRepository().getWsp(pSrc.getWspDefinition().getWspCode(), true); // La possibilité de getWsp en cache serait nécessaire...
          IByteStream vByteStream = vWsp.applyRenamingPlanOnStream(vPlan, pSrc);
          if(vByteStream != null) {
            vCacheContent = vByteStream.transformAsBlob();
          } else {
            vCacheContent = vSrcContentBody.getContent();
          }
          pCache.setCacheContent(new WeakReference<>(vCacheContent), vTimestamp);
        } catch(Exception e) {
          pCache.setCacheContent(null, -1);
          throw TunneledException.wrap(e);
        }
      }
      return vCacheContent;
    }
  }

  /**
   * Timestamp convention: -1 means no valid cache, -2 means a rewrite is running, anything else is
   * the tree modification time of the cached blob.
   */
  public interface ICachableContent {
    public Reference<IBlob> getCacheContent();
    public void setCacheContent(Reference<IBlob> pContent, long pTimestamp);
    public long getCacheLastTimestamp();
  }

  public static class LinksRenamingPlan extends HRenamingPlan {
    
    protected ValueItemLinks fLinks;
    
    public LinksRenamingPlan(ValueItemLinks pLinks) {
      fLinks = pLinks;
    }
    
    @Override
    public String getNewRefUri(String pOldRefUri) {
      // Refs absent from the links are returned unchanged; unresolved linked records keep the old
      // ref too.
      int vIdx = fLinks.indexOfLocalRef(pOldRefUri, 0);
      if(vIdx >= 0) {
        IRecordStruct<IValueSrcContentId<?>> vRec = fLinks.get(vIdx).getLinked();
        if(vRec != null) {
          return SrcFeatureIds.buildSrcIdFromIdValue(vRec.getValue().getPublicScId());
        }
      }
      return pOldRefUri;
    }

    @Override
    public boolean isInPlan(String pRefUri) {
      return fLinks.indexOfLocalRef(pRefUri, 0) >= 0;
    }
  }

  /**
   * Resolving a link needs a database access; on failure the old ref is kept and the error only
   * logged, so one broken link does not abort the whole stream rewrite.
   */
  public static class LinksPhysicIdRenamingPlan extends LinksRenamingPlan {
    
    protected OdbWspDefinition fWspDef;
    
    public LinksPhysicIdRenamingPlan(ValueItemLinks pLinks) {
      super(pLinks);
    }
    
    @Override
    public String getNewRefUri(String pOldRefUri) {
      int vIdx = fLinks.indexOfLocalRef(pOldRefUri, 0);
      if(vIdx >= 0) {
        IValueLink vLink = fLinks.get(vIdx);
        try {
          // TODO, même si on a des cache sur les IRecordStruct, c'est un acces base qui reste nécessaire
          // peut-on sécuriser ce getLinked pour qu'il soit cohérent avec la situation avant rename stream
          // ou optimiser son utilisation? Cela revient à optimiser les getNode(id) in src itinerance, voire à utiliser un cache spécifique
          IRecordStruct<?> vRec = vLink.getLinked();
          if(vRec == null) {
            return pOldRefUri;
          }
          // Uses the physical getScId where the parent class uses getPublicScId.
          return SrcFeatureIds.buildSrcIdFromIdValue(((IValueSrcContentId<?>)vRec.getValue()).getScId().getScId());
        } catch(Exception e) {
          // Si pas de noeuds ou rollback: ne rien renommer
          LogMgr.publishException(e, "Getting node for " + vLink.getLinkedId() + " failed.");
          return pOldRefUri;
        }
      }
      return pOldRefUri;
    }
  }

}
