package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrLoader;

import org.xml.sax.Attributes;

/**
 * Loader of the service samlAuth, a SAML 2.0 service provider (SP) signing users in through identity
 * providers (IdP); the steps and step lists are those of the self-manager (SvcUserSelfMgrLoader).
 * <pre>{@code
 * <service type="eu.velvevo.core.service.saml.SvcSamlAuthLoader" code="samlAuth"
 *     issuer="<entityID of the SP>" publicSvcUrl="<URL of this service, where the IdP answers>"
 *     providerName="..." prefBinding="<binding of the requests>" sessionMgrSvcCd="session"
 *     cipherSvcCd="cipher" redirectOnErrorUrl="<URL, %s: the error>" redirectOnErrorFormat="json|cdm">
 *   <keyStoreSign path="<PKCS12 file>" type="pkcs12" password="..." entry="<alias>">
 *     <strongbox boxCode="system" entryCode="saml" svcCode="strongbox"/>  (the password in a strongbox)
 *   </keyStoreSign>
 *   <keyStoreEnc .../>  (same form: the key of the encrypted assertions)
 *   <nameIdFormat format="urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"/>
 *   <idp code="<authMethod>" url="<metadata URL or file>" nameIdFormat="..." secret="..."/>
 *   <userMgr svcCd="..."/> <loginSteps>...</loginSteps> <logoutSteps>...</logoutSteps>
 * </service>
 * }</pre>
 */
public class SvcSamlAuthLoader extends SvcUserSelfMgrLoader {

  /** The key store being read: "keyStoreSign" or "keyStoreEnc". */
  protected String fCurrentKeyStore;

  /**
   * Only a root with a code not yet in the universe declares a new service, so an earlier service
   * with the same code is kept. Any exception before declareInUniverse leaves this service
   * undeclared; it is only logged, and the self-manager loader still reads the element.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null && fUniverse.getService(vCode) == null) {
        try {
          SvcSamlAuth vSvc = new SvcSamlAuth();
          vSvc.fProviderName = replaceSystemProps(pAttributes.getValue("providerName"));
          vSvc.fIssuer = replaceSystemProps(pAttributes.getValue("issuer"));
          vSvc.fPublicSvcUrl = replaceSystemProps(pAttributes.getValue("publicSvcUrl"));
          String vBinding = pAttributes.getValue("prefBinding");
          // With no prefBinding, requests use the POST form binding.
          vSvc.fPrefBinding = vBinding != null ? vBinding : SvcSamlAuth.sPostFormBinding;
          vSvc.setSessionMgrCode(pAttributes.getValue("sessionMgrSvcCd"));
          String vCipher = pAttributes.getValue("cipherSvcCd");
          // With no cipherSvcCd, the cipher service code is "cipher".
          vSvc.setCipherCoder(vCipher != null ? vCipher : "cipher");
          vSvc.setRedirectOnErrorUrl(replaceSystemProps(pAttributes.getValue("redirectOnErrorUrl")));
          String vFormat = pAttributes.getValue("redirectOnErrorFormat");
          // An unknown redirectOnErrorFormat makes valueOf throw, so the service is not declared.
          // With no value, errors use the json format.
          vSvc.setRedirectFormat(vFormat != null ? SvcSamlAuth.ERedirectErrorFormatParams.valueOf(vFormat) : SvcSamlAuth.ERedirectErrorFormatParams.json);
          vSvc.setSecurePublicResult(Options.isTrue(pAttributes.getValue("securePublicResult")));
          vSvc.declareInUniverse(fUniverse, vCode);
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '%s' a échoué lors de la lecture de la source '%s'.", vCode, getCurrentSrcNode());
        }
      }
      // The self-manager loader takes the service declared here.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    // Children of a root whose current service is not a SvcSamlAuth (a failed declaration, or the
    // code taken by another service) are read by the self-manager loader alone.
    if (!(fCurrentService instanceof SvcSamlAuth)) return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    SvcSamlAuth vSvc = (SvcSamlAuth) fCurrentService;
    if (pLocalName == "keyStoreSign") {
      // Records which key store a nested strongbox element gives the password of.
      fCurrentKeyStore = pLocalName;
      vSvc.setKeyStoreSignPath(resolveAsPath(pAttributes.getValue("path")));
      // The type is set only when given, so the service's own default type stays otherwise.
      if (pAttributes.getValue("type") != null) vSvc.fKeyStoreSignType = pAttributes.getValue("type");
      vSvc.fKeyStoreSignPassword = replaceSystemProps(pAttributes.getValue("password"));
      vSvc.fKeyStoreSignEntry = pAttributes.getValue("entry");
    } else if (pLocalName == "keyStoreEnc") {
      fCurrentKeyStore = pLocalName;
      vSvc.setKeyStoreEncPath(resolveAsPath(pAttributes.getValue("path")));
      if (pAttributes.getValue("type") != null) vSvc.fKeyStoreEncType = pAttributes.getValue("type");
      vSvc.fKeyStoreEncPassword = replaceSystemProps(pAttributes.getValue("password"));
      vSvc.fKeyStoreEncEntry = pAttributes.getValue("entry");
    } else if (pLocalName == "strongbox" && fCurrentKeyStore != null) {
      // fCurrentKeyStore holds the very string that matched "keyStoreSign" or "keyStoreEnc" above,
      // so this == test holds for it.
      if (fCurrentKeyStore == "keyStoreSign")
        vSvc.setKeyStoreSignPasswordInStrongbox(pAttributes.getValue("boxCode"), pAttributes.getValue("entryCode"), pAttributes.getValue("svcCode"));
      else
        vSvc.setKeyStoreEncPasswordInStrongbox(pAttributes.getValue("boxCode"), pAttributes.getValue("entryCode"), pAttributes.getValue("svcCode"));
    } else if (pLocalName == "nameIdFormat") {
      vSvc.addAllowedNameIdFormat(pAttributes.getValue("format"));
    } else if (pLocalName == "idp") {
      vSvc.addIdp(replaceSystemProps(pAttributes.getValue("url")), pAttributes.getValue("code"), pAttributes.getValue("nameIdFormat"), replaceSystemProps(pAttributes.getValue("secret")));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Cleared at the end of the key store so a later strongbox element is not taken as its
    // password.
    if (pLocalName == "keyStoreSign" || pLocalName == "keyStoreEnc") fCurrentKeyStore = null;
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }
}
