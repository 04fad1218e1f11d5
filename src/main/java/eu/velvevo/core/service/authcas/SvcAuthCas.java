package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;
import eu.velvevo.core.user.remote.RemoteUserProvider;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Sign-in through the web login of a CAS server (CAS protocol 2.0).
 * <ol>
 * <li>The browser is sent to {casUrl}/login?service=(the URL of this service);</li>
 * <li>CAS sends it back with a service ticket (parameter "ticket"): the ticket is validated at
 * {casUrl}/serviceValidate for the same service URL, which names the account;</li>
 * <li>that account of the universe is signed in: a session is opened in the session manager and
 * its cookie set by the auth connector of the exec frame; the browser goes on to the redirect
 * URL.</li>
 * </ol>
 * With single logout (SLO) on, CAS posts a logoutRequest naming the service ticket when its own
 * session ends: the session opened with that ticket is closed.
 */
public class SvcAuthCas extends SvcBase {

  /**
   * Namespace of the serviceValidate answer's elements; elements of other namespaces are ignored.
   */
  public static final String CAS_NS = "http://www.yale.edu/tp/cas";

  /** Base URL of the CAS server, e.g. https://cas.example.com/cas. */
  protected String fCasUrl;

  /**
   * Code of the service holding the session manager; it must implement ISessionMgrHandler.
   */
  protected String fSessionMgrSvcCd;

  protected ISessionMgr<?> fSessionMgr;

  /**
   * Off: no ticket is kept, so closeSessionOfTicket always returns false.
   */
  protected boolean fSLOEnabled;

  /** Where the browser goes once signed in. */
  protected String fRedirectUrl = "/";

  /** Sessions opened by a service ticket, for the single logout. */
  protected final Map<String, ISession> fSessionsByTicket = new HashMap<>();

  @Override
  public ISvcDialog newDialog() {
    return new SvcAuthCasDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // In initAndLinkSvcs: every service is declared by then, though not started.
    fSessionMgr = ((ISessionMgrHandler<?>) getUniverse().getService(fSessionMgrSvcCd)).getSessionMgr();
  }

  /** The login page of CAS, which sends the browser back to pService with a ticket. */
  public String getLoginUrl(String pService) {
    // CAS checks that validation names the same service URL, so the same string must be given to
    // validateTicket.
    return fCasUrl + "/login?service=" + URLEncoder.encode(pService, StandardCharsets.UTF_8);
  }

  /**
   * Validates a service ticket with CAS.
   *
   * @return the account CAS names, or null if CAS refuses the ticket.
   */
  public String validateTicket(String pTicket, String pService) throws Exception {
    // Service and ticket are both URL-encoded as query values.
    URL vUrl = new URL(fCasUrl + "/serviceValidate?service=" + URLEncoder.encode(pService, StandardCharsets.UTF_8) + "&ticket="
        + URLEncoder.encode(pTicket, StandardCharsets.UTF_8));
    HttpURLConnection vCon = (HttpURLConnection) vUrl.openConnection();
    // The same timeout bounds the connection and each read.
    vCon.setConnectTimeout(RemoteUserProvider.sConnectTimeout);
    vCon.setReadTimeout(RemoteUserProvider.sConnectTimeout);
    vCon.setUseCaches(false);
    // An HTTP error throws; a ticket CAS refuses comes back with 200 and gives null.
    if (vCon.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("CAS ticket validation answered " + vCon.getResponseCode() + ".");
    ValidationParser vParser = new ValidationParser();
    XMLReader vReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
    vParser.initSaxHandlerForRoot(vReader);
    try (InputStream vIn = vCon.getInputStream()) {
      vReader.parse(new InputSource(vIn));
    }
    // Trimmed, since the text of cas:user may hold whitespace around the account.
    return vParser.fUser != null ? vParser.fUser.toString().trim() : null;
  }

  /** Opens the session of pUser, signed in by the service ticket pTicket. */
  public ISession openSession(IUser pUser, String pTicket) {
    ISession vSession = fSessionMgr.createSession(pUser);
    if (fSLOEnabled) {
      // Ids of the account's open sessions, gathered outside the lock.
      Set<String> vOpen = new HashSet<>();
      for (ISession vOther : fSessionMgr.getSessionsForAccount(pUser.getAccount())) vOpen.add(vOther.getSessionId());
      synchronized (fSessionsByTicket) {
        // The sessions of this account that ended meanwhile are forgotten.
        fSessionsByTicket.values().removeIf(vOther -> vOther.getUser() != null && pUser.getAccount().equals(vOther.getUser().getAccount()) && !vOpen.contains(vOther.getSessionId()));
        // A ticket seen again replaces the session kept for it.
        fSessionsByTicket.put(pTicket, vSession);
      }
    }
    return vSession;
  }

  /**
   * Closes the session opened by the service ticket pTicket (single logout from CAS).
   *
   * @return false if no session of this ticket is open.
   */
  public boolean closeSessionOfTicket(String pTicket) {
    ISession vSession;
    synchronized (fSessionsByTicket) {
      vSession = fSessionsByTicket.remove(pTicket);
    }
    // Removed under the lock, closed outside it; an unknown or already used ticket closes nothing.
    if (vSession == null) return false;
    vSession.closeSession(true);
    return true;
  }

  public boolean isSLOEnabled() {
    return fSLOEnabled;
  }

  public String getRedirectUrl() {
    return fRedirectUrl;
  }

  public void setCasUrl(String pCasUrl) {
    // A trailing slash is dropped so the paths appended never hold "//".
    fCasUrl = pCasUrl.endsWith("/") ? pCasUrl.substring(0, pCasUrl.length() - 1) : pCasUrl;
  }

  public void setSessionMgrSvcCd(String pSessionMgrSvcCd) {
    fSessionMgrSvcCd = pSessionMgrSvcCd;
  }

  public void setSLOEnabled(boolean pSLOEnabled) {
    fSLOEnabled = pSLOEnabled;
  }

  public void setRedirectUrl(String pRedirectUrl) {
    fRedirectUrl = pRedirectUrl;
  }

  /**
   * Reads the answer of serviceValidate: the text of cas:user under cas:authenticationSuccess.
   */
  protected static class ValidationParser extends FragmentSaxHandlerBase {

    /**
     * Set by authenticationSuccess; cas:user is read only after it.
     */
    protected boolean fSuccess;

    protected StringBuilder fUser;

    protected boolean fInUser;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (CAS_NS.equals(pUri)) {
        if ("authenticationSuccess".equals(pLocalName)) {
          fSuccess = true;
        } else if (fSuccess && fUser == null && "user".equals(pLocalName)) {
          fUser = new StringBuilder();
          fInUser = true;
        }
      }
      return true;
    }

    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      // Its end stops the text collection.
      if (fInUser && CAS_NS.equals(pUri) && "user".equals(pLocalName)) fInUser = false;
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) {
      // The parser may deliver the text in several chunks, hence the append.
      if (fInUser) fUser.append(pCh, pStart, pLength);
    }
  }

}
