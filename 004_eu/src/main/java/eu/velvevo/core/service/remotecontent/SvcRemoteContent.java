/*
 * Resolves remote URLs to content through an ordered list of providers. Most lookups first turn
 * the string into a URL by unaliasing it, parsing it and applying each migration rule in turn,
 * then delegate to the first provider whose match accepts the URL. Providers, migration rules and
 * alias domains are registered through the add methods. initAndLinkSvcs must run before any
 * lookup: it fetches the authenticator, installs a default HTTP provider when none was added, and
 * links every provider to this service. The transform overload of getContent also pipes the
 * fetched content through a chain of transforms, using temporary files that it deletes as it goes.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.service.remotecontent.resdesc.RemoteResDescBase;
import eu.velvevo.core.service.remotecontent.rewriteurl.ChainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchDomainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchPrefixUrlRCRw;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformVolatileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvcRemoteContent extends SvcBase implements ISvcRemoteContent {
  public static final TracePoint sTrace = TraceMgr.register(SvcRemoteContent.class.getName());
  public static int sMaxRedirects = 10;

  static {
    // Runs once when the class loads and registers the three URL rewriter classes in the shared
    // IRewriteUrl.REGISTER map under these string keys.
    IRewriteUrl.REGISTER.put("rewriteUrlChain", ChainRCRw.class);
    IRewriteUrl.REGISTER.put("switchDomain", SwitchDomainRCRw.class);
    IRewriteUrl.REGISTER.put("switchPrefixUrl", SwitchPrefixUrlRCRw.class);
  }
  /**
   * Hands the transform the most direct source it accepts, trying in order the node itself, a File
   * for the node's local path, then an input stream. As a last resort it copies the content into a
   * temp file and adds that file to pTmpFilesToDelete, so the caller removes it.
   */
  protected static Object getTransformSrc(ISrcNode pFrom, ITransform pTfm, TfmParams pParams, List<File> pTmpFilesToDelete) throws Exception {
    if (pTfm.isSrcAllowed(pFrom.getClass(), pParams)) return pFrom;
    String vPath = SrcFeatureAlternateUrl.getFilePath(pFrom);
    if (vPath != null && pTfm.isSrcAllowed(File.class, pParams)) return new File(vPath);
    if (pTfm.isSrcAllowed(InputStream.class, pParams)) return pFrom.newInputStream(true);
    File vFileSrc = File.createTempFile("rmCt", "");
    pTmpFilesToDelete.add(vFileSrc);
    try (OutputStream vOut = new FileOutputStream(vFileSrc)) {
      StreamUtils.write(pFrom.newInputStream(false), vOut);
    }
    return vFileSrc;
  }

  /**
   * For an intermediate result file, passes the File itself when the transform accepts one, and
   * otherwise a buffered stream reading from it.
   */
  protected static Object getTransformSrc(File pFrom, ITransform pTfm, TfmParams pParams) throws Exception {
    if (pTfm.isSrcAllowed(File.class, pParams)) {
      return pFrom;
    }
    return new BufferedInputStream(new FileInputStream(pFrom));
  }

  /**
   * Mirrors the source choice on the output side: the transform receives either the File or a
   * buffered stream that writes into it.
   */
  protected static Object getTransformResult(File pResult, ITransform pTfm, TfmParams pParams) throws Exception {
    if (pTfm.isResAllowed(File.class, pParams)) {
      return pResult;
    }
    return new BufferedOutputStream(new FileOutputStream(pResult));
  }

  /**
   * Input stream over a temporary file that deletes the file when the stream is closed. This lets
   * the file produced by a transform chain live exactly as long as its reader.
   */
  public static class FileInputStreamAutoDelete extends FilterInputStream {
    protected File fFile;

    protected FileInputStreamAutoDelete(File pFile) throws FileNotFoundException {
      super(new FileInputStream(pFile));
      fFile = pFile;
    }

    @Override
    public void close() throws IOException {
      // Deletion sits in finally, so the file is removed even when closing the underlying stream
      // throws.
      try {
        super.close();
      } finally {
        FileUtils.deleteFiles(fFile);
      }
    }
  }

  /**
   * Order matters: every lookup uses the first provider whose match accepts the URL, and later
   * providers are never consulted for it.
   */
  protected List<RemoteContentSpi> fProviderList = new ArrayList<RemoteContentSpi>();
  protected ISvcAuthenticator fSvcAuth;
  protected List<MigrateUrl> fMigrates;
  /**
   * Keyed by alias name. unaliasUrl compares this key with the text before the first ':' of a URL
   * string.
   */
  protected Map<String, AliasDomain> fAliases;
  protected String fPerm;

  @Override
  public ISvcDialog newDialog() {
    return new SvcRemoteContentDialog(this);
  }

  public ISvcAuthenticator getSvcAuth() {
    return fSvcAuth;
  }

  @Override
  @SuppressWarnings("resource")
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot) throws TransformVolatileException {
    // Unlike the transform overload, a URL that no provider matches makes this method throw rather
    // than return an empty node.
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getContent(vUrl, pRequireScDepot, 0);
      }
    }
    throw new TransformVolatileException("No provider found for redirected url '" + vUrl + "'");

  }

  @SuppressWarnings("resource")
  @Override
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot, TfmParams pTransformParams) {
    // The method returns the provider's node unchanged when pTransformParams is null or no
    // transform is found, and otherwise returns the output of the last transform in the chain.
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        List<File> vFilesToDel = new ArrayList<File>();
        File vLastDst = null;
        try {
          ISrcNode vFirstSrc = vProvider.getContent(vUrl, pRequireScDepot, 0);
          // A null node from the provider is passed straight back, with no transform attempted.
          if (vFirstSrc == null) return null;
          if (pTransformParams == null) return vFirstSrc;

          ITransformMgr vTransformerMgr = SvcTransform.getTransformMgr(getUniverse());
          ITransform vTfm = null;
          // Walks the chain through getNextTransform. A step whose transform the manager cannot
          // find is skipped, and the next step reads the previous output.
          for (TfmParams vTfmParams = pTransformParams; vTfmParams != null; vTfmParams = vTfmParams.getNextTransform()) {
            vTfm = vTransformerMgr.getTransform(vTfmParams);
            if (vTfm != null) {
              // Only the first transform that is found reads from the provider's node. Every later
              // one reads the previous temp file, which is queued for deletion first. Example with
              // three transforms: A writes T1, B reads T1 and writes T2, C reads T2 and writes T3;
              // T1 and T2 are deleted in finally, and T3 is returned.
              if (vLastDst == null) {
                vLastDst = File.createTempFile("rmCt", "");
                vTfm.transform(getTransformSrc(vFirstSrc, vTfm, vTfmParams, vFilesToDel), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
              } else {
                vFilesToDel.add(vLastDst);
                File vNextDst = File.createTempFile("rmCt", "");
                vTfm.transform(getTransformSrc(vLastDst, vTfm, vTfmParams), getTransformResult(vNextDst, vTfm, vTfmParams), vTfmParams);
                vLastDst = vNextDst;
              }
            }
          }

          // The temp file is created only when a transform is found, so a null here means no step
          // ran.
          if (vLastDst == null) return vFirstSrc;
          // A directory result is exposed as a filesystem node and is not deleted here. A file
          // result becomes a one-shot node whose stream deletes the file on close. vTfm holds the
          // lookup for the chain's last step, so the MIME type is null when that final lookup
          // found nothing.
          return (vLastDst != null && vLastDst.isDirectory()) ? FsBasicFactory.newNodeFromCanonicalFile(vLastDst)
              : new SrcNodeOneShot(new FileInputStreamAutoDelete(vLastDst), vLastDst.length(), System.currentTimeMillis(),
                  vTfm != null ? vTfm.getMimeType(pTransformParams.getLastTransform()) : null);

        } catch (Exception e) {
          // On failure the current output file is removed too, because no reader will ever close
          // it. The exception is then rethrown wrapped as unchecked.
          if (vLastDst != null) {
            try {
              FileUtils.deleteFiles(vLastDst);
            } catch (Exception ee) {
              LogMgr.publishException(ee);
            }
          }
          throw TunneledException.wrap(e);
        } finally {
          // This also runs on success, removing the copies made by getTransformSrc and all
          // intermediate outputs. Deletion errors are only logged, so they never replace the
          // result or the original exception.
          for (File vFile : vFilesToDel) {
            try {
              FileUtils.deleteFiles(vFile);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
    }

    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    // With no matching provider, this overload returns an empty node instead of null or an
    // exception.
    return new SrcNodeNull();
  }

  @Override
  public void fillResDesc(String pUrl, IJsonSerializer pJson) {
    URL vUrl;
    try {
      // Here a URL that cannot be parsed is not an error: the exception is dropped from the log,
      // and a "none" description is written using the raw string.
      vUrl = migrateUrl(getUrl(pUrl));
    } catch (Exception e) {
      LogMgr.removeException(e);
      RemoteResDescBase.fillResDescNone(pUrl, pJson);
      return;
    }
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        vProvider.fillResDesc(vUrl, pJson);
        return;
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    // In this case the "none" description gets the migrated URL, not the string passed in.
    RemoteResDescBase.fillResDescNone(vUrl, pJson);
  }

  @Override
  public String getFilename(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getFilename(vUrl);
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    return null;
  }

  @Override
  public String getContentType(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getContentType(vUrl);
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    return null;
  }

  @Override
  public int getStatus(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getStatus(vUrl);
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    // -1 is returned in place of a status when no provider handles the URL.
    return -1;
  }

  @Override
  public String getScDepotViewLocation(String pUrl, String pViewCode) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        try {
          Map<String, Object> vInfoViews = vProvider.getScDepotInfoViews(vUrl);
          if (vInfoViews == null) {
            return null;
          } else {
            Map<String, Object> vViews = (Map<String, Object>) vInfoViews.get("views");
            if (vViews == null) {
              return null;
            } else {
              Map<String, Object> vView = (Map<String, Object>) vViews.get(pViewCode);
              if (vView == null) {
                return null;
              } else {
                List<String> vSubPaths = (List<String>) vView.get("subPaths");
                if (vSubPaths == null) {//Relative path
                  String vViewPath = (String) vView.get("path");
                  if (vViewPath == null) {
                    return null;
                  } else {
                    String vEncodedViewPath = HUrl.encodeQueryString(vViewPath, "utf-8"); // encode the view path to URI format.
                    URI vViewUri = vUrl.toURI().resolve(vEncodedViewPath);
                    return vViewUri.toASCIIString();
                  }
                } else if (vSubPaths.isEmpty()) { //No subPaths
                  return null;
                } else { //Absolute path from subPaths
                  return vUrl.toURI().toASCIIString().concat(vSubPaths.get(0));
                }
              }
            }
          }
        } catch (Exception e) {
          // This also covers a ClassCastException from the unchecked map casts when the info has
          // an unexpected shape.
          throw LogMgr.wrapMessage(e, "Fail to get ScDepotViewLocation for : " + pUrl);
        }
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    return null;
  }

  @Override
  public Map<String, Object> getScDepotNodeInfos(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getScDepotNodeInfos(vUrl);
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    return null;
  }

  @Override
  public String getScPortalViewLocation(String pUrl, String pViewCode) {
    return getScDepotViewLocation(pUrl, pViewCode);
  }

  @Override
  public Map<String, Object> getScDepotInfoViews(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getScDepotInfoViews(vUrl);
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("No remote provider match url '%s'", vUrl);
    }
    return null;
  }

  @Override
  public Map<String, Object> getScPortalInfoViews(String pUrl) {
    return getScDepotInfoViews(pUrl);
  }

  @Override
  public String getPermaLink(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getPermaLink(vUrl);
      }
    }
    // Unlike the other lookups, a URL that no provider matches is returned unchanged rather than
    // as null.
    return pUrl;
  }

  @Override
  public String getLiveLink(String pUrl) {
    try {
      if (!isFromScDepot(pUrl)) {
        return pUrl;
      }

      int vEnd = pUrl.indexOf('?');
      if (vEnd < 0) {
        vEnd = pUrl.length();
      }
      int vOffs = pUrl.indexOf('@');
      if (vOffs < 0 || vOffs >= vEnd) {
        return pUrl;
      }
      int vPrev = 0;
      StringBuilder vSb = new StringBuilder(pUrl.length());
      while (vOffs >= 0 && vOffs < vEnd) {
        vSb.append(pUrl, vPrev, vOffs);
        // The copy restarts at the next '/'. When there is none before the query, it restarts at
        // vEnd, so the rest of that segment is dropped.
        vPrev = pUrl.indexOf('/', vOffs + 1);
        if (vPrev < 0 || vPrev > vEnd) {
          vPrev = vEnd;
        }
        // The search starts after vPrev, so an '@' inside the query is never reached; the loop
        // condition also stops at vEnd.
        vOffs = pUrl.indexOf('@', vPrev + 1);
      }
      vSb.append(pUrl, vPrev, vEnd);
      if (vEnd < pUrl.length()) {
        vSb.append(pUrl, vEnd, pUrl.length());
      }
      return vSb.toString();
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to get liveLink for: " + pUrl);
    }
  }

  @Override
  public boolean isFromScDepot(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.isFromScDepot(vUrl);
      }
    }
    return false;
  }

  @Override
  public boolean isFromScPortal(String pUrl) {
    return isFromScDepot(pUrl);
  }

  /**
   * Unaliasing is not applied here. When no rule changed the URL, the identity test returns the
   * caller's own string, so its exact formatting is kept. A string that cannot be parsed is
   * returned as given.
   */
  @Override
  public @NotNull String migrateUrl(@NotNull String pUrl) {
    try {
      URL vUrl = new URL(pUrl);
      URL vResult = migrateUrl(vUrl);
      if (vResult == vUrl) {
        return pUrl;
      } else {
        return vResult.toExternalForm();
      }
    } catch (Exception e) {
      return pUrl;
    }
  }

  /**
   * Aliases are scanned in HashMap order, so when several match, which one wins is not defined.
   */
  @Override
  public @NotNull String aliasUrl(@NotNull String pUrl) {
    if (fAliases == null) {
      return pUrl;
    }
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (AliasDomain vAlias : fAliases.values()) {
      if (vAlias.match(vUrl)) {
        return vAlias.alias(vUrl);
      }
    }
    return pUrl;
  }

  @Override
  public @NotNull String unaliasUrl(@NotNull String pUrl) {
    if (fAliases == null) {
      return pUrl;
    }
    // Only a scheme of at least one character is looked up. For "x:rest" the key is "x", and a
    // string with no ':' or a leading ':' comes back unchanged.
    int vSep = pUrl.indexOf(':');
    if (vSep > 0) {
      String vProtocol = pUrl.substring(0, vSep);
      AliasDomain vAlias = fAliases.get(vProtocol);
      if (vAlias != null) {
        return vAlias.unalias(pUrl);
      }
    }
    return pUrl;
  }

  @Override
  public @Nullable String getAliasForUrl(@NotNull String pUrl) {
    if (fAliases == null) {
      return null;
    }
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (AliasDomain vAlias : fAliases.values()) {
      if (vAlias.match(vUrl)) {
        return vAlias.getAlias();
      }
    }
    return null;
  }


  @Override
  public URLConnection openConnection(@NotNull String pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.openConnection(vUrl, pRewriteForInternalUse);
      }
    }
    // This throws, like the first getContent, when no provider matches the URL.
    throw new TransformVolatileException("No provider found for redirected url '" + vUrl + "'");
  }

  @Override
  public boolean isRequestable(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.isRequestable(vUrl);
      }
    }
    return false;
  }

  @Override
  public void initAndLinkSvcs() {
    // The authenticator is fetched from the universe on every call and stored for providers to use
    // through getSvcAuth.
    fSvcAuth = (ISvcAuthenticator) getUniverse().getService("authenticator");

    // Default provider: HTTP, excluding local and private addresses.
    if (fProviderList.isEmpty()) {
      HttpRCSpi vSpi = new HttpRCSpi();
      vSpi.fPredicate = (IPredicate) new UrlPredicates.InetAddrMatcher().setIpLocal(Boolean.FALSE).setIpPrivate(Boolean.FALSE);
      fProviderList.add(vSpi);
    }

    // Providers are linked in list order, after the default has been added, so the default gets
    // linked as well.
    for (RemoteContentSpi vProvider : fProviderList) {
      vProvider.initAndLinkSvc(this);
    }
  }

  /**
   * Unaliases before parsing. A malformed URL is rethrown unchecked, so most lookups throw on bad
   * input rather than return their no-match value.
   */
  protected URL getUrl(String pUrl) {
    try {
      return new URL(unaliasUrl(pUrl));
    } catch (MalformedURLException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Every matching rule applies in list order, and each one sees the previous rule's output. When
   * none match, the same URL object is returned, which the string overload relies on.
   */
  protected URL migrateUrl(URL pUrl) {
    if (fMigrates != null) {
      for (MigrateUrl vMigrateUrl : fMigrates) {
        if (vMigrateUrl.match(pUrl)) {
          pUrl = vMigrateUrl.rewrite(pUrl);
        }
      }
    }
    return pUrl;
  }

  public void addRemoteContentProvider(RemoteContentSpi pProvider) {
    // The provider receives the shared list itself, so it also sees providers registered after it.
    pProvider.setProviderList(fProviderList);
    fProviderList.add(pProvider);
  }

  public void addMigrateUrl(MigrateUrl pMigrate) {
    if (fMigrates == null) {
      fMigrates = new ArrayList<MigrateUrl>();
    }
    fMigrates.add(pMigrate);
  }

  public void addAliasDomain(AliasDomain pAlias) {
    if (fAliases == null) {
      fAliases = new HashMap<String, AliasDomain>();
    }
    // A second alias domain with the same alias name replaces the first.
    fAliases.put(pAlias.getAlias(), pAlias);
  }

  public void setPerm(String pPerm) {
    this.fPerm = pPerm;
  }

  public String getPerm() {
    return fPerm;
  }


}
