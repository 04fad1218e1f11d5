/*
 * Authenticates HTTP and WebSocket requests from an encrypted token, with no server-side session.
 * buildToken packs the user's authStamp and account into bytes, encrypts them with a cipher
 * service and Base64-encodes the result; extractAuthStamp and extractAccount read that layout back
 * after decryption. openAuthenticatedSession reads the token from the session cookie or a request
 * parameter, resolves the user and checks the stamp, and may reissue the cookie. If a token is
 * missing or rejected, both entry points can fall back to the anonymous user or to a sub
 * connector. The cipher service is looked up lazily and cached in fCipherSvc.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.execframe.websocket.IAuthConnectorWebSocket;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.service.cipher.ISvcCipher;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

  /**
   * Un authConnector utilisant des tokens chiffrés (par opposition au use d'un SessionId côté serveur).
   */
  public class AuthConnectorToken extends AuthConnectorAbstract implements IAuthConnectorWebSocket {
    /**
     * When enabled, gates the System.out debug messages that trace each outcome of the token
     * checks.
     */
    public static final TracePoint sTraceDebug = TraceMgr.register(AuthConnectorToken.class.getName()+":debug", null, false);
    
    /**
     * Le service de chiffrement utilisé pour créer et récupérer des tokens
     */
    protected String fCipherSvcCode = "cipher"; // Généralement on n'utilise pas de namespace pour un service de base. Par défaut mettre "cipher"

    /**
     * Le nom d'un param pouvant se substituer au cookie de session.
     */
    protected String fTokenInParam = null;

    /**
     * Filled by getCipher on first use. It is volatile so threads that read it after the first
     * lookup see the stored reference.
     */
    protected volatile ISvcCipher fCipherSvc;


    /**
     * Steps in order: find a token, decrypt it, split it into authStamp and account, load the
     * user, check the stamp, and maybe reissue the token. A non-null user is returned only on
     * success or through the anonymous fallback. Otherwise the method returns null, after sending
     * a failure response if pBuildFailedResponse is set.
     */
    @Override
    public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception {
      Cookie vScTk = this.lookForSessionCookie(pRequest);
      boolean vTokenFromParam = false;
      if(vScTk == null && fTokenInParam != null) {
        String vToken = pRequest.getParameter(fTokenInParam);
        if(vToken != null) {
          // The parameter value is wrapped in a cookie named like the session cookie, so the rest
          // of the method handles both sources the same way. vTokenFromParam later forces a real
          // cookie to be set.
          vScTk = new Cookie(fSessionCookieDef.getName(), vToken);
          vTokenFromParam = true;
        }
      }
      // The sub connector is used only when there is no token at all. A token that is present but
      // invalid does not reach it; it goes to the anonymous fallback or a failure response.
      if(vScTk==null && fSubAuthConnector != null)
        return subAuthOpenSession(pRequest, pResponse, pExecFrame, pBuildFailedResponse);
      IUser vUser = null;
      // This cause is kept only when no token was found. Each later failure overwrites it.
      IUser.EInvalidAuthCause vCause = IUser.EInvalidAuthCause.noAuthenticationDatas;
      // On vérifie s'il y a un token de session
      if(vScTk != null) {
        ISvcCipher vCipher = getCipher(pExecFrame);
        // On décrypte le Token
        byte[] vToken = Base64.decodeToBytes(vScTk.getValue());
        // Le authStamp et le login sont dans le token qui peut être périmé
        byte[] vDecryptedTk = vCipher.decrypt(vToken);
        // A null decryption result is handled as an expired or unreadable token, and the failure
        // is reported with the invalidPassword cause.
        if(vDecryptedTk != null) {
          String vAccount = extractAccount(vDecryptedTk);
          long vAuthStamp = extractAuthStamp(vDecryptedTk);
          try {
            vUser = pExecFrame.getUniverse().getUser(vAccount);
            if(vUser == null) {
              vCause = IUser.EInvalidAuthCause.accountNotFound;
            }
            else {
              // A null cause means the stamp still matches the user's current authStamp. Any other
              // value rejects the token, and that cause is what sendRespOnFailedAuth receives.
              vCause = vUser.checkAuthStamp(vAuthStamp);
              if(vCause == null) {
                // The token is reissued when it came from a parameter, so the client gets it as a
                // cookie, or when the cipher reports that the token should be rotated. The new
                // token carries the user's current authStamp.
                if(vTokenFromParam || vCipher.shouldRotateEncrypt(vToken)) {
                  setCookieSessions(pResponse, buildToken(vCipher, vUser), vUser, pRequest, pExecFrame);
                  if(sTraceDebug.isEnabled()) System.out.println(vTokenFromParam?"Token inited from param":"Token renewed");
                }
                else {
                  if(sTraceDebug.isEnabled()) System.out.println("Token used");
                }
                return vUser;
              }
            }
          } catch (Exception e) {
            // fAnonymousUserAllowed sera testé à la suite
            LogMgr.publishException(e);
          }
        } else {
          if(sTraceDebug.isEnabled()) System.out.println("Token too old");
          // From here the method continues to the anonymous check with this cause.
          vCause = IUser.EInvalidAuthCause.invalidPassword;
        }
      }
      
      // Auto login de l'utilisateur anonymous ? (Si pas de session ou en cas d'erreur d'auth uniquement)
      if(fAnonymousUserAllowed) {
        IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
        if(vAnonym != null)
          return vAnonym;
      }
      if(sTraceDebug.isEnabled()) System.out.println("Auth failed");
      // vUser may be non-null here, for example when the account exists but its stamp was
      // rejected, so the failure response can name the account.
      if(pBuildFailedResponse) sendRespOnFailedAuth(pRequest, pResponse, vUser, vCause, pExecFrame);
      return null;
    }

    /**
     * Issues a fresh token for pUser from its current authStamp. buildToken throws ScException if
     * the user has no authStamp.
     */
    @Override
    public void setCookieSession(List<WebCookie> pCookiesToAdd, IUser pUser, String pPassword, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
      // AuthStamp doit être accesible sur cet user
      setCookieSessions(pCookiesToAdd, buildToken(getCipher(pExecFrame), pUser), pUser, pRequest, pExecFrame);
    }

    /**
     * A null code is ignored and the "cipher" default is kept, so the loader can pass a missing
     * attribute unchanged.
     */
    public void setCipherSvcCode(String pCipherSvcCode) {
      if (pCipherSvcCode != null) {
        this.fCipherSvcCode = pCipherSvcCode;
      }
    }

    /**
     * With null, no parameter is read and the token can only come from the session cookie.
     */
    public void setTokenInParam(String pTokenInParam) {
      fTokenInParam = pTokenInParam;
    }

    /**
     * Concurrent first calls may each look up the service. The service found for the first frame
     * is reused for every later frame.
     */
    protected ISvcCipher getCipher(IExecFrame pExecFrame) {
      if(fCipherSvc == null) {
        fCipherSvc = (ISvcCipher)pExecFrame.getUniverse().getService(fCipherSvcCode);
      }
      return fCipherSvc;
    }
    
    /**
     * The plaintext layout is 8 bytes of authStamp, most significant byte first, followed by the
     * UTF-8 account. For example, stamp 258 (0x0102) and account "ab" give 00 00 00 00 00 00 01 02
     * 61 62, ten bytes, which are then encrypted and Base64-encoded.
     */
    protected String buildToken(ISvcCipher pCipher, IUser pUser) {
      Long vAuthStamp = UserUtils.getAuthStamp(pUser);
      if (vAuthStamp == null) {
        throw new ScException("AuthStamp not available for user " + pUser.getAccount());
      }
      // On construit un token avec l'authStamp et le login de l'utilisateur que l'on chiffre.
      byte[] vAccount = pUser.getAccount().getBytes(StandardCharsets.UTF_8);
      byte[] vToEncrypt = new byte[8 + vAccount.length];
      long vVal = vAuthStamp;
      vToEncrypt[0] = (byte) (vVal >>> 56);
      vToEncrypt[1] = (byte) (vVal >>> 48);
      vToEncrypt[2] = (byte) (vVal >>> 40);
      vToEncrypt[3] = (byte) (vVal >>> 32);
      vToEncrypt[4] = (byte) (vVal >>> 24);
      vToEncrypt[5] = (byte) (vVal >>> 16);
      vToEncrypt[6] = (byte) (vVal >>> 8);
      vToEncrypt[7] = (byte) vVal;
      System.arraycopy(vAccount, 0, vToEncrypt, 8, vAccount.length);
      return new String(Base64.encode(pCipher.encrypt(vToEncrypt)));
    }
    
    /**
     * Reverses buildToken's first 8 bytes. Byte 0 is left unmasked so it carries the sign. Each
     * other byte is masked with 0xff so a byte such as 0xFF adds 255 rather than -1. For example,
     * 00 00 00 00 00 00 01 02 gives 258.
     */
    protected long extractAuthStamp(byte[] pDecryptedToken) {
      return
            (((long)pDecryptedToken[0]) << 56) +
            ((long)(pDecryptedToken[1]&0xff) << 48) +
            ((long)(pDecryptedToken[2]&0xff) << 40) +
            ((long)(pDecryptedToken[3]&0xff) << 32) +
            ((long)(pDecryptedToken[4]&0xff) << 24) +
            ((pDecryptedToken[5]&0xff) << 16) +
            ((pDecryptedToken[6]&0xff) << 8 ) +
            ((pDecryptedToken[7]&0xff) << 0 );
    }
    
    /**
     * Everything after the 8 stamp bytes is decoded as UTF-8, so the decrypted token must be at
     * least 8 bytes long.
     */
    protected String extractAccount(byte[] pDecryptedToken) {
      return new String(pDecryptedToken, 8, pDecryptedToken.length-8, StandardCharsets.UTF_8);
    }
  
    /**
     * Same token check as the HTTP path, but it never sends a failure response. On success, the
     * user's current authStamp is stored in the endpoint config's user properties under
     * PROP_authStamp.
     */
    @Override
    public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame) {
      HttpCookie vCookie = this.lookForSessionCookie(pRequest);
      // As on the HTTP path, the sub connector is tried first only when there is no session
      // cookie.
      if(vCookie==null && fSubAuthConnector != null)
        return subTryWsAuthenticate(pSec, pRequest, pExecFrame);

      if(vCookie != null) {
        ISvcCipher vCipher = getCipher(pExecFrame);
        // On décrypte le Token
        byte[] vToken = Base64.decodeToBytes(vCookie.getValue());
        // Le authStamp et le login sont dans le token qui peut être périmé
        byte[] vDecryptedTk = vCipher.decrypt(vToken);
        if(vDecryptedTk != null) {
          String vAccount = extractAccount(vDecryptedTk);
          long vAuthStamp = extractAuthStamp(vDecryptedTk);
          IUser vUser = pExecFrame.getUniverse().getUser(vAccount);
          if(vUser != null && vUser.checkAuthStamp(vAuthStamp) == null) {
            pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vUser));
            return vUser;
          }
        }
      }
      
      // Auto login de l'utilisateur anonymous ? (Si pas de session ou en cas d'erreur d'auth uniquement)
      if(fAnonymousUserAllowed) {
        IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
        if(vAnonym != null) {
          pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vAnonym));
          return vAnonym;
        }
      }
      // Every failure case, whether no cookie, a bad token, an unknown user, a rejected stamp or
      // no anonymous user, ends in delegation to the sub connector.
      return subTryWsAuthenticate(pSec, pRequest, pExecFrame);
    }
  }
