/*
 * Acts as a SAML 2.0 service provider on top of the user self-management service. It loads RSA
 * signing and encryption keys from keystores, whose passwords may come from strongbox entries, and
 * builds signed AuthnRequest, LogoutRequest, LogoutResponse and metadata documents. It also checks
 * the time conditions of incoming messages. The required call order is: initAndLinkSvcs resolves
 * the session manager and cipher services, then startSvc initialises the strongbox entries,
 * registers reload listeners and loads the keys. Each document builder rechecks the signing
 * certificate first, writes XML into a pooled StringBuilder, parses it into a DOM and signs it.
 * samlEndLogin records the NameID and session index in the session and in a NameID-to-account map
 * guarded by its own lock, and samlEndLogout uses that map to close the matching sessions.
 */
package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.DomKt;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.cipher.ISvcCipher;
import eu.velvevo.core.service.strongbox.StrongboxEntry;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Les params que l'on va pouvoir configurer en préparation:
 * - leur code sur le serveur
 * - leur service public (celui qui sera accessible depuis le net)
 * - leur idp : ceux avec lesquels ils font une demande d'auth
 * - les droits que l'on demande pour chacun des utilisateurs
 */
public class SvcSamlAuth extends SvcUserSelfMgr {

  public static final TracePoint sTrace = TraceMgr.register(SvcSamlAuth.class.getName() + ".sTrace");
  /**
   * Session extra-data key under which samlEndLogin stores the NameID; getNewLogoutMessage,
   * samlEndLogout and getNameIdForCurrentUser read it back.
   */
  public static final String KEY_SESSIONDATAS_samlNameID = "samlNameID";
  /**
   * Session extra-data key for the SAML session index; getNewLogoutMessage returns null when a
   * session lacks it, and samlEndLogout compares it to select a single session.
   */
  public static final String KEY_SESSIONDATAS_samlSessionIndex = "samlSessionIndex";

  public static final String sRedirectBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
  public static final String sPostFormBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
  public static final String sSoapBinding = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";

  public static final String sXmlNsSamlAssertion = "urn:oasis:names:tc:SAML:2.0:assertion";
  public static final String sXmlNsSamlMetadata = "urn:oasis:names:tc:SAML:2.0:metadata";
  public static final String sXmlNsSamlProtocol = "urn:oasis:names:tc:SAML:2.0:protocol";
  public static final String sXmlNsSoap = "http://schemas.xmlsoap.org/soap/envelope/";

  public static final String sStatusCodeSuccess = "urn:oasis:names:tc:SAML:2.0:status:Success";
  public static final String sStatusCodePartialLogout = "urn:oasis:names:tc:SAML:2.0:status:PartialLogout";
  /**
   * Used only by getLogoutResponse, and only when the result is
   * IUserSelfMgrStep.EUserLoginResult.otherFailure.
   */
  public static final String sStatusCodeError = "urn:oasis:names:tc:SAML:2.0:status:Responder";

  /**
   * SAML-specific login failure results; writeJson passes the value itself to valString, so it is
   * serialised as a JSON string.
   */
  public enum EUserLoginSamlErrorResult implements IUserSelfMgrStep.IUserSelfMgrResult {

    accountNotFound(), accountDisabled, accountNotAuthorized, tooOldToken, otherFailure;

    @Override
    public void writeJson(@NotNull IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }

  /**
   * Format choices for the error redirect, stored by setRedirectFormat and returned by
   * getRedictOnErrorFormat; nothing in this class branches on them.
   */
  public enum ERedirectErrorFormatParams {
    cdm, json
  }

  // 5 minutes
  protected static final int sMaxSamlTokenAge = 300000;

  /**
   * Shared parser that expects milliseconds and a numeric zone, so parseDate rewrites incoming
   * values to fit it; every use locks on it because SimpleDateFormat is not thread-safe.
   */
  protected static SimpleDateFormat fDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  /**
   * Matches the two-digit seconds placed directly before a Z or + zone marker, which is where
   * parseDate inserts a fraction.
   */
  protected static Pattern fDateNormalizer = Pattern.compile("(:\\d{2})(?=Z|\\+)");

  /**
   * Maps each logged-in NameID to its account name; every read and write locks on the map itself.
   */
  protected final Map<String, String> fSamlNameIDAccountMap = new HashMap<>();

  /**
   * getIdp searches this map first; addIdp puts the same SamlIdp into both maps.
   */
  protected Map<String, SamlIdp> fIdps = new HashMap<>(); // sur le code
  protected Map<String, SamlIdp> fIdpsPerIssuer = new HashMap<>(); // sur l'issuer

