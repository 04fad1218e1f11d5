/*
 * Builds an SvcRDriver from configuration XML events: the root element creates and declares the
 * service under its code attribute, and the localR, algoR and sourceProvider elements then add
 * local processes, algorithm paths and source providers to it through getSvc; other elements go to
 * the base loader.
 */
package eu.velvevo.core.service.rdriver;

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;

public class SvcRDriverLoader extends SvcLoaderBase {

   @Override
   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      boolean vResult = true;
      if (isRootElt()) {
         String vCode = pAttributes.getValue("code");
         // Creation or declaration failures are logged with the code and source URI, not thrown,
         // and the method still returns true.
         try {
            fCurrentService = new SvcRDriver();
            fCurrentService.declareInUniverse(fUniverse, vCode);
         } catch (Exception e) {
            LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
         }
      } else if (pLocalName == "localR") {
         SvcRDriver.LocalRProcess vProcess = new SvcRDriver.LocalRProcess();
         vProcess.setRscriptPath(resolvePath(pAttributes.getValue("rscriptPath")));
         vProcess.setRfilePath(resolvePath(pAttributes.getValue("rfilePath")));
         vProcess.setRworkingDir(resolvePath(pAttributes.getValue("rworkingDir")));
         vProcess.setPort(ObjectConverter.getInt(pAttributes.getValue("port"), 0));
         vProcess.setLaunchOnStartup(Options.isTrue(pAttributes.getValue("launchAtStartup")));
         vProcess.setRedirectPrefix(pAttributes.getValue("redirectPrefix"));
         vProcess.setAuthToken(pAttributes.getValue("user"), pAttributes.getValue("pw"));
         getSvc().addLocalProcess(vProcess);
      } else if (pLocalName == "algoR") {
         getSvc().registerAlgoByPath(pAttributes.getValue("id"), resolvePath(pAttributes.getValue("path")));
      } else if (pLocalName == "sourceProvider") {
         // Loaded by reflection, so the named class needs a public no-argument constructor and
         // must implement IRSourceProvider; it is registered on the service before initFromXml
         // runs.
         IRSourceProvider vSrcProv = (IRSourceProvider) Class.forName(pAttributes.getValue("class")).newInstance();
         getSvc().addSourceProvider(vSrcProv);
         vSrcProv.initFromXml(this, fDataResolver, pAttributes, getSvc());
      } else {
         vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
      return vResult;
   }

   /**
    * A value starting with / is a file system path: system properties are substituted, then it is
    * made canonical. Any other value is resolved relative to the current source node and mapped to
    * its file path. A missing attribute gives null, which fails on startsWith.
    */
   protected String resolvePath(String pPath) throws IOException {
      if (pPath.startsWith("/")) {
         return new File(replaceSystemProps(pPath)).getCanonicalPath();
      } else {
         return SrcFeatureAlternateUrl.getFilePath(SrcFeaturePaths.findNodeByPath(getCurrentSrcNode(), pPath, true));
      }
   }

   protected SvcRDriver getSvc() {
      return (SvcRDriver) fCurrentService;
   }

}
