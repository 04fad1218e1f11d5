package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import eu.velvevo.commons.util.lang.ScException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Finds nodes by paths.
 * <p>
 * A path is a srcId (see {@link SrcFeatureIds}), an absolute path (starting with '/': a URI of the
 * tree) or a path relative to a node, whose segments "." and ".." are the current and the parent
 * folder. A path given from an {@link ISrcNodeResolver} first has its alias replaced.
 * </p>
 */
public class SrcFeaturePaths {

  /** Scheme of the XML system ids of the nodes that are not on the disk: "src:" + URI. */
  public static final String SYSTEMID_SCHEME = "src";

  /**
   * true when pPath is absolute (a URI of the tree).
   */
  public static boolean isPathAbsolute(String pPath) {
    // Only a leading '/' counts, so a srcId or "a/b" is not absolute. A null pPath throws.
    return pPath.startsWith("/");
  }

  /**
   * true when pPath is a srcId.
   */
  public static boolean isPathId(String pPath) {
    return SrcFeatureIds.isSrcId(pPath);
  }

  /**
   * The URI of a path that is not a srcId.
   *
   * @param pFromUri URI relative paths start from.
   * @param pFromIsFile true: pFromUri is a file, relative paths start from its folder; false: they
   *          start from pFromUri.
   * @return null when the path climbs above the root of the tree.
   */
  public static String resolvePath2Uri(String pPath, String pFromUri, boolean pFromIsFile) {
    // Room for the base, the path and one separator; the builder grows if it needs more.
    StringBuilder vUri = new StringBuilder(pFromUri.length() + pPath.length() + 1);
    if (!isPathAbsolute(pPath)) {
      // For a file, relative paths start from its folder. A null parent (the root) leaves the base
      // empty.
      String vBase = pFromIsFile ? SrcFeatureUris.extractParentUri(pFromUri) : pFromUri;
      if (vBase != null) vUri.append(vBase);
    }
    int vStart = 0;
    int vLen = pPath.length();
    // <= so that the segment after the last '/' is handled too: vEnd is then vLen and the loop
    // ends at vLen + 1.
    while (vStart <= vLen) {
      int vEnd = pPath.indexOf('/', vStart);
      if (vEnd < 0) vEnd = vLen;
      int vSegLen = vEnd - vStart;
      if (vSegLen == 0 || (vSegLen == 1 && pPath.charAt(vStart) == '.')) {
        // Empty segment or current folder.
      } else if (vSegLen == 2 && pPath.charAt(vStart) == '.' && pPath.charAt(vStart + 1) == '.') {
        // ".." with nothing left to drop climbs above the root, whose URI is "".
        if (vUri.length() == 0) return null;
        // Drops the last segment: "/a/b" becomes "/a", and "/a" becomes "". With no '/',
        // lastIndexOf gives -1 and the length becomes 0.
        vUri.setLength(Math.max(vUri.lastIndexOf("/"), 0));
      } else {
        // Each segment adds its own '/', so there is never a trailing '/'. Example: "../c/./d"
        // from a file whose parent is "/a" gives "/c/d".
        vUri.append('/').append(pPath, vStart, vEnd);
      }
      vStart = vEnd + 1;
    }
    return vUri.toString();
  }

  /**
   * The URI of the node pPath leads to.
   *
   * @param pContext node of the tree: it finds the srcIds and, if it is an {@link ISrcNodeResolver},
   *          replaces the aliases.
   * @param pFromUri URI relative paths start from.
   * @param pFromIsFile see {@link #resolvePath2Uri(String, String, boolean)}.
   * @return null when no node is found for a srcId or the path climbs above the root.
   */
  public static String findUriByPath(ISrcNode pContext, String pPath, String pFromUri, boolean pFromIsFile) {
    // The alias is replaced first, so an alias may stand for a srcId as well as a path.
    String vPath = xResolveAlias(pContext, pPath);
    if (isPathId(vPath)) return SrcFeatureIds.findUriById(pContext, vPath);
    return resolvePath2Uri(vPath, pFromUri, pFromIsFile);
  }

