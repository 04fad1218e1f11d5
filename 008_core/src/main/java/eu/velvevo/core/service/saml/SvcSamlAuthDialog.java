/*
 * Drives one SAML authentication exchange for the self-management dialog, choosing its work from
 * the cd action: admin actions (manifest, key reload, configuration check) and the Login and
 * Logout flows. For Login and Logout the identity provider is found from an "authMethod" code in
 * the parameters or the saved state, or, for a logout request from the IdP, from the message's
 * Issuer. Incoming XML is parsed into fDecryptedSamlDom, its signature is checked and its
 * encrypted parts are decrypted, and only then are the status, NameID and SessionIndex read from
 * it. The outcome goes into fMainResult and the inherited fields, and SvcSamlAuthSender, returned
 * as the dialog result, turns them into the HTTP reply. The setters for the response, request,
 * SOAP flag and relay state must run before execution, because the branches are chosen by which of
 * them are set.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.xml.DomKt;
import eu.velvevo.commons.util.xml.XmlUtil;
import eu.velvevo.commons.util.xml.XmlencKt;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;

public class SvcSamlAuthDialog extends SvcUserSelfMgrDialog {

  public static final String CDACTION_ForceReloadKeys = "ForceReloadKeys";
  public static final String CDACTION_ReloadManifest = "ReloadManifest";
  @SafeCdAction
  public static final String CDACTION_GetManifest = "GetManifest";
  @SafeCdAction
  public static final String CDACTION_CheckConfAvailability = "CheckConfAvailability";

  /**
   * Defaults to the shared sender, so SvcSamlAuthSender writes the reply unless a missing cd
   * action replaces it with a bare 401 status.
   */
  protected Object fDialogResult = SvcSamlAuthSender.SINGLETON;
  protected SamlIdp fIdp;
  /**
   * Raw SAML XML text, parsed in every branch that handles an incoming message; setSoapRequest
   * also stores the SOAP envelope here.
   */
  protected String fSamlResp = null;
  /**
   * Holds the parsed message after the signature check and the in-place decryption; for a SOAP
   * logout request it is replaced by the SAML part extracted from the body.
   */
  protected Document fDecryptedSamlDom;
  protected Map<String, String> fState;
  /**
   * Only whether this is null matters here: when set, Logout treats the message as a request from
   * the IdP, and getSamlRequestAsDocument exposes the parsed DOM.
   */
  protected String fSamlReq = null;
  protected String fRequestState = null;
  protected boolean fSoapRequest;
  protected String fProcessedAccount = null;
  /**
   * Lazily filled caches for getNameId and getSessionIndex; once set they are not recomputed, even
   * if fDecryptedSamlDom changes.
   */
  protected String fNameId = null;
  protected String fSessionIndex = null;


  public SvcSamlAuthDialog(SvcSamlAuth pService) {
    super(pService);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return SvcSamlAuthReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fDialogResult;
  }

  /**
   * Returns true only when the status is Success and the service accepts the assertion dates.
   * Otherwise fMainResult is left at tooOldToken when the dates are rejected, or at otherFailure
   * for any other status, no status, or an exception in the date check.
   */
  protected boolean checkResponseStatus() {
    // On extrait et on vérifie le contenu de la réponse (status success et pas d'erreur, date de l'authentification pas trop vielle, ...)
    final String vStatusCode = (String) DomKt.inDescendants(fDecryptedSamlDom, (pNode) -> {
      if(pNode.getLocalName() != null && pNode.getLocalName().equals("StatusCode")) {
        Element vElement = (Element) pNode;
        // A StatusCode that has a child element yields null here, so the search settles on a
        // StatusCode with no child elements; for a nested pair, the inner code's Value is the one
        // compared with Success.
        if(DomKt.inChildrenElt(vElement, pChild -> {
          if(pChild != null) {
            return vElement;
          } else {
            return null;
          }
        }) != null) {
          return null;
        }
        return vElement.getAttribute("Value");
      }
      return null;
    });
    if(vStatusCode != null && vStatusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
      try {
        if(((SvcSamlAuth) fService).checkRequestDates(fDecryptedSamlDom)) {
          return true;
        } else {
          fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.tooOldToken;
        }
      } catch(Exception e) {
        LogMgr.publishException(e);
        fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
      }
    } else { // On n'arrive pas à établir le status de la requête, il ne doit pas y avoir de réponse ou l'authentification a échoué
      fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
    }
    return false;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    SvcSamlAuth vSvc = (SvcSamlAuth) fService;
    // A missing action sets a 401 status as the result, but no branch below matches null, so
    // control still reaches the parent dialog's execution at the end.
    if(vCdAction == null) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    if(CDACTION_GetManifest.equals(vCdAction)) { // Action de recherche du manifest
      // Permissions are checked only in enhanced security mode; without it, each admin action runs
      // with no permission check.
      if(ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcSamlAuth_Perms.GetManifest);
      }
    } else if(CDACTION_ForceReloadKeys.equals(vCdAction)) { // Action de recharge de la clé privée et des certificats
      if(ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcSamlAuth_Perms.ForceReloadKeys);
      }
      vSvc.reloadKeysFromKeyStore();
    } else if(CDACTION_ReloadManifest.equals(vCdAction)) { // Action de recharge du manifest de l'idp
      if(ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcSamlAuth_Perms.ReloadManifest);
      }
      vSvc.getIdp(fParam).reloadManifest();
    } else if(CDACTION_CheckConfAvailability.equals(vCdAction)) { // Action de vérification de la configuration de l'idp
      if(ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcSamlAuth_Perms.CheckConfAvailability);
      }
      // This only looks up the IdP; the configuration check itself and any error reply happen in
      // the sender.
      fIdp = getService().getIdp(fParam);
    } else if("Login".equals(vCdAction)) {
      // The provider code comes from the request parameters first, then from the state saved with
      // the earlier SSO request; with neither, getIdp receives null.
      fUserProps = new HashMap<>();
      String vPrvdrCode;
      if(fParamProps != null && fParamProps.containsKey("authMethod")) {
        vPrvdrCode = (String) fParamProps.get("authMethod"); // on a préalablement stocké le code du fournisseur pour reconnaitre plus tard qui a renvoyé la réponse
      } else if(fState != null) {
        vPrvdrCode = fState.get("authMethod");
      } else {
        vPrvdrCode = null;
      }
      fIdp = vSvc.getIdp(vPrvdrCode); // On stocke l'Idp pour pouvoir le réutiliser

      if(fIdp == null) { // On ne sais pas qui a envoyé la requête donc on ne sais pas qui contacter...
        fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
        return this;
      }
      // A non-null checkConf result is an error description, so the IdP metadata is reloaded
      // before use.
      if(fIdp.checkConf() != null) { // On vérifie le manifest et on le recharge s'il est invalide
        fIdp.reloadManifest();
      }
      if(fSamlResp == null) { // On a pas de réponse, on crée donc une requête
        // With no SAML response yet, the result is the SSO request built by the IdP, passing the
        // current parameters serialized as JSON.
        fMainResult = fIdp.getSsoRequest(vSvc, JsonSerializer.stringify(fParamProps));
      } else { // Si on a une réponse, on la traite et on logue un utilisateur si c'est bon...
        // The order is parse, then signature check, then decryption; status and identifiers are
        // read only after decryption.
        try (InputStream vIn = new ByteArrayInputStream(fSamlResp.getBytes())) {
          fDecryptedSamlDom = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(vIn);
        }
        // Login requires a valid signature through validSign, while both logout paths use
        // validIfSigned.
        if(!fIdp.validSign(fDecryptedSamlDom)) {
          fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          return this;
        }
        XmlencKt.decryptDocument(fDecryptedSamlDom, vSvc.fEncPrivateKey, fIdp.fSecret); // les parties chiffrées doivent être déchiffrées pour être traitées
        if(SvcSamlAuth.sTrace.isEnabled()) {
          SvcSamlAuth.sTrace.publishDebug("[Debug] LOGIN Response " + ((DOMImplementationLS) fDecryptedSamlDom.getImplementation()).createLSSerializer().writeToString(fDecryptedSamlDom), new Object[0]);
        }
        if(!checkResponseStatus()) {
          return this;
        }
        try {
          Map<String, Object> vProps = new HashMap<>();
          // The parameters are replaced by a map holding only the IdP code before the login steps
          // run.
          vProps.put("authMethod", getIdp().getCode());
          this.setParamProps(vProps);
          xExecuteSteps(vSvc.getLoginSteps());
          // Steps that set no result are treated as a failure.
          if(fMainResult == null) {
            fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          }
          // Only a full login records the SAML session, using the NameID and SessionIndex read
          // from the decrypted response.
          if(fMainResult == IUserSelfMgrStep.EUserLoginResult.logged) { // Connexion réussie : on enregistre la session saml
            this.getService().samlEndLogin(this.fProcessedUser, getNameId(), getSessionIndex());
          }
        } catch(Exception e) {
          fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          fMessageException = LogMgr.getMessage(e);
        }
      }

    } else if("Logout".equals(vCdAction)) {

      String vPrvdrCode;
      if(fParamProps != null && fParamProps.containsKey("authMethod")) {
        vPrvdrCode = (String) fParamProps.get("authMethod"); // on a préalablement stocké le code du fournisseur pour reconnaitre plus tard qui a renvoyé la réponse
      } else if(fState != null) {
        vPrvdrCode = fState.get("authMethod");
      } else {
        vPrvdrCode = null;
      }
      fIdp = vSvc.getIdp(vPrvdrCode); // On stocke l'Idp pour pouvoir le réutiliser

      // A request from the IdP may arrive without a provider code, since its IdP is found later
      // from the Issuer; any other logout needs the code.
      if(fIdp == null && fSamlReq == null) { // On ne sais pas qui a envoyé la requête donc on ne sais pas qui contacter...
        fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
        return this;
      }
      // For a user-side logout the local logout steps run first, and only when they report
      // loggedOut is the result replaced by an SLO request to the IdP.
      if(fSamlReq == null && fSamlResp == null && fIdp != null) {
        try {
          xExecuteSteps(getService().getLogoutSteps());
          if(fMainResult == null) {
            fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          }
        } catch(Exception e) {
          fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          fMessageException = LogMgr.getMessage(e);
        }
        if(fMainResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
          fMainResult = fIdp.getSloRequest(vSvc, JsonSerializer.stringify(fParamProps));
        }
      } else if(fSamlReq == null) { // Réponse de déconnexion
        try (InputStream vIn = new ByteArrayInputStream(fSamlResp.getBytes())) {
          fDecryptedSamlDom = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(vIn);
        }
        if(!fIdp.validIfSigned(fDecryptedSamlDom)) {
          fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          return this;
        }
        XmlencKt.decryptDocument(fDecryptedSamlDom, vSvc.fEncPrivateKey, fIdp.fSecret); // les parties chiffrées doivent être déchiffrées pour être traitées
        if(SvcSamlAuth.sTrace.isEnabled()) {
          SvcSamlAuth.sTrace.publishDebug("[Debug] LOGOUT Response " + ((DOMImplementationLS) fDecryptedSamlDom.getImplementation()).createLSSerializer().writeToString(fDecryptedSamlDom), new Object[0]);
        }
        // Unless something already set fMainResult, the response counts as loggedOut, and the SAML
        // session is closed with flag false.
        if(fMainResult == null) {
          fMainResult = IUserSelfMgrStep.EUserLogoutResult.loggedOut;
        }
        if(fMainResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
          this.getService().samlEndLogout(getNameId(), getSessionIndex(), false);
        }
      } else { // Requête de deconnexion
        try (InputStream vIn = new ByteArrayInputStream(fSamlResp.getBytes())) {
          fDecryptedSamlDom = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(vIn);
        }
        // The Issuer is read from the whole document before any SOAP unwrapping, and its text is
        // then used as the provider code that replaces fIdp.
        final String vIssuer = (String) DomKt.inDescendants(fDecryptedSamlDom, (pNode) -> {
          if("Issuer".equals(((Node) pNode).getLocalName())) {
            return ((Node) pNode).getTextContent();
          } else {
            return null;
          }
        });
        if(fSoapRequest) {
          // dans le cas d'un SOAP on extrait le document Samlp dans le body
          fDecryptedSamlDom = SamlUtils.extractSamlFromSoap(fDecryptedSamlDom);
        }
        fIdp = vSvc.getIdp(vIssuer);
        if(!fIdp.validIfSigned(fDecryptedSamlDom)) {
          fMainResult = SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure;
          return this;
        }
        XmlencKt.decryptDocument(fDecryptedSamlDom, vSvc.fEncPrivateKey, fIdp.fSecret); // les parties chiffrées doivent être déchiffrées pour être traitées
        if(SvcSamlAuth.sTrace.isEnabled()) {
          SvcSamlAuth.sTrace.publishDebug("[Debug] - LOGOUT Request" + ((DOMImplementationLS) fDecryptedSamlDom.getImplementation()).createLSSerializer().writeToString(fDecryptedSamlDom), new Object[0]);
        }
        if(fMainResult == null) {
          fMainResult = IUserSelfMgrStep.EUserLogoutResult.loggedOut;
        }
        if(fMainResult == IUserSelfMgrStep.EUserLogoutResult.loggedOut) {
          // For a request from the IdP, the SAML session is closed with flag true; the sender then
          // answers the IdP.
          this.getService().samlEndLogout(getNameId(), getSessionIndex(), true);
        }
      }
    } else {
      return super.xExecuteDialog();
    }
    return this;
  }

  @Override
  public SvcSamlAuth getService() {
    return (SvcSamlAuth) fService;
  }

  public void setSamlResponse(String pSamlResp) {
    fSamlResp = pSamlResp;
  }

  public Document getDecryptedDom() {
    return fDecryptedSamlDom;
  }

  public Map<String, String> getState() {
    return fState;
  }

  public void setState(Map<String, String> pState) {
    fState = pState;
  }

  public SamlIdp getIdp() {
    return fIdp;
  }

  public boolean isSoapRequest() {
    return fSoapRequest;
  }

  /**
   * Marks the exchange as SOAP and stores the envelope as the message to parse; nothing in this
   * class clears the flag again.
   */
  public void setSoapRequest(String pSoapRequest) {
    fSoapRequest = true;
    fSamlResp = pSoapRequest;
  }

  /**
   * The sender uses a null result here to tell a login or user-side logout apart from a logout
   * request sent by the IdP.
   */
  public Document getSamlRequestAsDocument() {
    if(fSamlReq != null) {
      return fDecryptedSamlDom;
    }
    return null;
  }

  /**
   * Takes the value from an AuthnStatement's SessionIndex attribute or from a SessionIndex
   * element's text, whichever the descendant search yields, and caches it after the first call.
   */
  public String getSessionIndex() {
    if(fSessionIndex == null) {
      fSessionIndex = (String) DomKt.inDescendants(fDecryptedSamlDom, (pNode) -> {
        if(((Node) pNode).getLocalName() == null)
          return null;
        if(((Node) pNode).getLocalName().equals("AuthnStatement")) {
          return ((Element) pNode).getAttribute("SessionIndex");
        } else if(((Node) pNode).getLocalName().equals("SessionIndex")) {
          return ((Node) pNode).getTextContent();
        } else
          return null;
      });
    }
    return fSessionIndex;
  }

  /**
   * For a LogoutResponse the identifier is recovered through the service from its InResponseTo
   * attribute, not read from a NameID element; otherwise the NameID text is used. The result is
   * cached.
   */
  public String getNameId() {
    if(fNameId == null) {
      fNameId = (String) DomKt.inDescendants(fDecryptedSamlDom, (pNode) -> {
        if(((Node) pNode).getLocalName() == null)
          return null;
        if(((Node) pNode).getLocalName().equals("LogoutResponse")) {
          return getService().extractTokenFromId(((Element) pNode).getAttribute("InResponseTo"));
        } else if(((Node) pNode).getLocalName().equals("NameID")) {
          return ((Node) pNode).getTextContent();
        } else
          return null;
      });
    }
    return fNameId;
  }

  public String getProcessedAccount() {
    return fProcessedAccount;
  }

  public void setProcessedAccount(String pAccount) {
    fProcessedAccount = pAccount;
  }

  public void setSamlRequest(String pSamlReq) {
    fSamlReq = pSamlReq;
  }

  public void setRequestRelayState(String pRelayState) {
    fRequestState = pRelayState;
  }

  public String getRequestState() {
    return fRequestState;
  }
}
