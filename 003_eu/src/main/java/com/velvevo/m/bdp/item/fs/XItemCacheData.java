package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.mutation.IMutationModule;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.fs.mini.FsMiniSrcNode;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xpath.DOMHelper;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.agt.impl.BehaviorSheet;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.wsp.agt.AgtBagWsp;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XItemCacheData {
  public static TracePoint sTrace = TraceMgr.register(XItemCacheData.class.getName());

  protected XItemCache fItemCache = null;

  protected WspSrcNodeItem fWspSrcNodeItem;

  protected WspSrcNodeRes[] fWspSrcNodeRes;

  protected TransfCacheMgr fCacheMgr = null;

  protected CachedObjectEntry fCachedObjects = null;

  protected long fLastRefresh = -1;

  /**
   * Source node over a transformation result file that reports the content type given at
   * construction instead of deriving one from the file.
   */
  protected static final class FsSrcNode extends FsMiniSrcNode {

    private final String fContentType;

    protected FsSrcNode(File pFile, String pContentType) {
      super(pFile.getPath());
      fContentType = pContentType;
      initNode("", pFile);
    }

    @Override
    public String getContentType() {
      return fContentType;
    }
  }

  /**
   * Node of a singly linked list forming the per-item object cache. The key is the aspect
   * definition, compared by identity, plus a resource uri that is null for the item itself.
   */
  protected static class CachedObjectEntry {
    protected Object fDef;

    protected Object fCache;

    protected CachedObjectEntry fNext = null;

    public CachedObjectEntry(Object pDef, Object pCache) {
      fDef = pDef;
      fCache = pCache;
    }

    public String getUriRes() {
      return null;
    }
  }

  /**
   * Entry keyed by a resource uri, so objects cached for sub-resources of the item never collide
   * with the item's own.
   */
  protected static class CachedObjectResEntry extends CachedObjectEntry {
    protected String fUriRes;

    public CachedObjectResEntry(Object pDef, Object pCache, String pUriRes) {
      super(pDef, pCache);
      fDef = pDef;
      fCache = pCache;
      fUriRes = pUriRes;
    }

    @Override
    public String getUriRes() {
      return fUriRes;
    }
  }

  public XItemCacheData(XItemCache pItemCache, ISrcNode pSource) {
    fItemCache = pItemCache;
    fWspSrcNodeItem = new WspSrcNodeItem(pSource, this);
  }

  public XItemCache getItemCache() {
    return fItemCache;
  }

  public WspSrcNodeItem getWspSrcNodeItem() {
    return fWspSrcNodeItem;
  }

  /**
   * Only mutated resources are kept in fWspSrcNodeRes; for any other sub-source a new node is
   * built and returned on every call.
   */
  public WspSrcNodeRes getWspSrcNodeRes(ISrcNode pSubSource) {
    // Read without locking: the array is never modified in place, only replaced by a longer copy
    // under the monitor, so this snapshot stays consistent.
    WspSrcNodeRes[] vCachedRes = fWspSrcNodeRes;
    if (vCachedRes != null) {
      for (WspSrcNodeRes vSrcRes : vCachedRes) {
        if (vSrcRes.getSrcUri().equals(pSubSource.getSrcUri())) return vSrcRes;
      }
    }
    String vUriRes = WspSrcUtil.extractItemUriRes(pSubSource.getSrcUri());
    WspSrcNodeRes vResult = new WspSrcNodeRes(vUriRes, pSubSource, this);
    // evaluation du type de l'item pour calculer la mutation eventuelle
    fItemCache.getWsp().acquireLock();
    IItemType vType;
    try {
      vType = fItemCache.getItemType();
    } finally {
      fItemCache.getWsp().releaseLock();
    }
    if (vType != null) {
      IMutationModule vMut = vType.getModuleMutation();
      if (vMut != null) {
        HStreamHandler vStream = vMut.mutateRes(vUriRes, pSubSource, null);
        if (vStream != null) {
          if (vStream.isMutated()) {
            vResult.injectMutation(new WspSrcNodeMutation(pSubSource, vUriRes, vStream.getMutator()).initByStream(vStream, this));
            // Copy-on-write append. The array is read again inside the monitor because another
            // thread may have added the same resource since the unlocked scan; in that case its
            // node is returned and vResult is dropped.
            synchronized (this) {
              vCachedRes = fWspSrcNodeRes;
              WspSrcNodeRes[] vNewCachedRes;
              if (vCachedRes != null) {
                vNewCachedRes = new WspSrcNodeRes[vCachedRes.length + 1];
                for (int i = 0; i < vCachedRes.length; i++) {
                  WspSrcNodeRes vSrcRes = vCachedRes[i];
                  if (vSrcRes.xGetUriRes().equals(vUriRes)) return vSrcRes;
                  vNewCachedRes[i] = vSrcRes;
                }
              } else vNewCachedRes = new WspSrcNodeRes[1];
              vNewCachedRes[vNewCachedRes.length - 1] = vResult;
              fWspSrcNodeRes = vNewCachedRes;
            }
            // Reached only once vResult is stored; the early return above skips it.
            vStream.hCloseAndPurgeCache();
          }
          // A DOM built by the mutation module is cached whether or not the resource was mutated.
          if (vStream.isDomAvailable()) {
            setCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE, vUriRes, vStream.getDom(vUriRes));
          }
        }
      }
    }
    return vResult;
  }

  /**
   * Retourne l'objet cache correspondant au type de cache demande pour la resource indiquee.
   * <p>
   * Si <code>pUriRes</code> est <code>null</code>, alors l'objet est en cache pour l'item lui meme et non pour une de ses resources.
   *
   * @param pCacheDef
   *          Le type de cache demande
   * @param pUriRes
   *          L'uri de la resource sur laquelle est fait le cache.
   * @return
   *         L'objet qui etait en cache ou <code>null</code> s'il n'y a pas d'objet en cache pour le type et la resource demandee
   */
  public synchronized Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, String pUriRes) {
    // The first test covers two null uris (the item itself) and the same string instance; the
    // second covers equal strings.
    for (CachedObjectEntry vEntry = fCachedObjects; vEntry != null; vEntry = vEntry.fNext) {
      if (vEntry.fDef == pCacheDef) {
        if (pUriRes == vEntry.getUriRes()) return vEntry.fCache;
        if (pUriRes != null && vEntry.getUriRes() != null && pUriRes.equals(vEntry.getUriRes())) return vEntry.fCache;
      }
    }
    return null;
  }

  /**
   * Defini l'objet cache correspondant au type de cache demande pour la resource indiquee.
   * <p>
   * Si <code>pUriRes</code> est <code>null</code>, alors l'objet est cache pour l'item lui meme. Sinon il est cache pour la resource.
   * 
   * @param pCacheDef
   *          Le type de cache demande
   * @param pUriRes
   *          L'uri de la resource sur laquelle est fait le cache.
   * @param pCache
   *          L'objet a cacher
   */
  public synchronized void setCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, String pUriRes, Object pCache) {
    // Tout cache est invalide si la racine du noeud source a modifier depuis la construction du cache.
    if (fWspSrcNodeItem.getSubSrcNode().getTreeLastModif() != fItemCache.fMemLastModif) {
      if (sTrace.isEnabled()) sTrace.publishDebug("Cache rejected : " + fItemCache.getUri());
      return;
    }
    CachedObjectEntry vEntry;
    for (vEntry = fCachedObjects; vEntry != null; vEntry = vEntry.fNext) {
      if (vEntry.fDef == pCacheDef) {
        if ((pUriRes == vEntry.getUriRes() || (pUriRes != null && pUriRes.equals(vEntry.getUriRes())))) {
          // On remplace le cache si l'objet existait
          vEntry.fCache = pCache;
          return;
        }
      }
    }
    if (pUriRes == null) {
      vEntry = new CachedObjectEntry(pCacheDef, pCache);
    } else {
      vEntry = new CachedObjectResEntry(pCacheDef, pCache, pUriRes);
    }
    // Sinon je l'ajoute
    vEntry.fNext = fCachedObjects;
    fCachedObjects = vEntry;
  }

  /**
   * Returns null and caches nothing when the source gives no input stream. The whole parse runs
   * under this object's monitor.
   */
  public synchronized Document getDom(WspSrcNodeItem pSrc) throws Exception {
    Document vDom = (Document) getCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE, pSrc.xGetUriRes());
    if (vDom == null) {
      InputStream vInput = pSrc.newInputStream(false);
      if (vInput != null) {
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        try {
          InputSource vSaxSource = new InputSource(vInput);
          vSaxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(pSrc));
          DocumentImpl vDoc = new DocumentImpl();
          StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
          vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
          vXmlReader.setContentHandler(vContentHandler);
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
          vXmlReader.parse(vSaxSource);
          vDom = vDoc;
        } catch (Exception e) {
          throw LogMgr.addMessage(e, "Le parsing du fichier " + pSrc + " de l'espace source a échoué.");
        } finally {
          // Runs on success and failure: the reader always goes back to the pool and the input is
          // closed.
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
          vInput.close();
        }
        if (sTrace.isEnabled()) sTrace.publishDebug("Cache DOM for : " + fItemCache.getUri() + " ::XItemCacheData=" + this + "\n" + DOMHelper.getNodeData(vDom));
        setCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE, pSrc.xGetUriRes(), vDom);
      }
    }
    return vDom;
  }

  public synchronized IBehaviorSheet getBs(WspSrcNodeItem pSrc) throws Exception {
    BehaviorSheet vBs = (BehaviorSheet) getCachedObject(IBehaviorSheet.BS_ASPECT_TYPE, pSrc.xGetUriRes());
    if (vBs == null) {
      // The aliases need a uri of at least four characters containing a '/'. For "/dir/sheet.xml",
      // "bs" resolves to "/dir/sheet/" and "bsco" to "/dir/_common/".
      vBs = new BehaviorSheet(pSrc, getItemCache().getWsp().hGetRepository().getUniverse());

      // On pose trois alias standard
      vBs.addAliasResolver("bswsp", "/");
      // Le nom du fichier sans l'extension.
      vBs.addAliasResolver("bs", pSrc.getSrcUri().substring(0, pSrc.getSrcUri().length() - 4) + "/");
      // Le dossier _common voisin de la bs
      vBs.addAliasResolver("bsco", pSrc.getSrcUri().substring(0, pSrc.getSrcUri().lastIndexOf('/')).concat("/_common/"));
      setCachedObject(IBehaviorSheet.BS_ASPECT_TYPE, pSrc.xGetUriRes(), vBs);
    }
    return vBs;
  }

  public synchronized IAgtBag getAgtBag(WspSrcNodeItem pSrc) throws Exception {
    IAgtBag vAgtBag = (IAgtBag) getCachedObject(IAgtBag.AGTBAG_ASPECT_TYPE, pSrc.xGetUriRes());
    if (vAgtBag == null) {
      vAgtBag = new AgtBagWsp(fItemCache.getWsp().getAgtProvider(), pSrc);
      if (sTrace.isEnabled()) sTrace.publishDebug("Cache AgtBag for : " + fItemCache.getUri() + " ::XItemCacheData=" + this);
      setCachedObject(IAgtBag.AGTBAG_ASPECT_TYPE, pSrc.xGetUriRes(), vAgtBag);
    }
    return vAgtBag;
  }

  /**
   * @return Le gestionnaire du cache des transformation propres a cet item.
   */
  public synchronized TransfCacheMgr getTransfCacheMgr() {
    if (fCacheMgr == null) {
      // The manager captures fMemLastModif when created and is kept until deleteCaches.
      fCacheMgr = new TransfCacheMgr(fItemCache.getWsp().fTransfCache, getCachePath(), fItemCache.fMemLastModif);
    }
    return fCacheMgr;
  }

  public synchronized void deleteCaches() {
    if (sTrace.isEnabled()) sTrace.publishDebug("Delete caches for : " + fItemCache.getUri() + " ::XItemCacheData=" + this);
    fCachedObjects = null;
    // Without a manager the same directory is rebuilt from getCachePath, so files on disk are
    // deleted even if no transformation ran through this instance.
    if (fCacheMgr != null) XItemCache.deleteFiles(fCacheMgr);
    else XItemCache.deleteFiles(new File(fItemCache.getWsp().fTransfCache, getCachePath()));
    fCacheMgr = null;
    // Mutated resource nodes are forgotten too, so the next getWspSrcNodeRes evaluates the
    // mutation again.
    fWspSrcNodeRes = null;
    fWspSrcNodeItem.deleteMuatation();
  }

  /**
   * Path of the item's transformation cache under the workspace cache root: the id turned into a
   * filesystem-safe path with a leading '/', or the item uri when the item has no id.
   */
  protected String getCachePath() {
    // Transformation de l'id en chemin safe de l'fs
    String vId = fItemCache.getId();
    if (vId != null) {
      StringBuilder vSb = new StringBuilder(vId.length() * 2);
      vSb.append('/');
      return fWspSrcNodeItem.getAspect(IIdAspect.TYPE).appendSrcIdAsSafeFsPath(vSb, vId, true).toString();
    } else {
      // Si pas d'id on prend l'uri
      return fItemCache.getUri();
    }
  }

  /**
   * Lance les transformations demandees sur la source indiquee puis retourne le fichier temporaire contenant le resultat du processus.
   * 
   * @param pOriginalSrc
   *          La source originale.
   * @param pSrcIsFolder
   *          Indique si la source originale est un dossier.
   * @param pTransforms
   *          La transformation a effectuer.
   * @param pSrcPrevTransf
   *          La source en cas de transformations N-1, <code>null</code> sinon
   * @return Le fichier jetable resultat de la transformation ou <code>null</code> s'il n'y a aucune transformation a effectuer.
   * @throws TransformContentException
   *           En cas d'echec non trappe lors de la transformation.
   * @throws Exception
   *           En cas de d'echec a l'initialisation de la transformation.
   */
  public File transformAsStream(ISrcNode pOriginalSrc, boolean pSrcIsFolder, TfmParams pTransforms, File pSrcPrevTransf) throws TransformContentException, Exception {
    // Each step of the chain is cached under its own query string. fStatus 1 means fDef ends with
    // a file name after its last tab, 0 means the step may be computed; any other status runs no
    // transformation.
    File vFileResult = null;
    ITransformMgr vTransformMgr = SvcTransform.getTransformMgr(fItemCache.getWsp().hGetRepository().getUniverse());
    ITransform vTransformer = vTransformMgr.getTransform(pTransforms);
    if (vTransformer != null) {
      // Je recherche dans le cache si cette la transformation existe deja. On lance cette recherche juste si je ne viens pas automatiquement d'une
      // transformation source
      TransfCacheMgr vCacheMgr = getTransfCacheMgr();
      String vQs = null;
      TransfCacheMgr.CacheDef vCacheDef = null;
      // Only at the top of the chain: the final result of the whole chain is looked up first, so
      // every intermediate step is skipped while that file is still on disk.
      if (pSrcPrevTransf == null) {
        vQs = pTransforms.getLastTransform().getQueryStringFromTop();
        vCacheDef = vCacheMgr.getCacheDef(vQs);
        synchronized (vCacheDef) {
          if (vCacheDef.fStatus == 1) {
            // C'est bon le cache est remplie on peut chercher le fichier associe
            int vStartName = vCacheDef.fDef.lastIndexOf('\t');
            vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName + 1)).getCanonicalFile();
            if (vFileResult.exists()) return vFileResult;
          }
        }
      }
      // je suis dans le cas d'une transformation automatique et je n'ai pas encore fait le travail de dember le cache.
      if (pTransforms.getNextTransform() != null || vCacheDef == null) {
        // Soit je n'ai pas calcule la qs, soit elle correspond a une transformation interne.
        vQs = pTransforms.getQueryStringFromTop();
        vCacheDef = vCacheMgr.getCacheDef(vQs);
      }
      // The transformation runs while holding the definition's monitor, so concurrent requests for
      // the same query string wait and then reuse the file instead of computing it twice.
      synchronized (vCacheDef) {
        switch (vCacheDef.fStatus) {
        // Ce cache est valide je lance le travail suivant s'il existe ou je sors
        case 1 :
          // Example: fDef "qs\tcach123.xml" resolves to cach123.xml inside the cache directory.
          int vStartName = vCacheDef.fDef.lastIndexOf('\t');
          vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName + 1)).getCanonicalFile();
          if (vFileResult.exists()) {
            if (pTransforms.getNextTransform() != null) {
              return transformAsStream(pOriginalSrc, pSrcIsFolder, pTransforms.getNextTransform(), vFileResult);
            } else {
              return vFileResult;
            }
          }
          // le fichier du cache n'existe plus, on retire son nom de la definition
          vCacheDef.fDef = vCacheDef.fDef.substring(0, vStartName);
        // Case 1 falls through here once the missing file's name is stripped. fStatus stays 1, so
        // saveCacheDef is used below instead of saveNewCacheDef.
        case 0 :
          // Je peux traiter la source
          // On cree le repertoire de cache s'il n'existe pas encore
          if (!vCacheMgr.isDirectory()) vCacheMgr.mkdirs();
          // fichier temporaire entre les fichiers de type cach
          try {
            // The result file is created in the cache directory before transforming, with the
            // extension the transformer declares.
            vFileResult = File.createTempFile("cach", vTransformer.getFileExtension(pTransforms), vCacheMgr).getCanonicalFile();
          } catch (Exception e) {
            LogMgr.publishException(e, "Temp file creation failed : " + vCacheMgr + "/cachXXXX" + vTransformer.getFileExtension(pTransforms));
            throw e;
          }
          // Input preference: a source node, then a local File, then a stream.
          Object vIn = null;
          // Si source autorisee et c'est ma source originale
          if (vTransformer.isSrcAllowed(ISrcNode.class, pTransforms)) {
            // Si ce n'est pas ma premiere transformation
            if (pSrcPrevTransf != null) {
              // Pour un dossier, je cree un srcServer en cas d'include : le node original est place en /nomRes, le resultat precedent en /nomRes/nomRes
              int vLastSlah = pOriginalSrc.getSrcUri().lastIndexOf('/');
              // Example: for "/a/doc" the original folder is mounted at "/doc" and the previous
              // result at "/doc/doc".
              String vSlashNameRes = pOriginalSrc.getSrcUri().substring(vLastSlah);
              vIn = FsMiniFactory.newNodeFromCanonicalFile(pSrcPrevTransf.getCanonicalFile(), true);
              if (pSrcIsFolder) {
                SrcServerMultiSources vServerFolder = new SrcServerMultiSources();
                vServerFolder.addOverlay(vSlashNameRes, SrcFeatureRelocate.relocateAsRoot(pOriginalSrc));
                vServerFolder.addOverlay(vSlashNameRes.concat(vSlashNameRes), (ISrcNode) vIn);
                vServerFolder.setOverlaysLocked(true);
                vIn = new SrcNodeFrontEnd(vServerFolder, vSlashNameRes);
              }
            } else {
              vIn = pOriginalSrc;
            }
          }
          // Ma source ne possede pas l'API voulu
          if (vIn == null && vTransformer.isSrcAllowed(File.class, pTransforms)) {
            // La transformation n'est pas la premiere
            if (pSrcPrevTransf != null) vIn = pSrcPrevTransf;
            // C'est la premier, mais le srcNode supporte File et est accessible en local
            else {
              // Used only when the original source maps to a local file path.
              String vPath = SrcFeatureAlternateUrl.getFilePath(pOriginalSrc);
              if (vPath != null) vIn = new File(vPath);
            }
          }
          // Cas general, je prends un stream
          if (vIn == null) {
            // La transformation n'est pas la premiere
            if (pSrcPrevTransf != null) vIn = new BufferedInputStream(new FileInputStream(pSrcPrevTransf));
            // Je prend le stream original
            else vIn = pOriginalSrc.newInputStream(false);
          }
          Object vOut = null;
          // When neither File nor OutputStream is allowed, the transformer receives a null output.
          if (vTransformer.isResAllowed(File.class, pTransforms)) vOut = vFileResult;
          else if (vTransformer.isResAllowed(OutputStream.class, pTransforms)) vOut = new BufferedOutputStream(new FileOutputStream(vFileResult));
          try {
            // J'envoie le travail de transformation a faire
            vTransformer.transform(vIn, vOut, pTransforms);

            // Si je passe la je dois mettre a jour mon cache
            // Deux modes : la creation sur le cache non valide ou l'initialisation du cache
            if (vCacheDef.fStatus == 1) vCacheMgr.saveCacheDef(vCacheDef, vFileResult);
            else vCacheMgr.saveNewCacheDef(vCacheDef, vFileResult);
            // The next step is chained from inside the try, so a failure further down the chain
            // also deletes this step's file and is reported with this step's query string.
            if (pTransforms.getNextTransform() != null) {
              return transformAsStream(pOriginalSrc, pSrcIsFolder, pTransforms.getNextTransform(), vFileResult);
            }
          } catch (Throwable e) {
            // On failure the partial file is removed and the definition is not saved.
            vFileResult.delete();
            vFileResult = null;
            if (e instanceof Exception) throw (Exception) LogMgr.addMessage(e, "Echec à la transformation '" + vQs + "' sur l'item " + fItemCache);
            else if (e instanceof Error) throw (Error) LogMgr.addMessage(e, "Echec à la transformation '" + vQs + "' sur l'item " + fItemCache);
            else throw LogMgr.addMessage(new Exception("Echec à la transformation '" + vQs + "' sur l'item " + fItemCache), LogMgr.getMessage(e));
          } finally {
            // Je ferme pour etre sur que tout soit indique a la source comme fini
            if (vIn != null && vIn instanceof InputStream) ((InputStream) vIn).close();
            // Streams are closed here, including one opened on the original source; File arguments
            // need no closing.
            if (vOut != null && vOut instanceof OutputStream) ((OutputStream) vOut).close();
          }
          break;
        default :
          break;
        } // Fin du switch
      } // Fin du synchro
    }
    return vFileResult;
  }

  /**
   * Wraps the result of transformAsStream as a source node whose content type is the MIME type of
   * the last transform, or the type FsMiniFactory gives when that is null. Returns null when there
   * was nothing to transform.
   */
  public ISrcNode transformAsNode(ISrcNode pOriginalSrc, boolean pSrcIsFolder, TfmParams pTransforms, File pSrcPrevTransf)
      throws TransformContentException,
      Exception {
    File vFile = transformAsStream(pOriginalSrc, pSrcIsFolder, pTransforms, pSrcPrevTransf);
    if (vFile == null) return null;
    // Le contentType de la derniere trasnformation donne la valeur du content type du srcNode final
    TfmParams vLastTransform = pTransforms.getLastTransform();
    ITransformMgr vTransformMgr = SvcTransform.getTransformMgr(fItemCache.getWsp().hGetRepository().getUniverse());
    ITransform vTransformer = vTransformMgr.getTransform(vLastTransform);
    if (vTransformer != null) {
      String vContentType = vTransformer.getMimeType(vLastTransform);
      if (vContentType != null) return new FsSrcNode(vFile, vContentType);
    }
    ISrcNode vSrcNode = FsMiniFactory.newNodeFromCanonicalFile(vFile, true);
    return vSrcNode;

  }
}
