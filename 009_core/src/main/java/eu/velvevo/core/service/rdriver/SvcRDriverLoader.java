/*
 * Builds an SvcRDriver from its configuration XML. The root element creates the service and
 * declares it under its code. localR configures the single local process: its paths are resolved,
 * the port defaults to 0 and credentials are optional. algoR registers an algorithm path.
 * sourceProvider creates a provider class by name and lets it parse its own child elements. Any
 * other element goes to the base loader.
 */
package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcRDriverLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcRDriver();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // Log de l'exception mais on ne provoque pas d'annulation globale
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] { vCode, getCurrentSrcNode().getSrcUri()});
      }
    } else if (pLocalName == "localR") {
      // Must come before any algoR, and before any sourceProvider that declares sources, because
      // both reach the process set here.
      SvcRDriver.LocalRProcess vProcess = new SvcRDriver.LocalRProcess();
      vProcess.setRscriptPath(resolvePath(pAttributes.getValue("rscriptPath")));
      vProcess.setRfilePath(resolvePath(pAttributes.getValue("rfilePath")));
      vProcess.setRworkingDir(resolvePath(pAttributes.getValue("rworkingDir")));
      // A missing port gives 0, so startProcess picks a free port at each start.
      vProcess.setPort(ObjectConverter.getInt(pAttributes.getValue("port"), 0));
      vProcess.setLaunchOnStartup(Options.isTrue(pAttributes.getValue("launchAtStartup")));
      vProcess.setRedirectPrefix(pAttributes.getValue("redirectPrefix"));
      vProcess.setAuthToken(pAttributes.getValue("user"), pAttributes.getValue("pw"));
      getSvc().addLocalProcess(vProcess);

    } else if (pLocalName == "algoR") {
      getSvc().registerAlgoByPath(pAttributes.getValue("id"), resolvePath(pAttributes.getValue("path")));

    } else if (pLocalName == "sourceProvider") {
      // Added to the service before initFromXml, so that sources it declares while parsing find it
      // through addGlobalSource.
      IRSourceProvider vSrcProv = (IRSourceProvider) ClassLoading.forName(pAttributes.getValue("class")).getDeclaredConstructor().newInstance();
      getSvc().addSourceProvider(vSrcProv);
      vSrcProv.initFromXml(this, fDataResolver, pAttributes, getSvc());

    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  protected SvcRDriver getSvc() {
    return (SvcRDriver) fCurrentService;
  }
}
