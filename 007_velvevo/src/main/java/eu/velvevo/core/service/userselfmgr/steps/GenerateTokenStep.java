/*
 * Builds an encrypted, Base64-encoded token for the processed user and stores it as the
 * "updateToken" dialog variable. The plain token is a binary record with a format byte, the issue
 * time, the account, and the user's password-change date. The cipher service is looked up by code
 * on every execution.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.cipher.ISvcCipher;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;

import org.xml.sax.Attributes;

public class GenerateTokenStep extends USMStepBase {

  public static final TracePoint sTrace = TraceMgr.register(GenerateTokenStep.class.getName(), null, true);

  protected String fCipherSvcCode = "cipher";

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      IUser vUser = pDialog.getProcessedUser();
      if (vUser == null)
        return stopAccountNotFound(pDialog);
      ISvcCipher vCipher = (ISvcCipher) pDialog.getService().getUniverse().getService(fCipherSvcCode);
      ByteArrayOutputStream vOut = new ByteArrayOutputStream();
      DataOutput vDatas = new DataOutputStream(vOut);
      // token format version = 0
      vDatas.write(0);
      vDatas.writeLong(System.currentTimeMillis());
      vDatas.writeUTF(vUser.getAccount());
      long vPwdUpdate = ObjectConverter.getDateTime(vUser.getExtendedProperty(IUser.PROP_pwdDt));
      vDatas.writeLong(vPwdUpdate);
      byte[] vToken = vCipher.encrypt(vOut.toByteArray());
      pDialog.setVar("updateToken", new String(Base64.encode(vToken)));
      return true;
    } catch (Exception e) {
      // Checked exceptions from the stream or the cipher are rethrown unchecked.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    // The cipher service code can be overridden by the cipherSvcCd attribute and otherwise stays
    // "cipher".
    String vSvcCd = pAttributes.getValue("cipherSvcCd");
    if (vSvcCd != null)
      fCipherSvcCode = vSvcCd;
  }

}
