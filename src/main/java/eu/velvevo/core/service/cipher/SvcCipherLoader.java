package eu.velvevo.core.service.cipher;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a cipher service:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.cipher.SvcCipherLoader" code="cipher"
 *     mainPath="${velvevo.data}/cipher/keys" secondaryPath="${velvevo.data}/cipher/keys.bak"
 *     keyRenewalInMin="60" keyRetentionInMin="2880"/&gt;
 * </pre>
 *
 * The keys are kept in the file mainPath (and copied to secondaryPath, read when mainPath can not
 * be); a relative path is resolved from the folder of the universe file. Without mainPath the keys
 * live in memory only: blocks encrypted before a restart no longer decrypt.
 */
public class SvcCipherLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcCipher vSvc = new SvcCipher();
        // When renewal or retention is absent, the service keeps its own default. With 60 and
        // 2880, a new key comes every hour and each key is kept 2880 min, which is 48 h.
        String vVal = replaceSystemProps(pAttributes.getValue("keyRenewalInMin"));
        if (vVal != null)
          vSvc.setKeyRenewalInMin(ObjectConverter.getInt(vVal));
        vVal = replaceSystemProps(pAttributes.getValue("keyRetentionInMin"));
        if (vVal != null)
          vSvc.setKeyRetentionInMin(ObjectConverter.getInt(vVal));
        // The paths are optional. Without mainPath the keys live in memory only.
        vVal = pAttributes.getValue("mainPath");
        if (vVal != null)
          vSvc.setMainPath(resolveAsPath(vVal));
        vVal = pAttributes.getValue("secondaryPath");
        if (vVal != null)
          vSvc.setSecondaryPath(resolveAsPath(vVal));
        fCurrentService = vSvc;
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // A failure is logged with the source URI, and the element still counts as read, so the
        // rest of the universe loads.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
