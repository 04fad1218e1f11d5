package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A tree made of other trees (sources) mounted at URIs of it; its nodes are
 * {@link SrcNodeFrontEnd}s.
 * <p>
 * The node at a URI is taken from the sources mounted at that URI or above it, the deepest mount
 * first (and, at the same URI, the last mounted first), the base last. A source mounted as an
 * overlay lets the sources behind show through where it has nothing; a source mounted as an
 * overwrite hides them. A folder lists the children of all the sources that show there, and the
 * mount points just below it (a mount point is a folder even if no source has it).
 * </p>
 */
public class SrcServerMultiSources implements ISrcServer {

  /**
   * One source mounted at fUri; with fOverwrite set, the search stops here and the sources behind
   * it stay hidden.
   */
  protected static class Mount {
    protected final String fUri;
    protected final ISrcServer fServer;
    protected final boolean fOverwrite;

    protected Mount(String pUri, ISrcServer pServer, boolean pOverwrite) {
      fUri = pUri;
      fServer = pServer;
      fOverwrite = pOverwrite;
    }
  }

  /** The mounts, the first one first. */
  protected final List<Mount> fMounts = new ArrayList<>();

  /**
   * Kept apart from fMounts so it always comes last, whatever the length of its URI.
   */
  protected Mount fBase;

  protected boolean fOverlaysLocked = false;

  /**
   * Mounts pServer (the root of its tree) at pUri, as an overlay.
   */
  public void addOverlay(String pUri, ISrcServer pServer) {
    xAddMount(new Mount(pUri, pServer, false));
  }

  /**
   * Mounts pServer (the root of its tree) at pUri, as an overwrite.
   */
  public void addOverwrite(String pUri, ISrcServer pServer) {
    xAddMount(new Mount(pUri, pServer, true));
  }

  /**
   * Mounts pServer (the root of its tree) at pUri, behind all the other sources.
   */
  public void setBase(String pUri, ISrcServer pServer) {
    xCheckNotLocked();
    fBase = new Mount(pUri, pServer, false);
  }

  /**
   * true: no source can be mounted any more.
   */
  public void setOverlaysLocked(boolean pLocked) {
    // The lock also blocks setBase; false allows mounting again.
    fOverlaysLocked = pLocked;
  }

  protected void xAddMount(Mount pMount) {
    xCheckNotLocked();
    int i = 0;
    // Longer URIs are skipped, so the mount goes before those of the same length or shorter.
    // Deeper mounts come first and, at one URI, the latest first: mounting "a", then "a/b", then
    // "a" again gives "a/b", the second "a", the first "a".
    while (i < fMounts.size() && fMounts.get(i).fUri.length() > pMount.fUri.length())
      i++;
    fMounts.add(i, pMount);
  }

  protected void xCheckNotLocked() {
    if (fOverlaysLocked) throw new IllegalStateException("The sources of this server are locked.");
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return new SrcNodeFrontEnd(this, pUri);
  }

  /**
   * Gives the root node for {@link ISrcNode#TYPE}, no other aspect.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    return pDefinition == ISrcNode.TYPE ? (T) findNodeByUri("") : null;
  }

  /**
   * The nodes of the sources that show at pUri (existing or not), the first one first.
   */
  public List<ISrcNode> findSourceNodes(String pUri) {
    List<ISrcNode> vResult = new ArrayList<>();
    for (Mount vMount : fMounts) {
      if (SrcFeatureUris.isAncestorOrSameUri(vMount.fUri, pUri)) {
        // The source is asked for pUri with its first fUri.length() characters removed.
        vResult.add(vMount.fServer.findNodeByUri(pUri.substring(vMount.fUri.length())));
        // An overwrite hides every mount behind it, the base included.
        if (vMount.fOverwrite) return vResult;
      }
    }
    if (fBase != null && SrcFeatureUris.isAncestorOrSameUri(fBase.fUri, pUri)) {
      vResult.add(fBase.fServer.findNodeByUri(pUri.substring(fBase.fUri.length())));
    }
    return vResult;
  }

  /**
   * The node of the sources that holds the content at pUri: the first existing one, else the first
   * one (where a content would be created); null when no source shows at pUri.
   */
  public ISrcNode findSourceNode(String pUri) {
    List<ISrcNode> vNodes = findSourceNodes(pUri);
    for (ISrcNode vNode : vNodes) {
      // Skipping -1 lets an overlay that lacks this node show the source behind it.
      if (vNode.getContentStatus() != -1) return vNode;
    }
    // Nothing exists, so the first source is the one where a content would be created.
    return vNodes.isEmpty() ? null : vNodes.get(0);
  }

  /**
   * The content status at pUri: the one of the first existing source node, 2 for a URI above a
   * mount point, -1 otherwise.
   */
  public int getContentStatus(String pUri) {
    for (ISrcNode vNode : findSourceNodes(pUri)) {
      int vStatus = vNode.getContentStatus();
      if (vStatus != -1) return vStatus;
    }
    // A URI leading to a mount point counts as a folder even when no source has it.
    return xIsAboveMount(pUri) ? 2 : -1;
  }

  /**
   * The names of the children of the folder at pUri (sorted), see
   * ISrcContent.listChildrenNames().
   */
  public List<String> listChildrenNames(String pUri, List<String> pListToAppend, int pStatusChilds) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // For a file or a missing node, nothing is appended.
    if (getContentStatus(pUri) != 2) return pListToAppend;
    // A TreeSet sorts the names and keeps one copy of a child that several sources have.
    TreeSet<String> vNames = new TreeSet<>();
    for (ISrcNode vNode : findSourceNodes(pUri)) {
      if (vNode.getContentStatus() == 2) vNode.listChildrenNames(new ArrayList<>(), 0).forEach(vNames::add);
    }
    xAddMountNames(pUri, fBase, vNames);
    for (Mount vMount : fMounts)
      xAddMountNames(pUri, vMount, vNames);
    for (String vName : vNames) {
      // pStatusChilds 1 or 2 keeps only files or only folders; any other value keeps every name.
      if ((pStatusChilds == 1 || pStatusChilds == 2) && getContentStatus(pUri + "/" + vName) != pStatusChilds) continue;
      pListToAppend.add(vName);
    }
    return pListToAppend;
  }

  protected static void xAddMountNames(String pUri, Mount pMount, TreeSet<String> pNames) {
    if (pMount != null && SrcFeatureUris.isAncestor(pUri, pMount.fUri)) {
      // This is the name of the next level toward the mount point: under "a", the mount "a/b/c"
      // gives "b".
      String vRest = pMount.fUri.substring(pUri.length() + 1);
      int vSlash = vRest.indexOf('/');
      pNames.add(vSlash < 0 ? vRest : vRest.substring(0, vSlash));
    }
  }

  protected boolean xIsAboveMount(String pUri) {
    if (fBase != null && SrcFeatureUris.isAncestor(pUri, fBase.fUri)) return true;
    for (Mount vMount : fMounts) {
      if (SrcFeatureUris.isAncestor(pUri, vMount.fUri)) return true;
    }
    return false;
  }
}
