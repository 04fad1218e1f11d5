/*
 * Maps workspace URIs to source nodes and item caches, and classifies and rewrites URI strings.
 * The kind of a URI is read from its first '.' and the next '/', which tells apart the workspace,
 * a space, an item and a resource inside an item. Lookups by URI or by id run while holding the
 * workspace lock, and give a WspSrcNodeNull instead of null when no item cache is found.
 * tryResolvePathsOnUknownStream rewrites the references in an item stream with
 * DynamicPathReplacement, which first asks the renaming plan stored for the current thread.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.List;

// utilitaire liant ISrcNode nodes aux items
public class WspSrcUtil {

  public static boolean sEnableIISpace = false;

  /**
   * Marks a space derived from an item name; getIISpaceName and getIISpaceUri add it, and
   * isIISpaceUri looks for it.
   */
  public static final String IISPACE_NAME_PREFIX = "~i~";
  public static final String EXTERNAL_URI_PREFIX = "/~ext";
  public static final String AIR_URI_PREFIX = "/~air";
  public static final String HISTORY_URI_PREFIX = "/~history";
  public static final String TRANSIENT_URI_PREFIX = "/~transient";

  /**
   * Unlike the prefixes above, isConflictUri matches this anywhere in the URI, not only at the
   * start.
   */
  public static final String CONFLICT_URI_FRAGMENT = "~conflict.";

  // plan de renommage courant du thread, hérité par les threads fils
  protected static InheritableThreadLocal<IHRenamingPlan> sCurrentRenamingPlan = new InheritableThreadLocal<>();

  public static IHRenamingPlan getCurrentRenamingPlan() {
    return sCurrentRenamingPlan.get();
  }
  /**
   * An InheritableThreadLocal copies the value into threads created after this call; threads that
   * already exist keep their own value.
   */
  public static void setCurrentRenamingPlan(IHRenamingPlan pCurrentRenamingPlan) {
    sCurrentRenamingPlan.set(pCurrentRenamingPlan);
  }

  /**
   * "" gives wsp, "/sp/sub" gives space (no dot), "/sp/doc.xml" gives item and "/sp/doc.xml/f/x"
   * gives resource; a dot in a later segment does not matter, because only the first dot is used.
   */
  public static IWspSrc.WspNodeType getWspNodeType(String pUri){
    if(pUri.length() == 0){
      return IWspSrc.WspNodeType.wsp;
    } else {
      int vOffsetPoint = pUri.indexOf('.');
      if(vOffsetPoint < 0){
        return IWspSrc.WspNodeType.space;
      } else {
        int vOffsetSubRes = pUri.indexOf('/', vOffsetPoint + 1);
        if(vOffsetSubRes < 0){
          return IWspSrc.WspNodeType.item;
        } else {
          return IWspSrc.WspNodeType.resource;
        }
      }
    }
  }

  // uriItem = <url-space>.<url-item>
  // url-item = /<item>
  // uriRes = <url-space>.<url-item>/<url-res>
  // url-res = (<url-folder>/)<url-field>
  public static String extractItemUri(String pUriResource){
    // With "/sp/doc.xml/f/x" the first '.' is at 7 and the next '/' at 11, so this returns
    // "/sp/doc.xml"; the argument is expected to be a resource URI.
    int vOffsetPoint = pUriResource.indexOf('.');
    int vOffsetSlash = pUriResource.indexOf('/', vOffsetPoint + 1);
    return pUriResource.substring(0, vOffsetSlash);
  }

  /**
   * Returns null for a space or item URI; for "/sp/doc.xml/f/x" it returns "/f/x", with the
   * leading slash kept.
   */
  public static String extractItemUriRes(String pUriResource){
    int vOffsetPoint = pUriResource.indexOf('.');
    if(vOffsetPoint < 0) return null;
    
    int vOffsetSlash = pUriResource.indexOf('/', vOffsetPoint + 1);
    if(vOffsetSlash < 0) return null;

    return pUriResource.substring(vOffsetSlash);
  }

  public static ISrcNode findSrcNodeFromItemUriRes(ISrcNode pItemSrcNode, String pUriRes) throws Exception{
    if (WspSrcUtil.isUriResRoot(pUriRes))
      return pItemSrcNode;
    // Only one leading slash is dropped, so "/f/x" is looked up as the path "f/x" below the item
    // node.
    String vPath = (pUriRes.charAt(0) == '/') ? pUriRes.substring(1) : pUriRes;
    return SrcFeaturePaths.findNodeByPath(pItemSrcNode, vPath, false);
  }

  /**
   * null, "", "." and "/" all name the item itself.
   */
  public static boolean isUriResRoot(String pUriRes) {
    if (pUriRes == null || pUriRes.length() == 0)
      return true;
    if (pUriRes.length() == 1) {
      char vC = pUriRes.charAt(0);
      return vC == '.' || vC == '/';
    }
    return false;
  }

  public static IWspSrc findWspNodeByUri(HWorkspaceFs pWsp, String pUri){
    try {
      // The lock is taken inside the outer try, so a RuntimeException from locking also gets the
      // URI added to its message.
      pWsp.acquireLock();
      try{
        switch(getWspNodeType(pUri)){
        case wsp :
          return pWsp.findNodeByUri(""); // TODO besoin d'un noeud ? Que renvoie findNodeByUri de repository ?
        case space : return new WspSrcNodeSpace(pWsp, pWsp.hGetFolderSource().findNodeByUri(pUri));
        case item : {
          // The item cache's source stands for the item; when no cache is obtained, a null node
          // that still holds the URI is returned.
          XItemCache vItemCache = pWsp.xGetOrCreateItemCache(pUri, true);
          if (vItemCache != null) {
            return vItemCache.getSource();
          }
          return new WspSrcNodeNull(pUri, pWsp);
        }
        case resource : {
          // The resource node comes from the cache of its item, built from the folder source node
          // at the full URI.
          XItemCache vItemCache = pWsp.xGetOrCreateItemCache(extractItemUri(pUri), true);
          if (vItemCache != null) {
            return vItemCache.getDatas().getWspSrcNodeRes(pWsp.hGetFolderSource().findNodeByUri(pUri));
          }
          return new WspSrcNodeNull(pUri, pWsp);
        }
        }
      } finally {
        pWsp.releaseLock();
      }
    } catch(RuntimeException e){
      // The exception is rethrown with the URI added to its message.
      throw LogMgr.addMessage(e, "Impossible d'accéder à l'uri '%s'.", pUri);
    }
 
    return new WspSrcNodeNull(pUri, pWsp); // TODO n'empêche pas de sortir null... (cas d'erreur)
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static ISrcNode findWspNodeById(HWorkspaceFs pWsp, String pId) {
    pWsp.acquireLock();
    try{
      // Items already in memory are found without searching the folder source, even in a workspace
      // that is not id aware.
      XItemCache vItemCache = pWsp.xGetItemCacheByIdIfInMem(pId);
      if (vItemCache != null) {
        return vItemCache.getSource();
      }
      if(!pWsp.fWspDefinition.isIdAware()){
        return new WspSrcNodeNull(null, pWsp);
      }
      ISrcNode vSubNode = SrcFeatureIds.findNodeById(pWsp.hGetFolderSource(), pId);
      if(vSubNode == null){
        return new WspSrcNodeNull(null, pWsp);
      }
      // An id that points at an item goes through the item cache; any other kind of node is
      // resolved again by its URI through the workspace.
      if(getWspNodeType(vSubNode.getSrcUri()) == IWspSrc.WspNodeType.item){
        vItemCache = pWsp.xGetOrCreateItemCache(vSubNode);
        return vItemCache.getSource();
      } else {
        return pWsp.findNodeByUri(vSubNode.getSrcUri());
      }

    } finally {
      pWsp.releaseLock();
    }
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static String findUriById(HWorkspaceFs pWsp, String pId) {
    pWsp.acquireLock();
    try{
      // Same lookup order as findWspNodeById, but it gives null rather than a null node when the
      // id cannot be resolved.
      XItemCache vItemCache = pWsp.xGetItemCacheByIdIfInMem(pId);
      if (vItemCache != null) {
        return vItemCache.getUri();
      }
      if(!pWsp.fWspDefinition.isIdAware()){
        return null;
      }
      return SrcFeatureIds.findUriById(pWsp.hGetFolderSource(), pId);
    } finally {
      pWsp.releaseLock();
    }
  }

  /**
   * "/sp/~i~doc~xml" is true: the prefix follows a '/', and no '/' or '.' comes after it. An
   * offset of 0, or a '/' or '.' after the prefix, gives false.
   */
  public static boolean isIISpaceUri(String pSrcUri){
    int vOffset = pSrcUri.lastIndexOf(IISPACE_NAME_PREFIX);
    if(vOffset <= 0){ // la racine (/) ne peut pas etre IISpace
      return false;
    } else if((pSrcUri.charAt(vOffset-1) == '/') && (pSrcUri.indexOf('/', vOffset+1) < 0) && (pSrcUri.indexOf('.', vOffset+1) < 0)){ // pas d'item et d'espace plus fils
      return true;
    } else {
      return false;
    }
  }

  /**
   * "/sp/doc.xml/f" gives "/sp/~i~doc~xml/f": the name runs from index 4 to the '/' at 11, and its
   * dots become '~'. A URI without a dot is returned as it is.
   */
  public static String getIISpaceUri(String pItemSrcUri){
    int vOffsetPoint = pItemSrcUri.indexOf('.');
    if(vOffsetPoint == -1)
      return pItemSrcUri;
    int vOffsetEndName = pItemSrcUri.indexOf('/', vOffsetPoint+1); 
    if (vOffsetEndName < 0)
      vOffsetEndName = pItemSrcUri.length();
    int vOffsetStartName = pItemSrcUri.lastIndexOf('/', vOffsetPoint) + 1;
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    // When the item name starts the string there is no parent path to copy, and the result starts
    // with the prefix.
    if (vOffsetStartName > 0)
      vBuf.append(pItemSrcUri, 0, vOffsetStartName);
    vBuf.append(IISPACE_NAME_PREFIX);
    
    for(int i = vOffsetStartName; i < vOffsetEndName; ++i) {
      char vC = pItemSrcUri.charAt(i);
      vBuf.append(vC == '.' ? '~' : vC);
    }
    if(vOffsetEndName < pItemSrcUri.length()) {
      vBuf.append(pItemSrcUri, vOffsetEndName, pItemSrcUri.length());
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
  }

  /**
   * "doc.xml" gives "~i~doc~xml".
   */
  public static String getIISpaceName(String pItemName){
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    vBuf.append(IISPACE_NAME_PREFIX);
    final int l = pItemName.length();
    for(int i = 0; i < l; ++i){
    	char vC = pItemName.charAt(i);
    	vBuf.append(vC == '.' ? '~' : vC);
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);  
  }


  public static boolean isExternalUri(String pSrcUri){
    return pSrcUri.startsWith(EXTERNAL_URI_PREFIX);
  }
  public static boolean isAirUri(String pSrcUri){
    return pSrcUri.startsWith(AIR_URI_PREFIX);
  }
  public static boolean isHistoryUri(String pSrcUri){
    return pSrcUri.startsWith(HISTORY_URI_PREFIX);
  }
  public static boolean isTransientUri(String pSrcUri){
    return pSrcUri.startsWith(TRANSIENT_URI_PREFIX);
  }
  public static boolean isConflictUri(String pSrcUri){
    return pSrcUri.contains(CONFLICT_URI_FRAGMENT);
  }
  /**
   * Every special prefix above starts with "/~", so this is false for all of them.
   */
  public static boolean isLiveUri(String pSrcUri){
    return !pSrcUri.startsWith("/~");
  }

  /**
   * Adds child URIs relative to pFromItemUri, which must be a prefix of each child URI, and
   * returns how many were added, nested ones included. A depth of 0 or less adds nothing, and a
   * depth of 1 lists only the direct children.
   */
  public static int listUriRes(List pListToAppend, String pFromItemUri, ISrcNode pNode, int pDepth) {
    int vNb = 0;
    if(pDepth > 0){
      List<ISrcNode> vChildren = pNode.listChildrenNodes(null);
      if(vChildren != null){
        for (int i = 0; i < vChildren.size(); ++i) {
          ISrcNode vSrcChild = vChildren.get(i);
          int vStatus = vSrcChild.getContentStatus();
          // Status 1 adds the relative URI as it is; status 2 adds it with a trailing '/' (for
          // example "/f/") and then walks into it with one less depth; any other status is
          // skipped.
          if (vStatus == 1) {
            pListToAppend.add(vSrcChild.getSrcUri().substring(pFromItemUri.length()));
            ++vNb;
          } else if (vStatus == 2){
            pListToAppend.add(vSrcChild.getSrcUri().substring(pFromItemUri.length()).concat("/"));
            ++vNb;
            vNb += listUriRes(pListToAppend, pFromItemUri, vSrcChild, pDepth-1);
          }
        }
      }
    }
    return vNb;
  }

  public static String getUiUriFromSrcUri(ISrcNode pNode) {
    String vUri = pNode.getSrcUri();
    if(isLiveUri(vUri)){
      return vUri;
    }
    // URIs that are not live (those starting with "/~") are shown only by their leaf name.
    return SrcFeatureUris.extractLeafNameFromUri(vUri);
  }
  
  public static void tryResolvePathsOnUknownStream(IItem pItem, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
    IHModuleRename vRenameModule = pItem.getItemType().getModuleRename();
    // With no rename module, or a stream that cannot be renamed, the stream handler is left as it
    // is.
    if(vRenameModule == null){
      return;
    }
    ISrcNode vSource = findSrcNodeFromItemUriRes(pItem.getSrcNode(), pUriRes);
    if(!vRenameModule.isStreamRenamable(vSource)){
      return;
    }
    try {
      // The cached input stream is read, and the stream is replaced only when the rename gives a
      // non-null stream.
      IByteStream vStream = vRenameModule.renameStream(new DynamicPathReplacement(pItem.getWorkspace()), vSource, pStreamHandler.hGetCachedInputStream(), vSource);
      if(vStream != null){
        pStreamHandler.substituteStream(vStream.getInputStream(true));
      }
    } catch(Exception e){
      // A failure is handed to LogMgr.removeException instead of being rethrown.
      LogMgr.removeException(e);
    }
  }

  /**
   * Un plan spécial, utilisé lors du scan d'un contenu inconnu. Le plan courant du thread est consulté en premier.
   * Dans un espace à Id, les références par chemin sont converties en Id. Sinon, les chemins absolus et les Id sont
   * conservés et les autres références sont résolues en uri depuis la source cible.
   */
  protected static class DynamicPathReplacement extends HRenamingPlan {
    
    protected boolean fIdAware;
    protected ISrcNode fSrcBase;
    protected IHRenamingPlan fSubPlan;
    
    /**
     * The thread's plan is read once here, so a plan set on the thread later is not used by this
     * instance.
     */
    public DynamicPathReplacement(IHWorkspace pWsp) throws Exception {
      fIdAware = pWsp.getWspDefinition().isIdAware(); 
      fSrcBase = pWsp.findNodeByUri("");
      fSubPlan = getCurrentRenamingPlan();
    }
    
    @Override
    public String getNewRefUri(String pOldRefUri){
      // A null or empty reference becomes "".
      if(pOldRefUri == null || pOldRefUri.length() == 0)
        return "";

      try {
        if (fSubPlan != null) {
          String vSubResult = fSubPlan.getNewRefUri(pOldRefUri);
          // This compares references, not contents: the sub plan's result is used only when it
          // returns a different String instance.
          if (vSubResult != pOldRefUri) {
            return vSubResult;
          }
        }
        
        if (fIdAware) {
          if (!SrcFeatureIds.isSrcId(pOldRefUri)) {
            // A path reference is resolved from the target source and replaced by the id of the
            // node it points to, which is created if needed.
            ISrcNode vPointed = SrcFeaturePaths.findNodeByPath(fTargetSrc, pOldRefUri, true);
            String vId = SrcFeatureIds.getOrCreateSrcId(vPointed);
            if (vId != null) {
              return vId;
            }
          }
          return pOldRefUri; // déjà un Id ou aucun Id obtenu : la ref est conservée
        } else {

          if (SrcFeaturePaths.isPathAbsolute(pOldRefUri) || SrcFeaturePaths.isPathId(pOldRefUri)) {
            return pOldRefUri;
          }

          // toute autre référence est résolue en uri depuis la source cible
          String vUri = SrcFeaturePaths.resolvePath2Uri(pOldRefUri, fTargetSrc.getSrcUri(), true);
          if (vUri == null) {
            return pOldRefUri;
          } else {
            return vUri;
          }
        }
      } catch(Exception e){
        // A resolving failure is logged as a warning, and the original reference is kept.
        LogMgr.publishException(e, "RefUri resolving failed on scaning unknown stream.", ILogMsg.LogType.Warning);
        return pOldRefUri;
      }
    }
    
    @Override
    public boolean isInPlan(String pRefUri) {
      return false; // TODO ugly
    }
    
    @Override
    public void setCurrentContext(ISrcNode pFromSrc, ISrcNode pTargetSrc) {
      super.setCurrentContext(pFromSrc, pTargetSrc);
      // Passing the context on lets the sub plan work from the same source and target nodes as
      // this plan.
      if (fSubPlan != null)
        fSubPlan.setCurrentContext(pFromSrc, pTargetSrc);
    }
  }  

}
