/*
 * Holds one SAML identity provider's setup, built from its metadata document. reloadManifest reads
 * that metadata from an http(s) URL or a file path and hands the DOM to parse. parse checks any
 * signature on it, then rebuilds the signing key selectors, the encryption public keys and two
 * maps from binding URI to endpoint for sign-in and sign-out. The request builders pick an
 * endpoint from those maps and wrap the message from SvcSamlAuth in a SamlResp, which encodes it
 * for that binding and writes it as JSON or CDM. parse must have run before the builders or
 * validIfSigned are called.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.DomKt;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SamlIdp {
  
  /**
   * Metadata location: a value starting with "http" is fetched over HTTP, anything else is opened
   * as a local file path.
   */
  protected final String fUrl;
  protected final String fCode;
  /**
   * NameID format passed to every sign-in and logout message built here.
   */
  protected final String fNamedId;
  protected String fIssuer;

  /**
   * Null until the first parse passes its signature check; validSign answers false while the
   * signing list is null.
   */
  protected List<PublicKey> fEncryptions = null;
  protected List<KeySelector> fSignings = null;
  /**
   * Keyed by binding URI. Being a HashMap, the fallback entry used when the preferred binding is
   * missing is whichever one iteration yields first.
   */
  protected Map<String,String> fLogins = new HashMap<>();
  protected Map<String,String> fLogouts = new HashMap<>();
  protected String fSecret = null;
  


  public SamlIdp(String pCode,String pUrl, String pNameIdFormat, String pSecret){
    fCode = pCode;
    fUrl = pUrl;
    fNamedId = pNameIdFormat;
    fSecret = pSecret;

  }

  /**
   * The first descendant with local name Signature, in any namespace, is taken as the metadata
   * signature. The key used to check it comes from that signature's own KeyInfo child in the
   * xmldsig namespace.
   */
  public void parse(Document metadatas) throws Exception {
    KeyInfoFactory factory = KeyInfoFactory.getInstance("DOM");
    Node signature = (Node)DomKt.inDescendants(metadatas, c -> {
      Node node = (Node)c;
      if (node.getLocalName() != null && node.getLocalName().equals("Signature")) {
        return node;
      }
      return null;
    });

    // Metadata with no Signature element skips this check and is loaded as is.
    if(signature!= null){
      KeyInfo key = factory.unmarshalKeyInfo(new DOMStructure(DomKt.firstElt(signature, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#")));
      if(!SamlUtils.verifySignature(metadatas, SamlUtils.extractKeySelector(key), true))
        throw new ScException("Unable to valid signature of metadata of idp "+fCode);
    }
    // Cleared once the signature is checked: metadata that fails it keeps the keys and endpoints
    // loaded before.
    fEncryptions = new ArrayList<>();
    fSignings = new ArrayList<>();
    fLogins = new HashMap<>();
    fLogouts = new HashMap<>();

    // Element.getAttribute returns an empty string when entityID is absent, which checkConf then
    // reports as a missing issuer.
    fIssuer = (String)DomKt.inDescendants(metadatas, c -> {
      Node node = (Node)c;
      if (node.getLocalName() != null && node.getLocalName().equals("EntityDescriptor")) {
        return ((Element)node).getAttribute("entityID");
      }
      return null;
    });

    Node idpDescriptor = (Node)DomKt.inDescendants(metadatas, c -> {
      Node node = (Node)c;
      if (node.getLocalName() != null && node.getLocalName().equals("IDPSSODescriptor")) {
        return node;
      }
      return null;
    });

    // Each child is handled inside its own try, so a KeyDescriptor without KeyInfo or an endpoint
    // lacking Binding or Location is logged and skipped while the remaining children still load.
    DomKt.ofChildren(idpDescriptor, c -> {
      Node node = (Node)c;
      try {
        
        if (node.getLocalName() == null) return null;
        if(node.getLocalName().equals("KeyDescriptor")){
          // A KeyDescriptor without a use attribute serves both roles; use values other than
          // signing and encryption are ignored.
          if(node.getAttributes().getNamedItem("use")==null){
            KeyInfo key = factory.unmarshalKeyInfo(new DOMStructure(DomKt.firstElt(node, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#")));
            addSigningKeyInfo(key);
            addEncryptionKeyInfo(key);
          } else if(node.getAttributes().getNamedItem("use").getNodeValue().equals("signing")){
            addSigningKeyInfo(factory.unmarshalKeyInfo(new DOMStructure(DomKt.firstElt(node, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#"))));
          } else if(node.getAttributes().getNamedItem("use").getNodeValue().equals("encryption")){
            addEncryptionKeyInfo(factory.unmarshalKeyInfo(new DOMStructure(DomKt.firstElt(node, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#"))));
          }
        }else if(node.getLocalName().equals("SingleLogoutService")){
          // A second endpoint with the same Binding replaces the first, since the map keeps one
          // location per binding.
          addSLOBinding(node.getAttributes().getNamedItem("Binding").getNodeValue(), node.getAttributes().getNamedItem("Location").getNodeValue());
        }else if(node.getLocalName().equals("NameIDFormat")){
          // NameIDFormat is ignored: the format given at construction is kept
        }else if(node.getLocalName().equals("SingleSignOnService")){
          addSSOBinding(node.getAttributes().getNamedItem("Binding").getNodeValue(), node.getAttributes().getNamedItem("Location").getNodeValue());
        }
        
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    });
  }
  
  /**
   * Uses the service's preferred binding if the metadata lists it, for example HTTP-POST;
   * otherwise the first map entry. With no SingleSignOnService loaded, next() throws
   * NoSuchElementException. pRelayState must be non-null; its default-charset bytes are
   * Base64-encoded.
   */
  public IUserSelfMgrStep.IUserSelfMgrResult getSsoRequest(SvcSamlAuth pSvc, String pRelayState){
    String vLoginLocation = null;
    String vBinding = null;
        
    String vPrefBinding = pSvc.getPrefBinding();
    if(fLogins.containsKey(pSvc.getPrefBinding())){
      vLoginLocation = fLogins.get(vPrefBinding);
      vBinding = vPrefBinding;
    } else {
      Map.Entry<String,String> vBindingEntry = (Map.Entry<String,String>)fLogins.entrySet().iterator().next();
      vLoginLocation = vBindingEntry.getValue();
      vBinding = vBindingEntry.getKey();
    }
    
    return new SamlResp(vLoginLocation,vBinding,pSvc.getNewAuthNMessage(vLoginLocation,fNamedId), new String(Base64.encode(pRelayState.getBytes())));
  }
  
  /**
   * Same endpoint choice as getSsoRequest, but over the SingleLogoutService map.
   */
  public IUserSelfMgrStep.IUserSelfMgrResult getSloRequest(SvcSamlAuth pSvc, String pRelayState){
    String vLogoutLocation = null;
    String vBinding = null;

    String vPrefBinding = pSvc.getPrefBinding();
    if(fLogouts.containsKey(pSvc.getPrefBinding())){
      vLogoutLocation = fLogouts.get(vPrefBinding);
      vBinding = vPrefBinding;
    } else {
      Map.Entry<String,String> vBindingEntry = (Map.Entry<String,String>)fLogouts.entrySet().iterator().next();
      vLogoutLocation = vBindingEntry.getValue();
      vBinding = vBindingEntry.getKey();
    }
    
    return new SamlResp(vLogoutLocation,vBinding,pSvc.getNewLogoutMessage(vLogoutLocation,fNamedId), new String(Base64.encode(pRelayState.getBytes())));
  }
  
  /**
   * Unlike the two request builders, the relay state is passed through as given, without Base64
   * encoding.
   */
  public IUserSelfMgrStep.IUserSelfMgrResult getSloResponse(SvcSamlAuth pSvc, Document pRequest, IUserSelfMgrStep.IUserSelfMgrResult pMainResult, String pRelayState){
    String vLogoutLocation = null;
    String vBinding = null;

    String vPrefBinding = pSvc.getPrefBinding();
    if(fLogouts.containsKey(pSvc.getPrefBinding())){
      vLogoutLocation = fLogouts.get(vPrefBinding);
      vBinding = vPrefBinding;
    } else {
      Map.Entry<String,String> vBindingEntry = (Map.Entry<String,String>)fLogouts.entrySet().iterator().next();
      vLogoutLocation = vBindingEntry.getValue();
      vBinding = vBindingEntry.getKey();
    }
    
    return new SamlResp(vLogoutLocation,vBinding,getLogoutResponse(pSvc,pRequest,false, pMainResult),pRelayState);
  }

  
  public Document getLogoutResponse(SvcSamlAuth pSvc, Document pRequest, Boolean pWrapAsSoap, IUserSelfMgrStep.IUserSelfMgrResult pMainResult){
    // The request must contain a LogoutRequest element in the SAML 2.0 protocol namespace carrying
    // an ID attribute; that ID is handed to the service to build the response.
    Node logoutRequest = DomKt.firstElt(pRequest, "LogoutRequest", "urn:oasis:names:tc:SAML:2.0:protocol");
    String vId = logoutRequest.getAttributes().getNamedItem("ID").getNodeValue();
    return pSvc.getLogoutResponse(vId, pWrapAsSoap, pMainResult);
  }

  private void addEncryptionKeyInfo(KeyInfo pEncryptionKey) {
    fEncryptions.add(SamlUtils.extractPublicKey(pEncryptionKey));

  }
  protected void addSigningKeyInfo(KeyInfo pSigningKey) {
    fSignings.add(SamlUtils.extractKeySelector(pSigningKey));
    
  }

  public void addSSOBinding(String pBinding, String pUrl){
    fLogins.put(pBinding,pUrl);
  }

  public void addSLOBinding(String pBinding, String pUrl){
    fLogouts.put(pBinding,pUrl);
  }

  /**
   * Succeeds as soon as any one signing key verifies. It passes false as the last argument of
   * verifySignature, where parse and validIfSigned pass true.
   */
  public boolean validSign(Document pSamlResp){
    if (fSignings == null) return false;
    for (KeySelector signin : fSignings) if(SamlUtils.verifySignature(pSamlResp, signin, false)) return true;
    return false;
  }

  /**
   * Returns true when any key verifies, and also when the loaded metadata listed no signing key at
   * all. fSignings must be non-null, so parse has to have run first.
   */
  public boolean validIfSigned(Document pDocument) {
    for (KeySelector signin : fSignings) if(SamlUtils.verifySignature(pDocument, signin, true)) return true;
    return fSignings.size() == 0;
  }
  
  public String getCode() {
    return fCode;
  }
  
  /**
   * Every failure is logged rather than thrown: an unreachable host, a status such as 404 (at or
   * above 300), bad XML or a failed signature. State loaded earlier then stays in place unless
   * parse already replaced it.
   */
  public void reloadManifest(){
    try {
      InputStream vInput;
      // The "http" prefix also covers https URLs.
      if (fUrl.startsWith("http")) {
        HttpURLConnection vCon = (HttpURLConnection)new URL(fUrl).openConnection();
        vCon.setUseCaches(false);
        vCon.setAllowUserInteraction(false);
        vCon.setInstanceFollowRedirects(true);
        vCon.connect();
        int vRespCode = vCon.getResponseCode();
        if (vRespCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
          throw new ScException("Unable to reach '" + fUrl + "' : " + vRespCode);
        }
        vInput = vCon.getInputStream();
      } else {
        vInput = new FileInputStream(new File(fUrl));
      }
      parse(SamlUtils.toDom(vInput));
    } catch (Exception e) {
      LogMgr.publishException(e);
    } 
  }

  public String getIssuer() {
    return fIssuer;
  }

  /** What the loaded manifest lacks for a sign-in (issuer, sign-in URL, signing key), null if nothing. */
  public String checkConf() {
    // Example: an empty entityID and no signing key give "No issuer (entityID). No signing key.";
    // trim removes any trailing space left by the parts.
    String vErr = (fIssuer == null || fIssuer.isEmpty() ? "No issuer (entityID). " : "") + (fLogins.isEmpty() ? "No SingleSignOnService. " : "") + (fSignings == null || fSignings.isEmpty() ? "No signing key." : "");
    return vErr.isEmpty() ? null : vErr.trim();
  }
  
  /**
   * Result sent back to the caller: endpoint URL, binding, encoded message and relay state,
   * serialized as JSON or CDM.
   */
  static public class SamlResp implements IUserSelfMgrStep.IUserSelfMgrResult {
    protected String fUrl;
    protected String fBinding;
    protected String fMessage;
    protected String fState;
    
    
    
    public SamlResp(String pUrl, String pBinding, Document pMessage,String pState){
      fUrl = pUrl;
      fBinding = pBinding;
      fState = pState;
      
      // A null message leaves fMessage null while the URL, binding and state are still kept.
      if(pMessage == null) return;
      // The HTTP-Redirect binding gets the deflate encoding from SamlUtils. Any other binding gets
      // the serialized XML bytes in Base64. If that serialization fails, it is logged and fMessage
      // stays null.
      if(fBinding.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")){
        fMessage = SamlUtils.deflateEncode(pMessage);
      } else {
        try {
          TransformerFactory tf = TransformerFactory.newInstance();
          Transformer trans = tf.newTransformer();
          
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          trans.transform(new DOMSource(pMessage), new StreamResult(buffer));
          buffer.close();
          fMessage = new String(Base64.encode(buffer.toByteArray()));
        } catch (Exception pE) {
          LogMgr.publishException(pE);
        }
        
      }
    }
    
    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject();
      pJson.key("url").valString(fUrl);
      pJson.key("binding").valString(fBinding);
      pJson.key("message").valString(fMessage);
      pJson.key("state").valString(fState);
      pJson.endObject();
      
    }
    
    @Override
    public String toString(){
      // Only the encoded message is included, not the URL, binding or state.
      return "SamlResp: " + fMessage;
    }

    public void writeCdm(CdmSerializer pCdm) throws Exception {
      pCdm.property("url", fUrl);
      pCdm.property("binding", fBinding);
      pCdm.property("message", fMessage);
      pCdm.property("state", fState);
    }
    
  }
  
}
