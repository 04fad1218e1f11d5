package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.cipher.ISvcCipher;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Un connecteur d'authentification utilisant comme information de session un token chiffré indiquant le compte de l'utilisateur et la dernière fois (format long) ou le mot de
 * passe à été modifié.
 * <p>
 * Si le token n'est plus valide par rapport à la date de dernière modif du mot de passe, on considéra que la session est invalide et donc on classera
 * l'utilisateur en anonyme ou on enverra une réponse d'échec d'authentification. Si le cookie de session est manquant, l'utilisateur est aussi considéré comme anonyme.
 * </p>
 */
public class AuthConnectorToken extends AuthConnectorAbstract {
	public static TracePoint sTraceDebug = TraceMgr.register(AuthConnectorToken.class.getName() + ":debug", null, false);

	protected String fCipherSvcCode = "cipher";
	protected volatile ISvcCipher fCipherSvc;
	
	@Override
	public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResponse) throws Exception {
		// A missing cookie leads to the chained connector when one is set; otherwise to the
		// anonymous fallback or a failure with cause noAuthenticationDatas.
		Cookie vScTk = lookForSessionCookie(pRequest);
		// Si on ne trouve pas le cookie de session et qu'on a un connecteur d'auth en-chaine, on lui laisse une chance
		if (vScTk == null && fSubAuthConnector != null) {
			return subAuthOpenSession(pRequest, pResponse, pExecFrame, pBuildFailedResponse);
		}
		IUser						vUser  = null;
		IUser.EInvalidAuthCause	vCause = IUser.EInvalidAuthCause.noAuthenticationDatas;
		if (vScTk != null) {
			ISvcCipher vCipher = getCipher(pExecFrame);
			byte value[] = Base64.decodeToBytes(vScTk.getValue());
			// A null result from decrypt is treated as an expired token and reported as
			// invalidPassword.
			byte vDecryptedTk[] = vCipher.decrypt(value);
			if (vDecryptedTk != null) {
				// The account and stamp are read from the decrypted bytes before the user lookup;
				// a token shorter than 8 bytes makes these reads throw outside the try below.
				String vAccount = extractAccount(vDecryptedTk);
				long vAuthStamp = extractAuthStamp(vDecryptedTk);
				try {
					vUser = pExecFrame.getUniverse().getUser(vAccount);
					if (vUser == null)
						vCause = IUser.EInvalidAuthCause.accountNotFound;
					else {
						// A null cause means the stamp still matches the user; any other value
						// rejects the session even though the account exists.
						vCause = vUser.checkAuthStamp(vAuthStamp);
						if (vCause == null) {
							// When the cipher asks for rotation, a fresh token is issued for the
							// same user, so sessions survive key rotation.
							if (vCipher.shouldRotateEncrypt(value)) {
								setCookieSessions(pResponse, buildToken(vCipher, vUser), vUser, pRequest, pExecFrame);
								if(sTraceDebug.isEnabled()) System.out.println("Token renewed");
							} else {
								if(sTraceDebug.isEnabled()) System.out.println("Token used");
							}
							return vUser;
						}
					}
				} catch (Exception ex) {
					// Lookup or stamp failures are logged, not propagated, so the request falls
					// through to the anonymous or failure path.
					LogMgr.publishException(ex);
				}
			} else {
				if(sTraceDebug.isEnabled()) System.out.println("Token too old");
				vCause = IUser.EInvalidAuthCause.invalidPassword;
			}
		}
		
		// The anonymous user takes precedence over a failure response, even when a cookie was
		// present but rejected.
		if (fAnonymousUserAllowed)  {
			IUser vAnonym = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
			if (vAnonym != null)
				return vAnonym;
		}
		
		if(sTraceDebug.isEnabled()) System.out.println("Auth failed");
		if (pBuildFailedResponse)
    		sendRespOnFailedAuth(pRequest, pResponse, vUser, vCause, pExecFrame);
    	// Null is returned whether or not a failure response was built.
    	return null;
	}
	

	@Override
	public void setCookieSession(List<Cookie> pCookiesToAdd, IUser pUser, String pSessionKey, HttpServletRequest pRequest, IExecFrameHttpServlet pExecFrame) {
		setCookieSessions(pCookiesToAdd, buildToken(getCipher(pExecFrame), pUser), pUser, pRequest, pExecFrame);
	}
	
	public void setCipherSvcCode(String pCipherSvcCode) {
		if (pCipherSvcCode != null)
			fCipherSvcCode = pCipherSvcCode;
	}
	
	protected ISvcCipher getCipher( IExecFrameHttpServlet pExecFrame) {
		// Lazy lookup without a lock; concurrent first calls may each fetch the service, and the
		// last write wins.
		if (fCipherSvc == null) {
			fCipherSvc = (ISvcCipher) pExecFrame.getUniverse().getService(fCipherSvcCode);
		}
		return fCipherSvc;
	}

	/**
	 * Token layout is 8 bytes of auth stamp, big-endian, followed by the UTF-8 account, then
	 * encrypted and Base64-encoded.
	 */
	protected String buildToken(ISvcCipher pCipher, IUser pUser) {
		Long vAuthStamp = UserUtils.getAuthStamp(pUser);
		// A user without an auth stamp cannot get a token, since the stamp is what later
		// invalidates it.
		if (vAuthStamp == null)
			throw new ScException("AuthStamp not available for user " + pUser.getAccount());
		
		byte vAccount[] = pUser.getAccount().getBytes(StandardCharsets.UTF_8);
		
		byte vToEncrypt[] = new byte[8 + vAccount.length];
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
	
	protected long extractAuthStamp(byte pDecryptedToken[]) {
		// Only byte 0 keeps its sign so the long's sign is restored; bytes 5 to 7 are added as
		// ints, which is exact because each value stays below 2^24.
		return ((long) (pDecryptedToken[0]) << 56) + ((long) (pDecryptedToken[1] & 255) << 48)
		+ ((long) (pDecryptedToken[2] & 255) << 40) + ((long) (pDecryptedToken[3] & 255) << 32)
		+ ((long) (pDecryptedToken[4] & 255) << 24) + ((pDecryptedToken[5] & 255) << 16)
		+ ((pDecryptedToken[6] & 255) << 8) + ((pDecryptedToken[7] & 255) << 0);
	}

	protected String extractAccount(byte pDecryptedToken[]) {
		// Everything after the 8-byte stamp is the account, matching the layout written by
		// buildToken.
		return new String(pDecryptedToken, 8, pDecryptedToken.length-8, StandardCharsets.UTF_8);
	}
}
