/*
 * Fills a CAS authentication dialog from an incoming request. A GET carrying a ticket parameter
 * becomes a Login action with the service ticket and the service URL that ticket was issued for. A
 * POST with a logoutRequest parameter is accepted only when the service has single logout enabled;
 * it is parsed as a SAML LogoutRequest, and its SessionIndex becomes the ticket of a LogoutFromCas
 * action. Requests matching neither case leave the dialog untouched.
 */
package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.xml.parser.PoolXmlReader;
import eu.velvevo.xml.parser.StopParseException;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SvcAuthCasReader extends ReaderParamsBase {

  public static final SvcAuthCasReader SINGLETON = new SvcAuthCasReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcAuthCasDialog vDialog = (SvcAuthCasDialog) pDialog;
    if (pRequest.getMethod().equals("GET")) {
      String vST = pRequest.getParameter("ticket");
      if (vST != null) {
        vDialog.setCdAction("Login");
        vDialog.setParamServiceTicket(vST);
        String vServiceUrl = pDialog.getContext().getContextExecFrame().buildUrlService(vDialog.getService());

        // On reprend les params originaux passés pour le service CAS mais on retire le ticket ajouté par redirection.
        // Il faut pas se baser sur le QS du client mais reconstruire l'url pour les services qui ont le paramètre
        // dans le path. Ex : authweb
        String vQs = pRequest.getQueryString();
        // Everything from the last &ticket= on is cut off: for the query a=1&ticket=ST-1 the URL
        // gets ?a=1, and when the query starts with ticket= nothing is appended.
        if (vQs != null && !vQs.startsWith("ticket=")) vServiceUrl = vServiceUrl + "?" + vQs.substring(0, vQs.lastIndexOf("&ticket="));

        vDialog.setParamService(vServiceUrl);
      }
    } else if (pRequest.getMethod().equals("POST") && vDialog.getService().isSLOEnabled()) {
      String vLogoutRequest = pRequest.getParameter("logoutRequest");
      if (vLogoutRequest != null) {
        XMLReader vReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
        // The handler below fills the dialog as the document is read and stops parsing as soon as
        // SessionIndex has been read.
        vReader.setContentHandler(new LogoutSAMLParser(vDialog));
        vReader.parse(new InputSource(new StringReader(vLogoutRequest)));
      }
    }
  }

  /**
   * SAX handler for the CAS logout message. It holds the dialog to fill and the text buffer of
   * SessionIndex, which stays null until that element opens.
   */
  protected static class LogoutSAMLParser extends FragmentSaxHandlerBase {

    protected SvcAuthCasDialog fDialog;
    protected StringBuilder fServiceTicket;

    public LogoutSAMLParser(SvcAuthCasDialog pDialog) {
      fDialog = pDialog;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The root must be LogoutRequest in the SAML 2.0 protocol namespace; any other document ends
      // parsing at once and leaves the dialog's action unchanged.
      if (isRootElt()) {
        if (pLocalName != "LogoutRequest" || pUri != "urn:oasis:names:tc:SAML:2.0:protocol") {
          // à d'autre la fonction
          throw StopParseException.SINGLETON;
        }
      } else if (pLocalName == "SessionIndex" && pUri == "urn:oasis:names:tc:SAML:2.0:protocol") {
        fServiceTicket = new StringBuilder();
      }
      return false;
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      // Text is gathered only after SessionIndex has opened; text read before it is ignored.
      if (fServiceTicket != null) fServiceTicket.append(pCh, pStart, pLength);
    }

    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      // On closing SessionIndex the gathered text becomes the ticket and parsing ends, so later
      // elements are never read.
      if (pLocalName == "SessionIndex" && pUri == "urn:oasis:names:tc:SAML:2.0:protocol") {
        fDialog.setCdAction("LogoutFromCas");
        fDialog.setParamServiceTicket(fServiceTicket.toString());
        throw StopParseException.SINGLETON;
      }
    }

  }

}
