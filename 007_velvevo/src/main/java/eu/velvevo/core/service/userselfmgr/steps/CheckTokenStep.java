/*
 * Checks an update token taken from the dialog parameters: the token is Base64-decoded, decrypted
 * through the configured cipher service and read as a fixed binary record. A valid token binds the
 * dialog to the user whose account it carries and copies that account into the parameters.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.cipher.ISvcCipher;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.xml.sax.Attributes;

public class CheckTokenStep extends USMStepBase {

  public static final String PROP_updateToken = "updateToken";

  /**
   * Default service code, replaced by the cipherSvcCd attribute when that is present.
   */
  protected String fCipherSvcCode = "cipher";
  /**
   * Lifetime in milliseconds, from lifeTimeTokenInS times 1000; zero or less disables the age
   * check.
   */
  protected long fLifeTimeToken;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      String vToken = (String) pDialog.getParamProps().get(PROP_updateToken);
      if(vToken == null) return stopInvalidToken(pDialog);
      ISvcCipher vCipher = (ISvcCipher) pDialog.getService().getUniverse().getService(fCipherSvcCode);
      byte[] vDecrypted = null;
      try {
        vDecrypted = vCipher.decrypt(Base64.decodeToBytes(vToken));
      } catch(Exception e) {
        // Any decoding or decryption failure is reported as an invalid token rather than an error,
        // and the exception is kept out of the log.
        LogMgr.removeException(e); // on ne veut pas afficher l'exception en log. Si c'est erroné, c'est un token faux donc on renvoit un invalide token
        return stopInvalidToken(pDialog);
      }
      if(vDecrypted == null) return stopTooOldToken(pDialog);
      // Record layout: a version byte that must be 0, the issue time as a long, the account as
      // modified UTF-8, and the password date as a long; any trailing byte makes the token
      // invalid.
      DataInputStream vIn = new DataInputStream(new ByteArrayInputStream(vDecrypted));
      byte vVersion = vIn.readByte();
      if(vVersion != 0) return stopInvalidToken(pDialog);
      long vTokenTime = vIn.readLong();
      String vAccount = vIn.readUTF();
      long vPwdUpdate = vIn.readLong();
      if(vIn.read() != -1) return stopInvalidToken(pDialog);
      // Example: with lifeTimeTokenInS 3600, a token issued more than 3,600,000 ms before now is
      // too old.
      if(fLifeTimeToken > 0 && (System.currentTimeMillis() - fLifeTimeToken) > vTokenTime) return stopTooOldToken(pDialog);
      IUser vUser = pDialog.getService().getUserMgr().getUser(vAccount);
      if(vUser == null) return stopAccountNotFound(pDialog);
      pDialog.setProcessedUser(vUser);
      // The processed user is already set at this point. The token's password date must equal the
      // user's pwdDt, so a token stops matching once that date changes.
      if(vPwdUpdate != ObjectConverter.getDateTime(vUser.getExtendedProperty(IUser.PROP_pwdDt))) return stopInvalidToken(pDialog);
      pDialog.getParamProps().put(IUser.PROP_account, vAccount);
      return true;
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vSvcCd = pAttributes.getValue("cipherSvcCd");
    if(vSvcCd != null) fCipherSvcCode = vSvcCd;
    fLifeTimeToken = ObjectConverter.getLong(pAttributes.getValue("lifeTimeTokenInS")) * 1000;
  }

}