  /**
   * The node pPath leads to from pFrom; it may not exist (status -1).
   *
   * @param pFromIsFile true: relative paths start from the folder of pFrom (pFrom is a file);
   *          false: they start from pFrom.
   * @return null when no node has the srcId pPath.
   * @throws ScException when the path climbs above the root of the tree.
   */
  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pFromIsFile) {
    String vPath = xResolveAlias(pFrom, pPath);
    if (isPathId(vPath)) return SrcFeatureIds.findNodeById(pFrom, vPath);
    // Asymmetry: an unknown srcId gives null, but a path climbing above the root throws in
    // xPath2Uri.
    return pFrom.findNodeByUri(xPath2Uri(pFrom, vPath, pFromIsFile));
  }

  /**
   * The content pPath leads to from pFrom; it may not exist (status -1). See
   * {@link #findNodeByPath(ISrcNode, String, boolean)}.
   */
  public static ISrcContent findContentByPath(ISrcNode pFrom, String pPath, boolean pFromIsFile) {
    String vPath = xResolveAlias(pFrom, pPath);
    if (isPathId(vPath)) return SrcFeatureIds.findNodeById(pFrom, vPath);
    return pFrom.findContentByUri(xPath2Uri(pFrom, vPath, pFromIsFile));
  }

  /**
   * The system id to give to an XML parser or an XSLT processor reading pNode: the URL of its file
   * when it is on the disk, "src:" followed by its URI otherwise ("src:/" for the root), which the
   * resolvers of {@link #newSrcNodeResolver(ISrcNode, ISrcAliasResolver)} read back.
   */
  public static String getXmlSystemId(ISrcNode pNode) {
    String vPath = SrcFeatureAlternateUrl.getFilePath(pNode);
    // A node on the disk gets a file: URL, so the parser can resolve relative references itself.
    if (vPath != null) return new File(vPath).toURI().toString();
    String vUri = pNode.getSrcUri();
    try {
      // The root URI "" is written as "/" and read back as "" by xSystemId2Uri. This URI
      // constructor quotes illegal characters such as a space, and rejects a non-empty URI not
      // starting with '/'.
      return new URI(SYSTEMID_SCHEME, null, vUri.isEmpty() ? "/" : vUri, null, null).toString();
    } catch (URISyntaxException e) {
      // Rethrown unchecked because the method declares no exception.
      throw new ScException("Invalid source URI: " + vUri, e);
    }
  }

  /**
   * pNode as a resolver of the references of its XML (for a node of the disk, a node of the disk on
   * the same file): relative references are nodes of its tree found from it (see
   * {@link #resolveXmlEntity(ISrcNode, ISrcAliasResolver, String, String)}).
   *
   * @param pAliasResolver replaces the aliases of the references, may be null.
   */
  public static ISrcNodeResolver newSrcNodeResolver(ISrcNode pNode, ISrcAliasResolver pAliasResolver) {
    if (pNode instanceof FsMiniSrcNode) {
      // A node of the disk is its own resolver: the resolver stays a file (java.io.File).
      FsMiniSrcNode vResult = (FsMiniSrcNode) pNode.findNodeByUri(pNode.getSrcUri());
      vResult.setAliasResolver(pAliasResolver);
      return vResult;
    }
    return new SrcNodeResolver(pNode, pAliasResolver);
  }

  /**
   * The entity pSystemId referenced from pFrom (EntityResolver.resolveEntity()): a srcId, a system
   * id with an alias (replaced by a path), a "src:" system id or a path is a node of the tree of
   * pFrom, read by stream. Other system ids (files, http...) are left to the parser (null).
   *
   * @throws FileNotFoundException when the node is not a file.
   */
  public static InputSource resolveXmlEntity(ISrcNode pFrom, ISrcAliasResolver pAliasResolver, String pPublicId, String pSystemId) throws IOException {
    // With no system id there is nothing to resolve, and the parser uses its default.
    if (pSystemId == null) return null;
    ISrcNode vNode = xFindXmlRef(pFrom, pAliasResolver, pSystemId, null);
    if (vNode == null) return null;
    // A node found but missing or a folder is an error, not null, so the parser does not fall back
    // to its own resolution.
    if (vNode.getContentStatus() != 1) throw new FileNotFoundException("Entity '" + pSystemId + "' not found from '" + pFrom.getSrcUri() + "'.");
    try {
      InputSource vResult = new InputSource(vNode.newInputStream(true));
      vResult.setPublicId(pPublicId);
      // The node's own system id makes references inside the entity resolve from it, not from
      // pFrom.
      vResult.setSystemId(getXmlSystemId(vNode));
      return vResult;
    } catch (IOException e) {
      // IOException passes through as it is. Any other exception is wrapped, since resolveEntity
      // may only throw IOException or SAXException.
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * The document pHref referenced from pBase, or from pFrom when pBase is null
   * (URIResolver.resolve()): a srcId, a reference with an alias (replaced by a path), a "src:"
   * reference, a path relative to a "src:" base, or a path from pFrom when there is no base, is a
   * node of the tree of pFrom read by stream. Other references are left to the processor (null).
   */
  public static Source resolveXmlUri(ISrcNode pFrom, ISrcAliasResolver pAliasResolver, String pHref, String pBase) throws TransformerException {
    ISrcNode vNode = xFindXmlRef(pFrom, pAliasResolver, pHref, pBase);
    if (vNode == null) return null;
    // As for entities, a node found that is not a file is an error rather than a fall-back.
    if (vNode.getContentStatus() != 1) throw new TransformerException("Document '" + pHref + "' not found from '" + (pBase != null ? pBase : pFrom.getSrcUri()) + "'.");
    try {
      return new StreamSource(vNode.newInputStream(true), getXmlSystemId(vNode));
    } catch (Exception e) {
      throw new TransformerException(e);
    }
  }

  /**
   * The node of an XML reference, null when it is left to the default resolution.
   */
  protected static ISrcNode xFindXmlRef(ISrcNode pFrom, ISrcAliasResolver pAliasResolver, String pRef, String pBase) {
    String vRef = pAliasResolver != null ? pAliasResolver.resolveAlias(pRef) : pRef;
    // Tested before any scheme test, because "id:" would otherwise read as a scheme and be left to
    // the default.
    if (isPathId(vRef)) return SrcFeatureIds.findNodeById(pFrom, vRef);
    // A reference starting with an alias is a path of the tree.
    if (!vRef.equals(pRef)) return findNodeByPath(pFrom, vRef, pFrom.getContentStatus() != 2);
    if (xHasScheme(vRef)) {
      // Only "src:" references are resolved here. file:, http: and other schemes return null for
      // the default resolution.
      return vRef.startsWith(SYSTEMID_SCHEME + ":") ? pFrom.findNodeByUri(xSystemId2Uri(URI.create(vRef))) : null;
    }
    // A relative reference against a "src:" base resolves by URI rules: "c.xml" against
    // "src:/a/b.xml" gives "src:/a/c.xml".
    if (pBase != null && xHasScheme(pBase)) {
      if (!pBase.startsWith(SYSTEMID_SCHEME + ":")) return null;
      return pFrom.findNodeByUri(xSystemId2Uri(URI.create(pBase).resolve(vRef)));
    }
    return findNodeByPath(pFrom, vRef, pFrom.getContentStatus() != 2);
  }

  protected static String xSystemId2Uri(URI pSystemId) {
    String vPath = pSystemId.getPath();
    // "src:/" and a URI without a path both give the root, whose URI is "".
    return vPath == null || vPath.equals("/") ? "" : vPath;
  }

  /** true when pRef starts with a URL scheme of at least two letters (not a Windows drive). */
  protected static boolean xHasScheme(String pRef) {
    int vColon = pRef.indexOf(':');
    // Fewer than two characters before the first ':' is no scheme: "C:\x" is a drive, and ":x" has
    // none.
    if (vColon < 2) return false;
    for (int i = 0; i < vColon; i++) {
      char vC = pRef.charAt(i);
      // A letter first, then letters, digits, '+', '-' or '.'. Any other character before the ':'
      // makes it a path, e.g. "a/b:c".
      if (!(Character.isLetterOrDigit(vC) || vC == '+' || vC == '-' || vC == '.') || (i == 0 && !Character.isLetter(vC))) return false;
    }
    return true;
  }

  protected static String xResolveAlias(ISrcNode pFrom, String pPath) {
    if (pFrom instanceof ISrcNodeResolver) {
      ISrcAliasResolver vAlias = ((ISrcNodeResolver) pFrom).getAliasResolver();
      // Only an ISrcNodeResolver with a resolver set has aliases; any other path comes back
      // unchanged.
      if (vAlias != null) return vAlias.resolveAlias(pPath);
    }
    return pPath;
  }

  protected static String xPath2Uri(ISrcNode pFrom, String pPath, boolean pFromIsFile) {
    String vUri = resolvePath2Uri(pPath, pFrom.getSrcUri(), pFromIsFile);
    // Unlike findUriByPath, which returns null, the node and content lookups throw here.
    if (vUri == null) throw new ScException("Path '" + pPath + "' goes out of the tree of '" + pFrom.getSrcUri() + "'.");
    return vUri;
  }

}
