/*
 * Builds a SvcCidProvider from its XML configuration as SAX events arrive. The root element
 * creates the service and declares it under its code attribute. Each cidHost element appends a
 * host filled from its attributes. Each label element adds a language to the most recent cidHost,
 * so labels must follow their host. Other elements go to the base loader.
 */
package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.CidHost;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.ECidHostUse;

import org.xml.sax.Attributes;

/**
 * Loader du service CidProvider
 */
public class SvcCidProviderLoader extends SvcLoaderBase {

  public static final String TAG_cidHost = "cidHost";
  public static final String ATT_manifestUrl = "manifestUrl";
  public static final String ATT_resUrlRoot = "resUrlRoot";
  @Deprecated
  public static final String ATT_authProvider = "authProvider";
  public static final String ATT_use = "use";
  public static final String ATT_reachableFromServer = "reachableFromServer";

  public static final String TAG_label = "label";

  /**
   * Host that later label elements are attached to.
   */
  protected CidHost fCurrentCidHost;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcCidProvider();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // The failure is logged with the code and source, and loading goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if (pLocalName == TAG_cidHost) {
      fCurrentCidHost = ((SvcCidProvider)fCurrentService).addCidHost();
      fCurrentCidHost.fResUrlRoot = pAttributes.getValue(ATT_resUrlRoot);
      fCurrentCidHost.fManifestUrl = pAttributes.getValue(ATT_manifestUrl);
      fCurrentCidHost.fAuthProvider = pAttributes.getValue(ATT_authProvider);
      String vUse = pAttributes.getValue(ATT_use);
      // The value must be exactly input, output or both, or valueOf throws; without the attribute
      // the default both is kept.
      if(vUse != null) fCurrentCidHost.fUse = ECidHostUse.valueOf(vUse);
      // Reachable unless Options.isFalse treats the attribute value as false.
      fCurrentCidHost.fReachableFromServer = ! Options.isFalse(pAttributes.getValue(ATT_reachableFromServer));
    } else if (pLocalName == TAG_label) {
      fCurrentCidHost.addLabel(pAttributes.getValue("lang"),pAttributes.getValue("value"));
    }else {
      vResult = super.xStartElement(pUri,pLocalName,pQName,pAttributes);
    }
    return vResult;
  }

}
