/*
 * Keeps the configured cid hosts and publishes their manifests into XML. Each CidHost is filled by
 * the loader. On first use it fetches and parses its manifest through the remote content service,
 * then caches the DOM. publishCidHost writes a host's settings and a deep copy of that manifest
 * into a result element. The remote content service is bound in initAndLinkSvcs, so that call must
 * come before any manifest is fetched or published.
 */
package eu.velvevo.wsp.service.cidprovider;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.LangUtils.Label;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.remotecontent.SvcRemoteContent;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Ce service répertorie une liste d'hôtes de cid (cidHost) et publie leurs manifests.
 */
public class SvcCidProvider extends SvcBase {

  /**
   * The "use" filter treats both as matching a request for either input or output.
   */
  public enum ECidHostUse {input, output, both}

  public class CidHost {
    protected String fManifestUrl;
    protected Label fLabel;
    protected boolean fReachableFromServer;

    /**
     * Stays both when the cidHost element has no use attribute.
     */
    protected ECidHostUse fUse = ECidHostUse.both;
    protected String fAuthProvider;
    protected String fResUrlRoot;
    protected Document fManifest;

    public Label getLabel() {
      return fLabel;
    }

    public String getManifestUrl() {
      return fManifestUrl;
    }

    public boolean isReachableFromServer(){
      return fReachableFromServer;
    }

    public ECidHostUse getUse() {
      return fUse;
    }

    public String getAuthProvider() {
      return fAuthProvider;
    }

    /**
     * Returns null for an unreachable host. A failed fetch or parse is logged and marks the host
     * unreachable, so later calls return null and do not retry.
     */
    public Document getManifest() {
      if(!fReachableFromServer) return null;
      if(fManifest == null) {
        try {
          InputStream vManifestContent = fSvcRemoteContent.getContent(fManifestUrl, false).newInputStream(false);
          if(vManifestContent == null) throw new ScException("Cid manifest content not available");
          XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
          DocumentImpl vManifest = new DocumentImpl();
          StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vManifest);
          vXmlReader.setContentHandler(vContentHandler);
          // Also registered as lexical handler so comments and CDATA events reach the DOM builder,
          // not just content events.
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
          vXmlReader.parse(new InputSource(vManifestContent));

          // Cached only after a complete parse, so a half-built tree is never kept.
          fManifest = vManifest;
        }catch(Exception e) {
          LogMgr.publishException(e, "Unable to load cid manifest: "+fSvcRemoteContent.migrateUrl(fManifestUrl));
          fReachableFromServer = false;
        }
      }
      return fManifest;
    }

    /**
     * Prefix test: with root "/res/", "/res/a.xml" matches and "/other" does not; a host with no
     * root never matches.
     */
    public boolean matchesForResUrl(String pResUrl){
      if(fResUrlRoot == null) return false;
      return pResUrl.startsWith(fResUrlRoot);
    }

    /**
     * The first call creates the label; later calls add languages to it.
     */
    protected void addLabel(String pLang, String pLabel){
      if(fLabel == null){
        fLabel = new Label(pLang, pLabel);
      }else{
        fLabel.addLang(pLang, pLabel);
      }
    }

    /**
     * pCidHostElt must already belong to a document, since the manifest is deep-imported into that
     * owner document and the cached DOM is left untouched.
     */
    public void publishCidHost(Element pCidHostElt, IDialog pDialog) {
      Document vDoc = pCidHostElt.getOwnerDocument();
      pCidHostElt.setAttribute("use", this.fUse.toString());
      if(fAuthProvider!= null) pCidHostElt.setAttribute("authProvider", this.fAuthProvider);
      pCidHostElt.setAttribute("manifestUrl", fSvcRemoteContent.migrateUrl(this.fManifestUrl));
      // Picks the text for the dialog's context language; the attribute is left out when none is
      // found.
      String vLabel = LangUtils.getLabel(fLabel, pDialog.getContext().getContextLang(), null);
      if(vLabel != null) pCidHostElt.setAttribute("label", vLabel);
      Node vManifest = getManifest();
      if(vManifest != null) {
        pCidHostElt.appendChild(vDoc.importNode(vManifest, true));
      }
    }
  }


  /**
   * Null until initAndLinkSvcs has run.
   */
  protected SvcRemoteContent fSvcRemoteContent;
  /**
   * Kept in configuration order, which is the order the dialog writes hosts.
   */
  protected List<CidHost> fCidHosts = new ArrayList<>();

  /**
   * @return the cidHosts
   */
  public List<CidHost> getCidHosts() {
    return fCidHosts;
  }

  public SvcRemoteContent getSvcRemoteContent() {
    return fSvcRemoteContent;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcCidProviderDialog(this);
  }

  public CidHost addCidHost() {
    CidHost vNew = new CidHost();
    fCidHosts.add(vNew);
    return vNew;
  }

  @Override
  public void initAndLinkSvcs() {
    fSvcRemoteContent = (SvcRemoteContent)getUniverse().getService("remoteContent");
  }

}
