/*
 * Talks HTTP to a synch server whose url comes from the engine's server record. authenticate
 * builds a Basic authorization header from the account and password, pings the server with it and
 * keeps the header only on HTTP 200. sendSynch needs that kept header, posts the request and
 * returns the whole body read into memory. The status field records the last outcome of
 * authenticate, disconnect, a checked status query or a failed synch.
 */
package eu.velvevo.orient.synch.client.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.synch.client.ICSynchConnection;
import eu.velvevo.orient.synch.client.ICSynchEngine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP connection to a synch server service (SvcSynchS) at the url of the server record, signed in
 * by HTTP Basic: Ping (POST ?cdaction=Ping, not a safe action) to connect, Synch (POST, content type
 * application/fastinfoset).
 */
public class ScenariConnection implements ICSynchConnection {

  public static final String OPTION_ACCOUNT = "account";
  public static final String OPTION_PASSWORD = "password";

  protected ICSynchEngine fEngine;
  protected String fAuthorization;
  /**
   * Starts disconnected; only a successful authenticate sets it to connected.
   */
  protected String fStatus = STATUS_DISCONNECTED;

  @Override
  public void initConnection(ICSynchEngine pEngine) {
    fEngine = pEngine;
  }

  @Override
  public void authenticate(Object[] pOptions) throws Exception {
    String vAccount = option(pOptions, OPTION_ACCOUNT);
    String vPassword = option(pOptions, OPTION_PASSWORD);
    // Account and password are joined by a colon, UTF-8 encoded and Base64-encoded: account "a"
    // and password "b" give "Basic YTpi". A missing option yields "", so account "a" alone gives
    // the encoding of "a:".
    String vAuthorization = "Basic " + Base64.getEncoder().encodeToString((vAccount + ":" + vPassword).getBytes(StandardCharsets.UTF_8));
    int vStatus = ping(vAuthorization);
    if(vStatus == HttpURLConnection.HTTP_OK) {
      fAuthorization = vAuthorization;
      fStatus = STATUS_CONNECTED;
    } else {
      fAuthorization = null;
      // 401 and 403 both count as an authentication failure; any other non-200 code is an error.
      // The stored header is cleared in both cases, so sendSynch then refuses to send.
      fStatus = vStatus == HttpURLConnection.HTTP_UNAUTHORIZED || vStatus == HttpURLConnection.HTTP_FORBIDDEN ? STATUS_AUTHFAILED : STATUS_ERROR;
      throw LogMgr.newException("Connection to synch server " + getUrl() + " refused (HTTP " + vStatus + ").");
    }
  }

  @Override
  public void disconnect(Object[] pOptions) throws Exception {
    // Only the local state is reset; no request is sent to the server.
    fAuthorization = null;
    fStatus = STATUS_DISCONNECTED;
  }

  @Override
  public String getConnStatus(boolean pCheck) {
    // The server is pinged only on request and only while a header is kept; a non-200 answer or
    // any exception gives error, never authFailed.
    if(pCheck && fAuthorization != null) {
      try {
        fStatus = ping(fAuthorization) == HttpURLConnection.HTTP_OK ? STATUS_CONNECTED : STATUS_ERROR;
      } catch(Exception e) {
        fStatus = STATUS_ERROR;
      }
    }
    return fStatus;
  }

  @Override
  public InputStream sendSynch(byte[] pRequest) throws Exception {
    if(fAuthorization == null) throw LogMgr.newException("Not connected to synch server " + getUrl() + ".");
    HttpURLConnection vCon = (HttpURLConnection) new URL(getUrl()).openConnection();
    try {
      vCon.setRequestMethod("POST");
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Authorization", fAuthorization);
      vCon.setRequestProperty("Content-Type", "application/fastinfoset");
      vCon.getOutputStream().write(pRequest);
      int vStatus = vCon.getResponseCode();
      if(vStatus != HttpURLConnection.HTTP_OK) {
        // Here only 401 counts as an authentication failure; a 403 gives error. The header is
        // kept, so a later sendSynch tries again with it.
        fStatus = vStatus == HttpURLConnection.HTTP_UNAUTHORIZED ? STATUS_AUTHFAILED : STATUS_ERROR;
        throw LogMgr.newException("Synch with server " + getUrl() + " failed (HTTP " + vStatus + ").");
      }
      try (InputStream vIn = vCon.getInputStream()) {
        // The body is read fully into a byte array before the finally block disconnects, so the
        // caller's stream does not depend on the HTTP connection.
        return new ByteArrayInputStream(vIn.readAllBytes());
      }
    } finally {
      vCon.disconnect();
    }
  }

  protected int ping(String pAuthorization) throws Exception {
    String vUrl = getUrl();
    // The ping action is appended as a query parameter: "/synch" becomes "/synch?cdaction=Ping",
    // and "/synch?x=1" becomes "/synch?x=1&cdaction=Ping".
    HttpURLConnection vCon = (HttpURLConnection) new URL(vUrl + (vUrl.indexOf('?') < 0 ? '?' : '&') + "cdaction=Ping").openConnection();
    try {
      vCon.setRequestMethod("POST");
      vCon.setRequestProperty("Authorization", pAuthorization);
      return vCon.getResponseCode();
    } finally {
      vCon.disconnect();
    }
  }

  protected String getUrl() {
    return fEngine.getSynchServerProperties().getUrl();
  }

  /**
   * The option pKey, or else the connection property of the server.
   */
  protected String option(Object[] pOptions, String pKey) {
    // Options are read as key, value pairs: even indexes hold keys, the following index the value.
    // A trailing unpaired key is ignored, and a null value falls through to the connection
    // properties.
    for(int i = 0; i + 1 < pOptions.length; i += 2) {
      if(pKey.equals(pOptions[i]) && pOptions[i + 1] != null) return pOptions[i + 1].toString();
    }
    ValueDictionary<IValue<?>> vProps = fEngine.getSynchServerProperties().getConnectionProps();
    IValue<?> vValue = vProps != null ? vProps.get(pKey) : null;
    // With no connection properties, no such key, or a null pojo, the result is the empty string,
    // never null.
    return vValue != null && vValue.getPojo() != null ? vValue.getPojo().toString() : "";
  }
}
