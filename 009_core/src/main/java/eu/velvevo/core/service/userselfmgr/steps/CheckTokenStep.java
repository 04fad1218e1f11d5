/*
 * Validates the updateToken parameter and, when it is valid, makes its account the dialog's
 * processed user. The token is Base64 text decrypted by the cipher service named in configuration.
 * Its plain bytes hold a version, an issue time, an account and a password-change time, read in
 * that order. Each failure stops the dialog as an invalid token, a too-old token or an account not
 * found, and traces go to GenerateTokenStep's trace point.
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
   * Code of the cipher service, looked up in the universe on each execution; the cipherSvcCd
   * attribute overrides it.
   */
  protected String fCipherSvcCode = "cipher";
  /**
   * Token lifetime in milliseconds; 0 or less disables the age check.
   */
  protected long   fLifeTimeToken;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      // le token de la session
      String vToken = (String) pDialog.getParamProps().get(PROP_updateToken);
      if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Token to check received: " + (vToken != null));
      if (vToken == null) { return stopInvalidToken(pDialog); }
      // On déchiffre le token
      ISvcCipher vCipher = (ISvcCipher) pDialog.getService().getUniverse().getService(fCipherSvcCode);
      byte[] vDecrypted;
      try {
        vDecrypted = vCipher.decrypt(Base64.decodeToBytes(vToken));
      } catch (Exception e) {
        if (GenerateTokenStep.sTrace.isEnabled()) LogMgr.publishException(e, "Token decrypt failed");
        else
          LogMgr.removeException(e);
        // Any decoding or decryption failure counts as an invalid token; the exception is logged
        // only when tracing is on, and is otherwise removed through LogMgr.
        return stopInvalidToken(pDialog);
      }
      // A null result from decrypt, without an exception, is reported as a token too old to
      // decrypt.
      if (vDecrypted == null) {
        if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Token too old for decryption");
        return stopTooOldToken(pDialog);
      }
      DataInputStream vIn = new DataInputStream(new ByteArrayInputStream(vDecrypted));
      // Expected layout: version byte 0, issue time as a long, account in DataInput's modified
      // UTF-8 form, password-change time as a long, then nothing; trailing bytes make the token
      // invalid.
      byte vVersion = vIn.readByte();
      if (vVersion != 0) {
        if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Invalid version token");
        return stopInvalidToken(pDialog);
      }
      long vTokenTime = vIn.readLong();
      String vAccount = vIn.readUTF();
      long vPwdUpdate = vIn.readLong();
      if (vIn.read() != -1) {
        if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Invalid token (too long)");
        return stopInvalidToken(pDialog);
      }
      // Example: with a 600 s lifetime fLifeTimeToken is 600000, so a token issued at time T is
      // too old once the current time exceeds T + 600000 ms.
      if (fLifeTimeToken > 0 && System.currentTimeMillis() - fLifeTimeToken > vTokenTime) {
        if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Token expired for account: " + vAccount);
        return stopTooOldToken(pDialog);
      }
      IUser vUser = pDialog.getService().getUserMgr().getUser(vAccount);
      if (vUser == null) {
        if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Account not found: " + vAccount);
        return stopAccountNotFound(pDialog);
      }
      // Le processedUser est positionné
      pDialog.setProcessedUser(vUser);
      // The processed user is set before this comparison, so it stays set even when the token is
      // then rejected. The token stops matching once the user's PROP_pwdDt differs from the value
      // written at issue.
      if (vPwdUpdate != ObjectConverter.getDateTime(vUser.getExtendedProperty(IUser.PROP_pwdDt))) {
        // Pwd changed since token publication
        if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Token invalidated because user  '" + vAccount + "' has been updated");
        return stopInvalidToken(pDialog);
      }
      // On success the account is also written to the parameter properties under PROP_account,
      // where later steps can read it.
      if (GenerateTokenStep.sTrace.isEnabled()) GenerateTokenStep.sTrace.publishDebug("Token validated for user : " + vAccount);
      // C'est OK on met l'account dans les param props pour les tests 
      pDialog.getParamProps().put(IUser.PROP_account, vAccount);
      return true;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vSvcCd = pAttributes.getValue("cipherSvcCd");
    if (vSvcCd != null) {
      fCipherSvcCode = vSvcCd;
    }
    // The attribute is given in seconds and is converted to milliseconds here.
    fLifeTimeToken = ObjectConverter.getLong(pAttributes.getValue("lifeTimeTokenInS")) * 1000;
  }

}
