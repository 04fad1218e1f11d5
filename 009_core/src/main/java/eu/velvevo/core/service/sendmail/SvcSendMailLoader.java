/*
 * XML loader for the send-mail service. The root element looks up the service under its "code"
 * attribute, defaulting to "sendMail", or creates and declares a new SvcSendMail there, with an
 * optional recipient filter. The "property" and "strongbox" child elements configure that current
 * service, and any other element goes to the base loader.
 */
package eu.velvevo.core.service.sendmail;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.SvcLoaderBase;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class SvcSendMailLoader extends SvcLoaderBase {
  
  public static final String ATT_filterSendMailRegexp = "filterSendMailRegexp";
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if(vCode == null) {
        vCode = "sendMail";
      }
      try {
        // An existing service is reused as is, and its recipient filter is not changed by this
        // element. A service of another type under the code makes the cast throw, and that error
        // is logged below.
        fCurrentService = (SvcSendMail) fUniverse.getService(vCode);
        if(fCurrentService == null) {
          // System-property placeholders are resolved before compiling. A missing or empty result
          // creates the service without a filter, and an invalid regex throws and is logged.
          String vFilterSendMailRegexp = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue(ATT_filterSendMailRegexp), fContext);
          if(vFilterSendMailRegexp != null && !vFilterSendMailRegexp.isEmpty()) {
            fCurrentService = new SvcSendMail(Pattern.compile(vFilterSendMailRegexp));
          }else {
            fCurrentService = new SvcSendMail();
          }
          
          fCurrentService.declareInUniverse(fUniverse, vCode);
        }
      }catch(Exception e) {
        // Loading errors are logged with the service code and source URI instead of being
        // propagated.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    }else if(pLocalName == "property") {
        ((SvcSendMail) fCurrentService).setProperty(
          pAttributes.getValue("key"),
          replaceSystemProps(pAttributes.getValue("value"))
       );
    }else if(pLocalName == "strongbox") {
      ((SvcSendMail) fCurrentService).setStrongbox(
          pAttributes.getValue("boxCode"),
          pAttributes.getValue("entryCode"),
          pAttributes.getValue("svcCode")
       );
    }else {
      // Elements other than the root, property and strongbox are handled by the base loader.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return  vResult;
  }
}
