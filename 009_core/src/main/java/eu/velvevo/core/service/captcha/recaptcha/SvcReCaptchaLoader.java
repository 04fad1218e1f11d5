/*
 * Builds an SvcReCaptcha from the root element of its configuration, declaring it under the code
 * attribute or the default captcha code and setting its secret key and optional verification URL.
 */
package eu.velvevo.core.service.captcha.recaptcha;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.captcha.ISvcCaptcha;

import org.xml.sax.Attributes;

/**
 * Le loader du service reCaptcha qui accepte un paramètre : secretKey.
 */
public class SvcReCaptchaLoader extends SvcLoaderBase {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // Only the root element configures the service; nested elements go to the base loader.
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        if(vCode == null) vCode = ISvcCaptcha.SVCCODE_captcha;
        fCurrentService = new SvcReCaptcha();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        final String vSecretKey = pAttributes.getValue("secretKey");
        // secretKey is mandatory; the exception is caught below and only logged with the service
        // code and source URI, so loading carries on.
        if(vSecretKey == null) throw LogMgr.newException("Parm 'secretKey' required in svc reCaptcha");
        ((SvcReCaptcha)fCurrentService).setSecretKey(vSecretKey);
        // verifyUrl goes through replaceSystemProps so it may reference system properties; when
        // absent, the default endpoint is kept.
        if(pAttributes.getValue("verifyUrl") != null) ((SvcReCaptcha)fCurrentService).setVerifyUrl(replaceSystemProps(pAttributes.getValue("verifyUrl")));
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
