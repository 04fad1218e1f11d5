/*
 * Resolves URL strings to content and metadata by handing each one to the first registered
 * provider whose predicate accepts it. Nearly every lookup first unaliases the string, parses it,
 * then runs it through the migration rules, where each matching rule rewrites the result of the
 * previous one. Providers, migrations and aliases are registered through the add methods.
 * initAndLinkSvcs must run after the providers are added, because it links each one back to this
 * service and creates a default HTTP provider when none was added. Content can also be passed
 * through a chain of transforms, with temporary files holding each intermediate stage.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.service.remotecontent.rewriteurl.ChainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchDomainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchPrefixUrlRCRw;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service permettant de charger les données brutes (exclusivement) désignées par une URL distante.
 *
 * Il délègue le travail à des Spi de type RemoteContentSpi.
 *
 */
public class SvcRemoteContent extends SvcBase implements ISvcRemoteContent, IUrlSecurityCtrl {

  /**
   * Flux sur un fichier temporaire, supprimé à la fermeture du flux.
   */
  protected static class FileInputStreamAutoDelete extends FilterInputStream {

    protected File fFile;

    /**
     * @param pFile fichier à dissocier physiquement du noeud associé
     * @exception FileNotFoundException if the file does not exist,
     *            is a directory rather than a regular file,
     *            or for some other reason cannot be opened for reading.
     */
    protected FileInputStreamAutoDelete(File pFile) throws FileNotFoundException {
      super(new FileInputStream(pFile));
      fFile = pFile;
    }

