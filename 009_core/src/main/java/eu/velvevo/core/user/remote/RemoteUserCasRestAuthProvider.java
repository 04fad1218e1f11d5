/*
 * Checks an account against a CAS server through its REST protocol, using up to two POST requests.
 * The first posts the remote account, the password and any extra parameters to fUrl, and only a
 * 201 reply counts as success. When no service is configured, that is the whole check. Otherwise
 * the Location header of that reply gives the URL to which the service is posted, and the body of
 * a 200 reply becomes pDatas.fRemoteToken. Failures are recorded in pDatas as a cause and are not
 * thrown.
 */
package eu.velvevo.core.user.remote;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;

/**
 * Authentification via le protocole REST de CAS.
 */
public class RemoteUserCasRestAuthProvider extends RemoteUserProvider<InputStream> {

  protected URL fUrl;

  /**
   * Query-string text whose parameters are sent along with username and password in the first
   * request.
   */
  protected String fTGTAdditionalParams;

  protected String fService;

  /**
   * Form body for the second request, built lazily from fService and cleared by setService so that
   * it is rebuilt after a change.
   */
  protected byte[] fEncodedService;

  @Override
  protected void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater,
      Object... pOptions) {
    try {
      String vRemoteAcccount = getRemoteAccount(pAccount);

      // Etape 1 : https://casServer/cas/v1/tickets POST : récupérer l'url TGT (Ticket Granting Ticket) où sera déposé le ticket
      // https://casServer/cas/v1/tickets

      // POST username/password -> TGT

      // ouvrir la connection
      HttpURLConnection vCon = (HttpURLConnection) fUrl.openConnection();
      vCon.setRequestMethod("POST");
      vCon.setDoOutput(true);
      vCon.setConnectTimeout(sConnectTimeout);
      vCon.setReadTimeout(sConnectTimeout);
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      vCon.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
      // paramètres de la requête
      {
        HParamsQueryString vParams = new HParamsQueryString(fTGTAdditionalParams);
        vParams.hAddParam("username", vRemoteAcccount);
        vParams.hAddParam("password", pPassword);
        byte[] vContent = vParams.toString().getBytes(StandardCharsets.UTF_8);
        // The body length is declared and fixed-length streaming is set, so the request is
        // streamed unbuffered and must match vContent exactly.
        vCon.setRequestProperty("Content-length", Long.toString(vContent.length));
        vCon.setFixedLengthStreamingMode(vContent.length);
        vCon.getOutputStream().write(vContent);
        vCon.getOutputStream().close();
      }

      vCon.connect();
      // si le retour est autre que 201 => KO authentification
      if (vCon.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
        if (vCon.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
          pDatas.setRemoteCause(IUser.EInvalidAuthCause.invalidPassword);
        } else {
          pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
        }
        return;
      }
      // si pas de service demandé, le succès de l'authentification suffit
      if (fService == null) {
        return;
      }

      // Etape 2 : POST service-> ST

      // si succès l'url de dépot du ticket est dans le header location
      String vUrl = vCon.getHeaderField("Location");
      // POST sur cette URL pour obtenir le ticket (ST)
      HttpURLConnection vCon2 = (HttpURLConnection) new URL(vUrl).openConnection();
      vCon2.setRequestMethod("POST");
      vCon2.setDoOutput(true);
      vCon2.setConnectTimeout(sConnectTimeout);
      vCon2.setReadTimeout(sConnectTimeout);
      vCon2.setUseCaches(false);
      vCon2.setAllowUserInteraction(false);
      vCon2.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
      if (pUpdater != null && fPropsReader != null) {
        vCon2.setDoInput(true);
      }

      // paramètres de la requête
      byte[] vEncoded = fEncodedService;
      if (vEncoded == null) {
        HParamsQueryString vParams = new HParamsQueryString();
        vParams.hAddParam("service", fService);
        // The encoded service body is built once and reused by later checks until setService
        // clears it.
        fEncodedService = vEncoded = vParams.toString().getBytes(StandardCharsets.UTF_8);
      }
      vCon2.setRequestProperty("Content-length", Long.toString(vEncoded.length));
      vCon2.setFixedLengthStreamingMode(vEncoded.length);
      vCon2.getOutputStream().write(vEncoded);

      // si succès récupérer le ST pour la session courante
      if (vCon2.getResponseCode() == HttpURLConnection.HTTP_OK) {
        pDatas.fRemoteToken = StreamUtils.buildString(new InputStreamReader(vCon2.getInputStream(), StandardCharsets.US_ASCII), vCon2.getContentLength()).toString();
      } else {
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
    }

  }

  public void setUrl(String p_Url) throws Exception {
    fUrl = new URL(p_Url);
  }

  public void setTGTAdditionalParams(String p_additionnnalParams) {
    fTGTAdditionalParams = p_additionnnalParams;
  }

  /**
   * Clearing the cached body makes the next check encode the new service.
   */
  public void setService(String p_serviceUrl) {
    fService = p_serviceUrl;
    fEncodedService = null;
  }

  @Override
  public boolean initFromXml(String p_uri, String p_localName, String p_qName, Attributes p_attributes) throws Exception {
    // Only the CASserver element is handled here. url is required, serviceUrl turns on the second
    // step and TGTadditionalParams adds parameters to the first request. Other elements go to the
    // superclass.
    if (p_localName == "CASserver") {
      String vUrl = p_attributes.getValue("url");
      setUrl(vUrl);
      String vServiceUrl = p_attributes.getValue("serviceUrl");
      if (vServiceUrl != null) {
        setService(vServiceUrl);
      }
      String vParams = p_attributes.getValue("TGTadditionalParams");
      if (vParams != null) {
        setTGTAdditionalParams(vParams);
      }
      return true;
    }
    return super.initFromXml(p_uri, p_localName, p_qName, p_attributes);
  }

}