  protected String fProviderName;
  protected String fIssuer;
  protected String fPublicSvcUrl;
  protected String fPrefBinding;
  /**
   * Per-instance formatter for IssueInstant values; the literal 'Z' is correct only because the
   * constructor sets the zone to UTC.
   */
  protected SimpleDateFormat fFormater;
  protected String fSessionMgrSvcCd;

  protected ISessionMgr<ISession> fSessionMgr;

  protected String fRedirectOnErrorUrl;
  protected ERedirectErrorFormatParams fRedirectOnErrorFormat;
  /**
   * Written as NameIDFormat elements by getManifest in insertion order; duplicates are not
   * filtered.
   */
  protected List<String> fAllowedNameIdFormats = new ArrayList<>();

  protected Path fKeyStoreSignPath;
  protected String fKeyStoreSignType = "pkcs12";
  protected String fKeyStoreSignPassword;
  protected StrongboxEntry fKeyStoreSignPasswordInStrongbox;
  protected String fKeyStoreSignEntry;

  protected Path fKeyStoreEncPath;
  protected String fKeyStoreEncType = "pkcs12";
  protected String fKeyStoreEncPassword;
  protected StrongboxEntry fKeyStoreEncPasswordInStrongbox;
  protected String fKeyStoreEncEntry;

  /**
   * Set by reloadKeysFromKeyStore and null while no signing keystore path is configured, in which
   * case getManifest advertises AuthnRequestsSigned=false.
   */
  protected RSAPrivateKey fSignPrivateKey;
  protected X509Certificate fX509SignCertificate;

  protected RSAPrivateKey fEncPrivateKey;
  protected X509Certificate fX509EncCertificate;

  /**
   * Service code that initAndLinkSvcs resolves into fSvcCipher, which generateId and
   * extractTokenFromId need.
   */
  protected String fSvcCipherCode = null;
  protected ISvcCipher fSvcCipher;

  /**
   * Worked example: 12:30:05Z becomes 12:30:05.000Z through the regex and then 12:30:05.000+0000,
   * which matches the parser pattern. A value that already has a fraction, such as 12:30:05.123Z,
   * does not match the regex and only gets the zone rewrite.
   */
  protected static Date parseDate(String pDate) throws ParseException {
    String vDate = pDate;
    Matcher vMatcher = fDateNormalizer.matcher(vDate);
    if (vMatcher.find()) {
      vDate = vMatcher.replaceAll("$1.000");
    }
    if (pDate.endsWith("Z")) {
      vDate = vDate.replace("Z", "+0000");
    }
    synchronized (fDateParser) {
      return fDateParser.parse(vDate);
    }
  }

  public SvcSamlAuth() {
    fFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    fFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  protected String formatNow() {
    synchronized (fFormater) {
      return fFormater.format(new Date());
    }
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);

    // Init les classes Strongbox
    if (fKeyStoreSignPasswordInStrongbox != null) {
      // initSvc must run before reloadKeysFromKeyStore calls getEntry. The registered listener
      // reloads both keystores, not only the one whose password changed.
      fKeyStoreSignPasswordInStrongbox.initSvc(getUniverse());
      // On réagit aux changements de la boxe
      fKeyStoreSignPasswordInStrongbox.onChange(this::reloadKeysFromKeyStore);
    }
    if (fKeyStoreEncPasswordInStrongbox != null) {
      fKeyStoreEncPasswordInStrongbox.initSvc(getUniverse());
      fKeyStoreEncPasswordInStrongbox.onChange(this::reloadKeysFromKeyStore);
    }
    // Keys are loaded only after the strongbox entries are initialised and the change listeners
    // are registered.
    reloadKeysFromKeyStore();
  }