    /**
     * Ferme le flux et supprime le fichier associé
     */
    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        // Runs in finally so the temporary file is removed even when closing the underlying stream
        // throws.
        FileUtils.deleteFiles(fFile);
      }
    }
  }

  /**
   * Looked up in initAndLinkSvcs; providers read it through getSvcAuth when preparing connections.
   */
  protected ISvcAuthenticator            fSvcAuth;
  /**
   * Scanned in insertion order, and the first provider whose predicate matches handles the URL, so
   * the order of additions decides priority.
   */
  protected List<RemoteContentSpi>       fProviderList = new ArrayList<>();
  /**
   * Null until the first addMigrateUrl; rules are applied in insertion order.
   */
  protected List<MigrateUrl>             fMigrates;
  /**
   * Keyed by alias name, which unaliasUrl reads as the URL scheme. Adding an alias with an
   * existing name replaces the old one, and aliasUrl tries entries in HashMap order, not insertion
   * order.
   */
  protected Map<String, AliasDomain>     fAliases;

  /**
   * Liste des actions de réécriture enregistrées dans ce service.
   */
  static {
    // Maps the XML element names a provider configuration may contain to rewrite classes.
    // RemoteContentSpi.initFromXml instantiates one of these when it meets an element other than
    // matchUrl or rewriteUrl.
    IRewriteUrl.REGISTER.put("rewriteUrlChain", ChainRCRw.class);
    IRewriteUrl.REGISTER.put("switchDomain", SwitchDomainRCRw.class);
    IRewriteUrl.REGISTER.put("switchPrefixUrl", SwitchPrefixUrlRCRw.class);
  }

  public SvcRemoteContent() {
  }

  // Recherche ou créé une source utilisable pour la transformation
  protected static Object getTransformSrc(ISrcNode pFrom, ITransform pTfm, TfmParams pParams, List<File> pTmpFilesToDelete) throws Exception  {
    // Tries, in order, the node itself, then its backing file path, then a stream, and only as a
    // last resort a copy into a temporary file.
    if(pTfm.isSrcAllowed(pFrom.getClass(), pParams)) {
      return pFrom;
    }
    String vPath = SrcFeatureAlternateUrl.getFilePath(pFrom);
    if(vPath != null && pTfm.isSrcAllowed(File.class, pParams)) {
      return new File(vPath);
    }
    if(pTfm.isSrcAllowed(InputStream.class, pParams)) {
      return pFrom.newInputStream(true);
    }
    File vFileSrc = File.createTempFile("rmCt", "");
    // The copy is recorded in the caller's list so it is deleted once the transform chain has
    // finished.
    pTmpFilesToDelete.add(vFileSrc);
    try(OutputStream vOut = new FileOutputStream(vFileSrc)) {
      StreamUtils.write(pFrom.newInputStream(false), vOut);
    }
    return vFileSrc;
  }


  /**
   * Used for the later chain steps, whose source is the previous step's temporary file. It passes
   * a File when the transform accepts one, otherwise a buffered stream over it.
   */
  protected static Object getTransformSrc(File pFrom, ITransform pTfm, TfmParams pParams) throws Exception  {
    if(pTfm.isSrcAllowed(File.class, pParams)) {
      return pFrom;
    }
    return new BufferedInputStream(new FileInputStream(pFrom));
  }

  /**
   * Gives the transform the output file itself when it accepts File results, otherwise a buffered
   * stream that writes into that file.
   */
  protected static Object getTransformResult(File pResult, ITransform pTfm, TfmParams pParams)  throws Exception {
    if(pTfm.isResAllowed(File.class, pParams)) {
      return pResult;
    }
    return new BufferedOutputStream(new FileOutputStream(pResult));
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Answers the security-control adapter with this service itself; other interfaces are resolved
    // by SvcBase.
    if(pInterface == IUrlSecurityCtrl.class) {
      return (T) this;
    }
    return super.getAdapted(pInterface);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcRemoteContentDialog(this);
  }

  public ISvcAuthenticator getSvcAuth() {
    return fSvcAuth;
  }

  @Override
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot) {
    // When no provider matches, a SrcNodeNull is returned rather than null.
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.getContent(vUrl, pRequireScDepot);
      }
    }
    return new SrcNodeNull();
  }

  @Override
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot, TfmParams pTransformParams) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        try {
          ISrcNode vFirstSrc = vProvider.getContent(vUrl, pRequireScDepot);
          // A null source from the provider is passed straight back, and without transform
          // parameters the raw source is returned untouched.
          if (vFirstSrc == null) return null;
          if (pTransformParams == null) return vFirstSrc;
          ITransformMgr vTransformerMgr = SvcTransform.getTransformMgr(getUniverse());
          List<File> vFilesToDel = new ArrayList<>();
          File vLastDst = null;
          ITransform vTfm = null;
          // Walks the linked transform parameters. Steps for which the manager finds no transform
          // are skipped, so the next real step reads the last real output.
          for (TfmParams vTfmParams = pTransformParams;vTfmParams != null; vTfmParams = vTfmParams.getNextTransform()) {
            vTfm = vTransformerMgr.getTransform(vTfmParams);
            if (vTfm != null) {
              // The first real step reads the provider's source; each later step reads the
              // previous temporary output, which is then queued for deletion.
              if (vLastDst == null) {
                vLastDst = File.createTempFile("rmCt", "");
                vTfm.transform(getTransformSrc(vFirstSrc, vTfm, vTfmParams, vFilesToDel), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
              } else {
                // Le résultat de l'étape précédente sert de source à l'étape suivante
                File vPrevDst = vLastDst;
                vFilesToDel.add(vPrevDst);
                vLastDst = File.createTempFile("rmCt", "");
                vTfm.transform(getTransformSrc(vPrevDst, vTfm, vTfmParams), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
              }
            }
          }
          // No step resolved to a transform, so the provider's content is returned as is.
          if (vLastDst == null) return vFirstSrc;
          // Deletes the intermediate outputs and temporary copies; the final output is deleted
          // only when the returned stream is closed.
          for (File vFile : vFilesToDel) {
            FileUtils.deleteFiles(vFile);
          }
          // vTfm holds the lookup for the final chain step, so when that step had no transform the
          // mime type is null even if earlier steps ran.
          return new SrcNodeOneShot(new FileInputStreamAutoDelete(vLastDst), vLastDst.length(), System.currentTimeMillis(), vTfm != null ? vTfm.getMimeType(pTransformParams.getLastTransform()) : null);
        } catch (Exception e) {
          // Checked exceptions from temporary files and transforms are rethrown unchecked.
          throw TunneledException.wrap(e);
        }
      }
    }
    return new SrcNodeNull();
  }

  @Override
  public String getFilename(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.getFilename(vUrl);
      }
    }
    return null;
  }

  @Override
  public String getContentType(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.getContentType(vUrl);
      }
    }
    return null;
  }

  @Override
  public int getStatus(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.getStatus(vUrl);
      }
    }
    // With no matching provider the result is -1, the same code providers use for an unreachable
    // URL.
    return -1;
  }

  @Override
  public String getScDepotViewLocation(String pUrl, String pViewCode) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        try {
          // Expects a "views" map keyed by view code, where each view carries a "path" string; a
          // missing level at any depth yields null.
          Map<String, Object> vInfoViews = vProvider.getScDepotInfoViews(vUrl);
          if (vInfoViews == null) {
            return null;
          }
          @SuppressWarnings("unchecked")
          Map<String, Object> vViews = (Map<String, Object>) vInfoViews.get("views");
          if (vViews == null) {
            return null;
          }
          @SuppressWarnings("unchecked")
          Map<String, Object> vView = (Map<String, Object>) vViews.get(pViewCode);
          if(vView == null) {
            return null;
          }
          String vViewPath = (String)vView.get("path");
          String vEncodedViewPath = HUrl.hEncodeUrlQueryString(vViewPath, "utf-8");
          URI vViewUri = vUrl.toURI().resolve(vEncodedViewPath);
          return vViewUri.toASCIIString();
        } catch (Exception e) {
          // Any failure, including a path that is not a string, is rethrown with the original URL
          // in the message.
          throw LogMgr.wrapMessage(e, "Fail to get ScDepotViewLocation for : " + pUrl);
        }
      }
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
      if(vProvider.match(vUrl)) {
        return vProvider.getScDepotInfoViews(vUrl);
      }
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
      if(vProvider.match(vUrl)) {
        return vProvider.getPermaLink(vUrl);
      }
    }
    // Falls back to the input string unchanged, not to its migrated form.
    return pUrl;
  }

  @Override
  public String getLiveLink(String pUrl) {
    try {
      // Only URLs reported as coming from a repository are rewritten; all other URLs are returned
      // as given.
      if(!isFromScDepot(pUrl)) {
        return pUrl;
      }
      // Only the part before the query string is scanned; the query is copied back unchanged at
      // the end.
      int vEnd = pUrl.indexOf('?');
      if(vEnd < 0) {
        vEnd = pUrl.length();
      }
      int vOffs = pUrl.indexOf('@');
      if(vOffs < 0 || vOffs >= vEnd) {
        return pUrl;
      }
      int vPrev = 0;
      StringBuilder vSb = new StringBuilder(pUrl.length());
      while(vOffs >= 0 && vOffs < vEnd) {
        vSb.append(pUrl, vPrev, vOffs);
        vPrev = pUrl.indexOf('/', vOffs + 1);
        if(vPrev < 0 || vPrev > vEnd) {
          vPrev = vEnd;
        }
        vOffs = pUrl.indexOf('@', vPrev + 1);
      }
      vSb.append(pUrl, vPrev, vEnd);
      if(vEnd < pUrl.length()) {
        vSb.append(pUrl, vEnd, pUrl.length());
      }
      return vSb.toString();
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to get liveLink for: " + pUrl);
    }
  }

  @Override
  public boolean isFromScDepot(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.isFromScDepot(vUrl);
      }
    }
    return false;
  }

  @Override
  public boolean isFromScPortal(String pUrl) {
    return isFromScDepot(pUrl);
  }

  @Override
  public String migrateUrl(String pUrl) {
    try {
      // Unlike the other lookups, this one does not unalias the string before parsing it.
      URL vUrl = new URL(pUrl);
      URL vResult = migrateUrl(vUrl);
      // Identity check: when no rule produced a new URL, the original string is returned with its
      // exact spelling.
      if(vResult == vUrl) return pUrl;
      return vResult.toExternalForm();
    } catch (MalformedURLException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public String aliasUrl(String pUrl) {
    if(fAliases == null) {
      return pUrl;
    }
    // Aliases are tested against the migrated URL, and the first match in map order is used.
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (AliasDomain vAlias : fAliases.values()) {
      if(vAlias.match(vUrl)) {
        return vAlias.alias(vUrl);
      }
    }
    return pUrl;
  }

  @Override
  public String unaliasUrl(String pUrl) {
    if(fAliases == null) {
      return pUrl;
    }
    // The text before the first colon is taken as the alias name, so "doc:/a/b" looks up "doc". A
    // real scheme such as "http" passes through unless an alias carries that name.
    int vSep = pUrl.indexOf(':');
    if(vSep > 0) {
      String vProtocol = pUrl.substring(0, vSep);
      AliasDomain vAlias = fAliases.get(vProtocol);
      if(vAlias != null) {
        return vAlias.unalias(pUrl);
      }
    }
    return pUrl;
  }

  @Override
  public URL rewriteUrlForInternalUse(String pUrl) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.rewriteUrlForInternalUse(vUrl);
      }
    }
    // With no matching provider, the migrated URL is returned without any internal rewrite.
    return vUrl;
  }

  @Override
  public Boolean isRequestable(String pUrl, String pMethod) {
    URL vUrl = migrateUrl(getUrl(pUrl));
    for (RemoteContentSpi vProvider : fProviderList) {
      if(vProvider.match(vUrl)) {
        return vProvider.isRequestable(vUrl, pMethod);
      }
    }
    // The result is boxed; it is false when no provider matches.
    return Boolean.FALSE;
  }

  @Override
  public void initAndLinkSvcs() {
    fSvcAuth = (ISvcAuthenticator) getUniverse().getService("authenticator");
    // The default provider is created in code, so it needs its predicate set directly.
    if(fProviderList.isEmpty()) {
      // Si la liste des providers n'est pas définie, créé un RemoteContentSpi qui traite les urls publiques
      HttpRCSpi vSpi =  new HttpRCSpi();
      // Accepts only URLs whose address is neither local nor private.
      vSpi.fPredicate = new UrlPredicates.InetAddrMatcher().setIpLocal(Boolean.FALSE).setIpPrivate(Boolean.FALSE);
      fProviderList.add(vSpi);
    }
    // Runs for every provider, including the default, so each one can reach this service's
    // authenticator.
    for (RemoteContentSpi vProvider : fProviderList) {
      vProvider.initAndLinkSvc(this);
    }
  }

  /**
   * Transformation d'une chaîne correspondant à une URL en URL.
   *
   * @param pUrl
   * @return
   */
  protected URL getUrl(String pUrl) {
    try {
      // Unaliases before parsing, so alias forms such as "doc:/a" become real URLs first. Parse
      // failures are rethrown unchecked.
      return new URL(unaliasUrl(pUrl));
    } catch (MalformedURLException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Application des règles de migration des URLs à l'URL fournie en entrée.
   *
   * @param pUrl
   * @return
   */
  protected URL migrateUrl(URL pUrl) {
    if(fMigrates != null) {
      for (MigrateUrl vMigrateUrl : fMigrates) {
        if(vMigrateUrl.match(pUrl)) {
          // Rules chain: each later rule tests and rewrites the URL already produced by earlier
          // matches.
          pUrl = vMigrateUrl.rewrite(pUrl);
        }
      }
    }
    return pUrl;
  }

  public void addRemoteContentProvider(RemoteContentSpi pProvider) {
    // Providers are linked to this service only in initAndLinkSvcs, so they must be added before
    // it runs.
    fProviderList.add(pProvider);
  }

  public void addMigrateUrl(MigrateUrl pMigrate) {
    if(fMigrates == null) {
      fMigrates = new ArrayList<>();
    }
    fMigrates.add(pMigrate);
  }

  public void addAliasDomain(AliasDomain pAlias) {
    if(fAliases == null) {
      fAliases = new HashMap<>();
    }
    fAliases.put(pAlias.getAlias(), pAlias);
  }
}
