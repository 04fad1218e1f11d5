/*
 * Base class for a remote content provider. Configuration XML read by initFromXml fills its URL
 * predicate, an optional internal-use URL rewriter, Host substitution and resource description
 * helpers, while subclasses implement the per-URL operations. initAndLinkSvc supplies the owning
 * service, which prepareConnection reads for its authenticator, so it has to run before any
 * connection is prepared. match tests a URL against the predicate built from matchUrl elements.
 * getProviderForRedirect scans the provider list given through setProviderList to pick a provider
 * for a redirect target.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.service.remotecontent.resdesc.RemoteResDescBase;
import eu.velvevo.core.service.remotecontent.resdesc.RemoteResDescHeadBase;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;

public abstract class RemoteContentSpi{

    /**
     * Owning service, set by initAndLinkSvc; prepareConnection asks it for the authenticator.
     */
    protected SvcRemoteContent fSvc;
    /**
     * OR of every matchUrl filter read by initFromXml; match delegates to it.
     */
    protected IPredicate<URL> fPredicate;
    /**
     * Built from a child element whose name is registered in IRewriteUrl.REGISTER; a later such
     * element replaces an earlier one.
     */
    protected IRewriteUrl fRewriteInternalUse;
    /**
     * null leaves the Host header alone, an empty string sends the host of the URL before
     * rewriting, and any other value is sent as the Host header.
     */
    protected String fSubstituteHost;
    protected List<RemoteResDescBase> fResDescs;
    protected List<RemoteResDescHeadBase> fResDescHeads;
    /**
     * Scanned in order by getProviderForRedirect; stays null until setProviderList is called.
     */
    protected List<RemoteContentSpi> fProviderList = null;
    
    public void initAndLinkSvc(SvcRemoteContent pSvc){
      this.fSvc = pSvc;
    }

    public boolean match(URL pUrl){
      return this.fPredicate.match(pUrl);
    }
    
    public abstract ISrcNode getContent(@NotNull URL pUrl, boolean pInternalUse, int pFlags) throws TransformVolatileException;

    public abstract void fillResDesc(@NotNull URL pUrl, IJsonSerializer pSerializer);
    
    /**
     * @param pUrl
     * @return the all the views of pUrl\@ or null if pUrl is not in relations with a scdepot (hosted by a scdepot or linked to a scdepot)
     */
    public abstract Map<String, Object> getScDepotInfoViews(@NotNull URL pUrl);

    public abstract Map<String, Object> getScDepotNodeInfos(@NotNull URL pUrl);
    
    public abstract boolean isFromScDepot(@NotNull URL pUrl);
    
    /**
     * Takes the text after the last slash of the path: "/a/b/report.pdf" gives "report.pdf", while
     * "/a/b/" or an empty path give "" and so null.
     */
    public String getFilename(@NotNull URL pUrl) {
      String vPath = pUrl.getPath();
      String vFilename = vPath.substring(vPath.lastIndexOf("/") + 1);
      return vFilename.isEmpty() ? null : vFilename;
    }
    
    public abstract String getContentType(@NotNull URL pUrl);

    public abstract int getStatus(@NotNull URL pUrl);

    public abstract String getPermaLink(@NotNull URL pUrl);
    
    public abstract boolean isRequestable(@NotNull URL pUrl);
    
    public abstract URLConnection openConnection(@NotNull URL pUrl, boolean pInternalUse) throws TransformVolatileException;
    
    /**
     * Met un predicat/tranformation special pour les url à usage interne (i.e. url à resoudre en ip interne, à mettre dans le cache, etc.)
     */
    public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, final SvcRemoteContentLoader pSvcLoader){
      new FragmentSaxHandlerBase(pSvcLoader.getContext()){
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
          // Each matchUrl child widens the predicate with an OR, so a URL matches when any listed
          // filter matches.
          if(pLocalName == "matchUrl"){
            IPredicate<URL> vPredicate = UrlPredicates.parseUrlFilter(pAttributes, getInitProperties());
            fPredicate = PredicateUtils.or(fPredicate, vPredicate);
          }else if(pLocalName == "rewriteUrl"){
            fSubstituteHost = pAttributes.getValue("substituteHost");
            if(fSubstituteHost != null){
              // JVM-wide and never reset: HttpURLConnection drops restricted headers such as Host
              // unless this property is true, and prepareConnection sets Host.
              System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            }
          }
          else if(pLocalName == "resDesc"){
            String vClass = pAttributes.getValue("class");
            // The class attribute must name a RemoteResDescBase subclass with a no-argument
            // constructor; the list is created lazily and stays null when no resDesc child exists.
            RemoteResDescBase vResDec =  (RemoteResDescBase) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
            if(fResDescs == null){
              fResDescs = new ArrayList<>();
            }            
            fResDescs.add(vResDec);
            vResDec.initFromXml(pUri, pLocalName, pQName, pAttributes, pSvcLoader);
          }
          else if(pLocalName == "resDescHead"){
            String vClass = pAttributes.getValue("class");
            RemoteResDescHeadBase vResDec =  (RemoteResDescHeadBase) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
            if(fResDescHeads == null){
              fResDescHeads = new ArrayList<>();
            }            
            fResDescHeads.add(vResDec);
            vResDec.initFromXml(pUri, pLocalName, pQName, pAttributes, pSvcLoader);
          }else{
            // Any other element name is looked up as a rewriter type; unknown names return false.
            Class<? extends IRewriteUrl> vRewriteUrl = IRewriteUrl.REGISTER.get(pLocalName);
            if(vRewriteUrl == null){
              return false;
            }
            fRewriteInternalUse = vRewriteUrl.getDeclaredConstructor().newInstance();
            fRewriteInternalUse.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
          }
          return true;
        }          
      }.initSaxHandlerForChildren(pSvcLoader.getXMLReader());
    }
    
    protected URL rewriteUrlForInternalUse(URL pUrl){
      // Without a configured rewriter the URL is used unchanged.
      return fRewriteInternalUse != null? fRewriteInternalUse.rewrite(pUrl) : pUrl;
    }
    
    protected URLConnection prepareConnection(URLConnection pConn, URL pBeforeRewriteUrl){
      if(fSubstituteHost != null){
        // With an empty substituteHost and a URL for public.host rewritten to an internal IP, the
        // request still carries "Host: public.host".
        String vHost = fSubstituteHost.isEmpty() ? pBeforeRewriteUrl.getHost() : fSubstituteHost;
        pConn.setRequestProperty("Host", vHost);
      }
      pConn.setAllowUserInteraction(false);
      ISvcAuthenticator vSvcAuth = fSvc.getSvcAuth();
      // The authenticator may return a different connection object, so callers must use the
      // returned value.
      return vSvcAuth != null ? vSvcAuth.prepareConnection(pConn) : pConn;
    }

    /**
     * @param pProviderList the providerList to set
     */
    public void setProviderList(List<RemoteContentSpi> pProviderList){
      fProviderList = pProviderList;
    }

    /**
     * call the parser of the provider chain for a redirect 
     * @param pUrl redirected url
     * @return the next RemoteContentSpi or null if none can match the url 
     */
    public RemoteContentSpi getProviderForRedirect(URL pUrl){
      // The first provider in list order whose predicate matches wins; null when no list is set or
      // nothing matches.
      if(fProviderList == null){
        return null;
      }
      for(RemoteContentSpi vProvider : fProviderList){
        if(vProvider.match(pUrl)){
          return vProvider;
        }
      }
      return null;
    }

}
