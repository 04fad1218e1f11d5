package eu.velvevo.core.service.spellcheck;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.strongbox.StrongboxEntry;

import org.xml.sax.Attributes;

/**
 * Reads the grammar check service:
 *
 * <pre>
 * &lt;service type="...SvcSpellLTLoader" code="spellchecker" endPoint="http://host:8081" userName="" apiKey=""
 *     dicts="" maxLength="60000" dynConfPath="lt/dynConf.json"&gt;
 *   &lt;strongboxDefaultConf boxCode="app" entryCode="lt" svcCode="strongbox"/&gt;
 *   &lt;strongboxDynConf boxCode="app" entryCode="ltDyn"/&gt;
 * &lt;/service&gt;
 * </pre>
 *
 * endPoint (with userName, apiKey, dicts, maxLength) is the default config; dynConfPath is the file
 * where Configure saves the config that replaces it (relative to the folder of the universe file),
 * a strongboxXxxConf an entry of a strongbox holding a config (endPoint, userName, apiKey, dicts,
 * maxLength) used when the file config is missing. Code by default: "spellchecker".
 */
public class SvcSpellLTLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The service is declared before its attributes are read, under "spellchecker" when no code is
    // given.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      SvcSpellLT vSvc = new SvcSpellLT();
      fCurrentService = vSvc;
      vSvc.declareInUniverse(fUniverse, vCode != null ? vCode : "spellchecker");
      String vEndPoint = replaceSystemProps(pAttributes.getValue("endPoint"));
      // With no endPoint, or an empty one, there is no default config, only the file or a
      // strongbox config.
      if (vEndPoint != null && !vEndPoint.isEmpty()) {
        LTConf vConf = new LTConf();
        vConf.initEndPoint(vEndPoint);
        vConf.initUserName(replaceSystemProps(pAttributes.getValue("userName")));
        vConf.initApiKey(replaceSystemProps(pAttributes.getValue("apiKey")));
        vConf.initDicts(replaceSystemProps(pAttributes.getValue("dicts")));
        String vMaxLength = replaceSystemProps(pAttributes.getValue("maxLength"));
        // A maxLength that is not an integer throws NumberFormatException out of this method; an
        // empty one leaves the LTConf value unset.
        if (vMaxLength != null && !vMaxLength.isEmpty()) vConf.initMaxLength(Integer.parseInt(vMaxLength));
        vSvc.setDefaultLTConf(vConf);
      }
      vSvc.setPathDynConf(resolveAsPath(pAttributes.getValue("dynConfPath")));
    } else if (pLocalName == "strongboxDefaultConf") {
      // The strongbox elements cast fCurrentService, so they must sit inside the root of this
      // service.
      getService().setStrongboxDefaultConf(xNewStrongboxEntry(pAttributes));
    } else if (pLocalName == "strongboxDynConf") {
      getService().setStrongboxDynConf(xNewStrongboxEntry(pAttributes));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  /**
   * boxCode defaults to "app" and svcCode to "strongbox"; entryCode has no default and may be
   * null.
   */
  protected StrongboxEntry xNewStrongboxEntry(Attributes pAttributes) {
    String vBox = replaceSystemProps(pAttributes.getValue("boxCode"));
    String vSvc = replaceSystemProps(pAttributes.getValue("svcCode"));
    return new StrongboxEntry(vBox != null ? vBox : "app", replaceSystemProps(pAttributes.getValue("entryCode")), vSvc != null ? vSvc : "strongbox");
  }

  protected SvcSpellLT getService() {
    return (SvcSpellLT) fCurrentService;
  }
}