  /**
   * Returns Unit (as null) so it can serve as the onChange callback. It is synchronized so a
   * strongbox change and a certificate recheck cannot interleave their writes to the key fields.
   * Every exception is logged and swallowed: a failed load keeps the earlier keys, but a
   * certificate that fails checkValidity has already been stored.
   */
  public synchronized Unit reloadKeysFromKeyStore() {
    // Ouvre le keystore de signing
    if (fKeyStoreSignPath != null) {
      try {
        KeyStore ks = KeyStore.getInstance(fKeyStoreSignType);
        try (FileInputStream input = new FileInputStream(fKeyStoreSignPath.toFile())) {
          // A strongbox entry overrides any configured password, and the value read is kept in
          // fKeyStoreSignPassword for getKey below. Without a strongbox, fKeyStoreSignPassword
          // must already hold the password; a null one fails at toCharArray and is logged like any
          // other error.
          if (fKeyStoreSignPasswordInStrongbox != null) {
            Map<String, Object> vEntry = fKeyStoreSignPasswordInStrongbox.getEntry();
            if (vEntry == null) {
              throw new ScException("No entry found in box '" + fKeyStoreSignPasswordInStrongbox.getBoxCode() + "', entry key: '" + fKeyStoreSignPasswordInStrongbox.getEntryCode() + "'");
            }
            Object vPassword = vEntry.get("password");
            fKeyStoreSignPassword = vPassword != null ? vPassword.toString() : null;
            if (fKeyStoreSignPassword == null) {
              throw new ScException(
                  "No 'password' field found in stronbox: box '" + fKeyStoreSignPasswordInStrongbox.getBoxCode() + "', entry key: '" + fKeyStoreSignPasswordInStrongbox.getEntryCode() + "'");
            }
          }
          // The same password opens the store and unlocks the private key entry.
          ks.load(input, fKeyStoreSignPassword.toCharArray());
        }
        // cast ok, as we only support RSA for now
        fSignPrivateKey = (RSAPrivateKey) ks.getKey(fKeyStoreSignEntry, fKeyStoreSignPassword.toCharArray());
        fX509SignCertificate = (X509Certificate) ks.getCertificate(fKeyStoreSignEntry);

        // Vérifie que le certificat n'a pas expiré
        fX509SignCertificate.checkValidity();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    // Ouvre le keystore d'encryption
    if (fKeyStoreEncPath != null) {
      try {
        KeyStore ks = KeyStore.getInstance(fKeyStoreEncType);
        try (FileInputStream input = new FileInputStream(fKeyStoreEncPath.toFile())) {
          // Same steps as for signing, using the encryption fields.
          if (fKeyStoreEncPasswordInStrongbox != null) {
            Map<String, Object> vEntry = fKeyStoreEncPasswordInStrongbox.getEntry();
            if (vEntry == null) {
              throw new ScException("No entry found in box '" + fKeyStoreEncPasswordInStrongbox.getBoxCode() + "', entry key: '" + fKeyStoreEncPasswordInStrongbox.getEntryCode() + "'");
            }
            Object vPassword = vEntry.get("password");
            fKeyStoreEncPassword = vPassword != null ? vPassword.toString() : null;
            if (fKeyStoreEncPassword == null) {
              throw new ScException(
                  "No 'password' field found in stronbox: box '" + fKeyStoreEncPasswordInStrongbox.getBoxCode() + "', entry key: '" + fKeyStoreEncPasswordInStrongbox.getEntryCode() + "'");
            }
          }
          ks.load(input, fKeyStoreEncPassword.toCharArray());
        }
        // cast ok, as we only support RSA for now
        fEncPrivateKey = (RSAPrivateKey) ks.getKey(fKeyStoreEncEntry, fKeyStoreEncPassword.toCharArray());
        fX509EncCertificate = (X509Certificate) ks.getCertificate(fKeyStoreEncEntry);

        // Vérifie que le certificat n'a pas expiré
        fX509EncCertificate.checkValidity();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    return null;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcSamlAuthDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // Linked services are resolved before the parent links its own. The session manager is looked
    // up only when a code was set; otherwise fSessionMgr stays null, and every session-based
    // method here depends on it.
    if (fSessionMgrSvcCd != null)
      fSessionMgr = ((ISessionMgrHandler) getUniverse().getService(fSessionMgrSvcCd)).getSessionMgr();

    fSvcCipher = (ISvcCipher) getUniverse().getService(fSvcCipherCode);

    super.initAndLinkSvcs();
  }

  protected void addIdp(String pUrl, String pCode, String pNameIdFormat, String pSecret) {
    SamlIdp idp = new SamlIdp(pCode, pUrl, pNameIdFormat, pSecret);
    // reloadManifest runs before getIssuer, so the issuer key is read after the load. A repeated
    // code or issuer replaces the earlier entry in its map.
    idp.reloadManifest();
    fIdps.put(pCode, idp);
    fIdpsPerIssuer.put(idp.getIssuer(), idp);
  }

  public SamlIdp getIdp(String pCode) {
    // The code map is tried first, so a value that is both a code and another IdP's issuer
    // resolves by code.
    return fIdps.containsKey(pCode) ? fIdps.get(pCode) : fIdpsPerIssuer.get(pCode);
  }

  /**
   * Builds a fresh AuthnRequest with a random ID and the current IssueInstant, with pNameId as the
   * NameIDPolicy Format. Any failure is logged and yields null.
   */
  public Document getNewAuthNMessage(String pDestination, String pNameId) {

    // Recheck validity of certificate
    if (fX509SignCertificate != null) {
      // If the signing certificate is no longer valid, the keystores are reloaded before signing;
      // if that reload fails, signing proceeds with whatever keys the fields still hold.
      if (!SamlUtils.isCertificateValid(fX509SignCertificate)) {
        reloadKeysFromKeyStore();
      }
    }

    StringBuilder vReqBodSB = PoolBuffers.popStringBuilder();
    try (IXmlWriter vReqBod = new XmlWriterAppendable(vReqBodSB)) {
      vReqBod.writeStartTag("samlp:AuthnRequest");
      // The namespaces are written as a raw fragment so the prefixed names below resolve once the
      // text is parsed into a DOM.
      vReqBod.writeXmlFragment(" xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"");
      vReqBod.writeAttribute("Version", "2.0");
      vReqBod.writeAttribute("ID", "ID_" + UUID.randomUUID());
      vReqBod.writeAttribute("ProviderName", fProviderName);
      vReqBod.writeAttribute("ProtocolBinding", fPrefBinding);
      vReqBod.writeAttribute("IssueInstant", formatNow());
      vReqBod.writeAttribute("Destination", pDestination);
      vReqBod.writeEndOpenTag();
      vReqBod.writeOpenTag("saml:Issuer");
      vReqBod.writeText(fIssuer);
      vReqBod.writeCloseTag("saml:Issuer");
      vReqBod.writeStartTag("samlp:NameIDPolicy");
      vReqBod.writeAttribute("Format", pNameId);
      vReqBod.writeEndEmptyTag();
      vReqBod.writeCloseTag("samlp:AuthnRequest");

      // The text is parsed into a DOM so signDocument can work on the tree; the bytes use the
      // platform default charset.
      Document vAuthNReq = SamlUtils.toDom(new ByteArrayInputStream(PoolBuffers.getStringAndFreeStringBuilder(vReqBodSB).getBytes()));
      return SamlUtils.signDocument(vAuthNReq, fX509SignCertificate, fSignPrivateKey);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  /**
   * Needs a thread-local session and returns null when that session has no SAML session index,
   * meaning samlEndLogin never ran for it.
   */
  public Document getNewLogoutMessage(String pDestination, String pNameIdFormat) {
    // Récupère la session de l'utilisateur
    ISession vSession = fSessionMgr.getThreadLocalSessionDevice();
    // Sans index de session SAML, pas de message de logout
    if (vSession.getExtraDatas(KEY_SESSIONDATAS_samlSessionIndex) == null) {
      return null;
    }

    // Recheck validity of certificate
    if (fX509SignCertificate != null) {
      if (!SamlUtils.isCertificateValid(fX509SignCertificate)) {
        reloadKeysFromKeyStore();
      }
    }

    String vNameId = (String) vSession.getExtraDatas(KEY_SESSIONDATAS_samlNameID);
    String vSessionIndex = (String) vSession.getExtraDatas(KEY_SESSIONDATAS_samlSessionIndex);

    StringBuilder vReqBodSB = PoolBuffers.popStringBuilder();
    try (IXmlWriter vReqBod = new XmlWriterAppendable(vReqBodSB)) {
      vReqBod.writeStartTag("samlp:LogoutRequest");
      vReqBod.writeXmlFragment(" xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"");
      vReqBod.writeAttribute("Version", "2.0");
      // Unlike the other messages, this ID encrypts the NameID together with a timestamp, so
      // extractTokenFromId can recover the NameID from it later.
      vReqBod.writeAttribute("ID", generateId(vNameId));
      vReqBod.writeAttribute("Reason", "urn:oasis:names:tc:SAML:2.0:logout:user");
      vReqBod.writeAttribute("IssueInstant", formatNow());
      vReqBod.writeAttribute("Destination", pDestination);
      vReqBod.writeEndOpenTag();
      vReqBod.writeOpenTag("saml:Issuer");
      vReqBod.writeText(fIssuer);
      vReqBod.writeCloseTag("saml:Issuer");
      vReqBod.writeStartTag("saml:NameID");
      vReqBod.writeAttribute("Format", pNameIdFormat);
      vReqBod.writeEndOpenTag();
      vReqBod.writeText(vNameId);
      vReqBod.writeCloseTag("saml:NameID");
      vReqBod.writeOpenTag("samlp:SessionIndex");
      vReqBod.writeText(vSessionIndex);
      vReqBod.writeCloseTag("samlp:SessionIndex");
      vReqBod.writeCloseTag("samlp:LogoutRequest");

      Document vAuthNReq = SamlUtils.toDom(new ByteArrayInputStream(PoolBuffers.getStringAndFreeStringBuilder(vReqBodSB).getBytes()));
      return SamlUtils.signDocument(vAuthNReq, fX509SignCertificate, fSignPrivateKey);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  /**
   * Example: token user1 becomes user1:<current millis>, which is encrypted by fSvcCipher,
   * Base64-encoded with the URL-safe alphabet and prefixed with ID_. The timestamp makes two IDs
   * for the same token differ.
   */
  public String generateId(String token) {
    StringBuilder vTokenSB = PoolBuffers.popStringBuilder();
    vTokenSB.append(token).append(':').append(System.currentTimeMillis());

    byte[] bytes = fSvcCipher.encrypt(PoolBuffers.getStringAndFreeStringBuilder(vTokenSB).getBytes());

    StringBuilder id = PoolBuffers.popStringBuilder();
    id.append("ID_");
    Base64.encode(id, bytes, 0, bytes.length, Base64.MAP_RFC3548_URLSAFE);
    return PoolBuffers.getStringAndFreeStringBuilder(id);
  }

  public String extractTokenFromId(String id) {
    // Reverses generateId: substring(3) drops the ID_ prefix, then the rest is URL-Base64-decoded
    // and decrypted. The last 14 characters are cut, matching the colon plus a 13-digit
    // millisecond count that generateId appends.
    String decryptedData = new String(fSvcCipher.decrypt(java.util.Base64.getUrlDecoder().decode(id.substring(3))));
    return decryptedData.substring(0, decryptedData.length() - 14);
  }

  /**
   * pWrapAsSoap is unboxed, so it must not be null. When it is true, the LogoutResponse is placed
   * inside a SOAP Envelope/Body, and the whole envelope is parsed and signed.
   */
  public Document getLogoutResponse(String pRequestId, Boolean pWrapAsSoap, IUserSelfMgrStep.IUserSelfMgrResult pMainResult) {
    // Recheck validity of certificate
    if (fX509SignCertificate != null) {
      if (!SamlUtils.isCertificateValid(fX509SignCertificate)) {
        reloadKeysFromKeyStore();
      }
    }

    StringBuilder vReqBodSB = PoolBuffers.popStringBuilder();
    try (IXmlWriter vReqBod = new XmlWriterAppendable(vReqBodSB)) {
      // Construit le SOAP
      if (pWrapAsSoap) {
        vReqBod.writeStartTag("env:Envelope");
        vReqBod.writeXmlFragment(" xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        vReqBod.writeEndOpenTag();
        vReqBod.writeOpenTag("env:Body");
      }
      vReqBod.writeStartTag("samlp:LogoutResponse");
      vReqBod.writeXmlFragment(" xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"");
      vReqBod.writeAttribute("Version", "2.0");
      vReqBod.writeAttribute("ID", "ID_" + UUID.randomUUID());
      vReqBod.writeAttribute("IssueInstant", formatNow());
      vReqBod.writeAttribute("InResponseTo", pRequestId);
      vReqBod.writeEndOpenTag();
      vReqBod.writeOpenTag("saml:Issuer");
      vReqBod.writeText(fIssuer);
      vReqBod.writeCloseTag("saml:Issuer");
      vReqBod.writeOpenTag("samlp:Status");
      vReqBod.writeStartTag("samlp:StatusCode");
      // This is an identity check against IUserSelfMgrStep.EUserLoginResult.otherFailure alone.
      // Every other result, including this class's EUserLoginSamlErrorResult.otherFailure, reports
      // Success.
      if (pMainResult == IUserSelfMgrStep.EUserLoginResult.otherFailure) {
        vReqBod.writeAttribute("Value", sStatusCodeError);
      } else {
        vReqBod.writeAttribute("Value", sStatusCodeSuccess);
      }
      vReqBod.writeEndEmptyTag();
      vReqBod.writeCloseTag("samlp:Status");
      vReqBod.writeCloseTag("samlp:LogoutResponse");

      // Construit le SOAP
      if (pWrapAsSoap) {
        vReqBod.writeCloseTag("env:Body");
        vReqBod.writeCloseTag("env:Envelope");
      }

      Document vAuthNReq = SamlUtils.toDom(new ByteArrayInputStream(PoolBuffers.getStringAndFreeStringBuilder(vReqBodSB).getBytes()));
      return SamlUtils.signDocument(vAuthNReq, fX509SignCertificate, fSignPrivateKey);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  public String getPrefBinding() {
    return fPrefBinding;
  }

  /**
   * The checks run in order. A NotBefore in the future throws, a NotOnOrAfter in the past returns
   * false, and a missing IssueInstant throws. Otherwise the result is true only if IssueInstant is
   * at most sMaxSamlTokenAge (300000 ms) old; for example, a token issued six minutes ago falls
   * before maxTokenDate and yields false. All times are compared directly to the current time.
   */
  public boolean checkRequestDates(Document pRequest) throws ParseException {
    Date now = new Date();
    Date maxTokenDate = new Date(System.currentTimeMillis() - sMaxSamlTokenAge);

    // Vérifie pour les conditions
    String vNotBefore = (String) DomKt.inDescendants(pRequest, vItem -> {
      // The lambda yields a value only for a Conditions element, matched by local name whatever
      // its prefix.
      Node vNode = (Node) vItem;
      if (vNode.getLocalName() != null && vNode.getLocalName().equals("Conditions")) {
        Node vAttr = vNode.getAttributes().getNamedItem("NotBefore");
        return vAttr != null ? vAttr.getNodeValue() : null;
      } else
        return null;
    });

    // Check UTC date against parsed date
    if (vNotBefore != null) {
      if (parseDate(vNotBefore).after(now)) {
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("[Debug] NotBefore:%s, parsedNotBefore:%s, now:%s", vNotBefore, parseDate(vNotBefore).toString(), now.toString());
        }
        throw new ScException("The NotBefore condition could not be satisfied.");
      }
    }

    // Vérifie la condition de date de fin de validité
    String vNotOnOrAfter = (String) DomKt.inDescendants(pRequest, vItem -> {
      Node vNode = (Node) vItem;
      if (vNode.getLocalName() != null && vNode.getLocalName().equals("Conditions")) {
        Node vAttr = vNode.getAttributes().getNamedItem("NotOnOrAfter");
        return vAttr != null ? vAttr.getNodeValue() : null;
      } else
        return null;
    });

    // Check UTC date against parsed date
    if (vNotOnOrAfter != null) {
      if (parseDate(vNotOnOrAfter).before(now)) {
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("[Debug] NotAfter:%s, parsedNotBefore:%s, now:%s", vNotOnOrAfter, parseDate(vNotOnOrAfter).toString(), now.toString());
        }
        return false;
      }
    }

    // Vérifie l'age du token
    String vIssueDate = (String) DomKt.inDescendants(pRequest, vItem -> {
      // Both Assertion and LogoutResponse are accepted, so the same age check serves login
      // responses and logout replies.
      Node vNode = (Node) vItem;
      if (vNode.getLocalName() != null && vNode.getLocalName().equals("Assertion")) {
        return vNode.getAttributes().getNamedItem("IssueInstant").getNodeValue();
      } else if (vNode.getLocalName() != null && vNode.getLocalName().equals("LogoutResponse")) {
        return vNode.getAttributes().getNamedItem("IssueInstant").getNodeValue();
      } else
        return null;
    });

    // Check UTC date against parsed date
    if (vIssueDate == null) {
      throw new ScException("Unable to extract Assertion's IssueInstant. The token age can not be validated.");
    } else if (sTrace.isEnabled() && parseDate(vIssueDate).before(maxTokenDate)) {
      sTrace.publishDebug("[Debug] IssueInstant:%s, parsedIssueInstant:%s, maxTokenDate:%s", vIssueDate, parseDate(vIssueDate).toString(), maxTokenDate.toString());
    }

    return !parseDate(vIssueDate).before(maxTokenDate);
  }

  // Fin du login, envoi de la bonne valeur
  public void samlEndLogin(IUser pUser, String pNameId, String pSessionIndex) {
    // Store le nameid dans la session
    ISession vSession = fSessionMgr.getThreadLocalSessionDevice();
    // The NameID and session index are kept on the current session for a later logout, and the map
    // entry lets samlEndLogout find the account's sessions. A later login with the same NameID
    // replaces the mapped account.
    vSession.setExtraDatas(KEY_SESSIONDATAS_samlNameID, pNameId);
    vSession.setExtraDatas(KEY_SESSIONDATAS_samlSessionIndex, pSessionIndex);

    synchronized (fSamlNameIDAccountMap) {
      fSamlNameIDAccountMap.put(pNameId, pUser.getAccount());
    }
  }

  /**
   * Only sessions of the mapped account whose stored NameID equals pNameId are considered. A null
   * index with forceSessionClean closes all of them, a non-null index closes only the session
   * holding it, and a null index without force closes none. Example: sessions with indexes A and
   * B, logout with A closes one and B keeps the NameID mapped.
   */
  public void samlEndLogout(String pNameId, String pSessionIndex, boolean forceSessionClean) {
    synchronized (fSamlNameIDAccountMap) {
      String vAccount = fSamlNameIDAccountMap.get(pNameId);
      boolean sessionFound = false;

      // Si l'index est nul et le nettoyage forcé, ferme toutes les sessions du NameID
      for (ISession vSession : fSessionMgr.getSessionsForAccount(vAccount)) {
        if (vSession.getExtraDatas(KEY_SESSIONDATAS_samlNameID) != null && vSession.getExtraDatas(KEY_SESSIONDATAS_samlNameID).equals(pNameId)) {
          if (pSessionIndex == null && forceSessionClean) {
            vSession.closeSession(true);
          } else {
            if (pSessionIndex != null && pSessionIndex.equals(vSession.getExtraDatas(KEY_SESSIONDATAS_samlSessionIndex))) {
              vSession.closeSession(true);
            } else {
              sessionFound = true;
            }
          }
        }
      }

      // Si aucune session restante n'a été trouvée, retire le nameID du MAP
      if (!sessionFound)
        fSamlNameIDAccountMap.remove(pNameId);
    }
  }

  public String getLoggedAccoundFromNameId(String pNameId) {
    // Returns null when the NameID is unknown or its last session has been logged out.
    synchronized (fSamlNameIDAccountMap) {
      return fSamlNameIDAccountMap.get(pNameId);
    }
  }

  @Override
  public ISessionMgr<ISession> getSessionMgr() {
    return fSessionMgr;
  }

  /**
   * Must be called before initAndLinkSvcs, or no session manager is resolved.
   */
  public void setSessionMgrCode(String pSessionMgrSvcCd) {
    fSessionMgrSvcCd = pSessionMgrSvcCd;
  }

  public void setRedirectOnErrorUrl(String pRedirectOnErrorUrl) {
    fRedirectOnErrorUrl = pRedirectOnErrorUrl;
  }

  public String getRedictOnErrorUrl() {
    return fRedirectOnErrorUrl;
  }

  public void setRedirectFormat(ERedirectErrorFormatParams pRedirectOnErrorFormat) {
    fRedirectOnErrorFormat = pRedirectOnErrorFormat;
  }

  public ERedirectErrorFormatParams getRedictOnErrorFormat() {
    return fRedirectOnErrorFormat;
  }

  public String getNameIdForCurrentUser() {
    ISession vSession = fSessionMgr.getThreadLocalSessionDevice();
    // Without a thread-local session there is no NameID to report, so null is returned.
    if (vSession != null) {
      return (String) vSession.getExtraDatas(KEY_SESSIONDATAS_samlNameID);
    } else {
      return null;
    }
  }

  /**
   * Without a path, reloadKeysFromKeyStore loads no signing key and documents are signed with null
   * keys.
   */
  public void setKeyStoreSignPath(Path pKeyStoreSignPath) {
    fKeyStoreSignPath = pKeyStoreSignPath;
  }

  public void setKeyStoreSignPasswordInStrongbox(String pBoxCode, String pEntryCode, String pSvcCode) {
    // Null arguments fall back to box system, entry saml and service strongbox, and the password
    // is read from that entry's password field; the encryption setter uses the same defaults.
    fKeyStoreSignPasswordInStrongbox = new StrongboxEntry(pBoxCode != null ? pBoxCode : "system", pEntryCode != null ? pEntryCode : "saml", pSvcCode != null ? pSvcCode : "strongbox");
  }

  public void setKeyStoreEncPath(Path pKeyStoreSignPath) {
    fKeyStoreEncPath = pKeyStoreSignPath;
  }

  public void setKeyStoreEncPasswordInStrongbox(String pBoxCode, String pEntryCode, String pSvcCode) {
    fKeyStoreEncPasswordInStrongbox = new StrongboxEntry(pBoxCode != null ? pBoxCode : "system", pEntryCode != null ? pEntryCode : "saml", pSvcCode != null ? pSvcCode : "strongbox");
  }

  /**
   * Builds the service provider metadata from the current keys and URLs and signs it, returning
   * null after logging on any failure.
   */
  public Document getManifest() {
    // Recheck validity and/or expired date of certificate
    if (fX509SignCertificate != null) {
      if (!SamlUtils.isCertificateValid(fX509SignCertificate)) {
        reloadKeysFromKeyStore();
      }
    }

    StringBuilder builder = PoolBuffers.popStringBuilder();
    try (IXmlWriter doc = new XmlWriterAppendable(builder)) {
      // xml descriptor
      // ==============
      doc.writeStartTag("md:EntityDescriptor");
      doc.writeXmlFragment(" xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"");
      doc.writeAttribute("entityID", fIssuer);
      doc.writeEndOpenTag();

      // we can sign and encrypt
      // =======================
      doc.writeStartTag("md:SPSSODescriptor");
      // Reflects whether a signing key is actually loaded, not whether a path was configured.
      doc.writeAttribute("AuthnRequestsSigned", Boolean.toString(fSignPrivateKey != null));
      doc.writeAttribute("WantAssertionsSigned", "true");
      doc.writeAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
      doc.writeEndOpenTag();

      // Add sign certificate
      if (fX509SignCertificate != null) {
        // Written only when a certificate is loaded, as Base64 of its DER encoding.
        doc.writeStartTag("md:KeyDescriptor");
        doc.writeAttribute("use", "signing");
        doc.writeEndOpenTag();

        doc.writeStartTag("ds:KeyInfo");
        doc.writeXmlFragment(" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"");
        doc.writeEndOpenTag();

        doc.writeOpenTag("ds:X509Data");
        doc.writeOpenTag("ds:X509Certificate");
        char[] data = Base64.encode(fX509SignCertificate.getEncoded());
        doc.writeText(data, 0, data.length);
        doc.writeCloseTag("ds:X509Certificate");
        doc.writeCloseTag("ds:X509Data");

        doc.writeCloseTag("ds:KeyInfo");
        doc.writeCloseTag("md:KeyDescriptor");
      }

      // Add enc certificate
      if (fX509EncCertificate != null) {
        doc.writeStartTag("md:KeyDescriptor");
        doc.writeAttribute("use", "encryption");
        doc.writeEndOpenTag();

        doc.writeStartTag("ds:KeyInfo");
        doc.writeXmlFragment(" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"");
        doc.writeEndOpenTag();

        doc.writeOpenTag("ds:X509Data");
        doc.writeOpenTag("ds:X509Certificate");
        char[] data = Base64.encode(fX509EncCertificate.getEncoded());
        doc.writeText(data, 0, data.length);
        doc.writeCloseTag("ds:X509Certificate");
        doc.writeCloseTag("ds:X509Data");

        doc.writeCloseTag("ds:KeyInfo");
        doc.writeCloseTag("md:KeyDescriptor");
      }

      // we support POST and SOAP logout
      // ===============================
      doc.writeStartTag("md:SingleLogoutService");
      // SAML metadata requires KeyDescriptor, SingleLogoutService, NameIDFormat and
      // AssertionConsumerService in this order inside SPSSODescriptor, so the write order must be
      // kept.
      doc.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
      // Both logout bindings share the /Logout path under the public service URL.
      doc.writeAttribute("Location", fPublicSvcUrl + "/Logout");
      doc.writeEndEmptyTag();

      doc.writeStartTag("md:SingleLogoutService");
      doc.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
      doc.writeAttribute("Location", fPublicSvcUrl + "/Logout");
      doc.writeEndEmptyTag();

      // allowed Name ID
      // ===============
      for (String vNameIdFormat : fAllowedNameIdFormats) {
        doc.writeOpenTag("md:NameIDFormat");
        doc.writeText(vNameIdFormat);
        doc.writeCloseTag("md:NameIDFormat");
      }

      // we are able to tread post and redirect login responses
      doc.writeStartTag("md:AssertionConsumerService");
      doc.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
      doc.writeAttribute("Location", fPublicSvcUrl);
      // The index values tell apart the two consumer endpoints, which share one URL.
      doc.writeAttribute("index", "1");
      doc.writeEndEmptyTag();

      doc.writeStartTag("md:AssertionConsumerService");
      doc.writeAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
      doc.writeAttribute("Location", fPublicSvcUrl);
      doc.writeAttribute("index", "2");
      doc.writeEndEmptyTag();

      doc.writeCloseTag("md:SPSSODescriptor");
      doc.writeCloseTag("md:EntityDescriptor");

      // Sign document and return it
      return SamlUtils.signDocument(SamlUtils.toDom(new ByteArrayInputStream(PoolBuffers.getStringAndFreeStringBuilder(builder).getBytes())), fX509SignCertificate, fSignPrivateKey);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  public void addAllowedNameIdFormat(String pNameIdFormat) {
    fAllowedNameIdFormats.add(pNameIdFormat);
  }

  public void setCipherCoder(String pCipherSvcCd) {
    // Must be set before initAndLinkSvcs, which resolves the code into fSvcCipher.
    fSvcCipherCode = pCipherSvcCd;
  }
}
