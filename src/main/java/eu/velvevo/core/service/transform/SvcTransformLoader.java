/*
 * Builds the transform service from the root element, with an optional temporary folder resolved
 * as a path, and declares it under its code. Each nested transform element then adds a code and
 * class to that service's own manager, which is searched before the shared one. A failure while
 * building is logged with the source and the root element is still consumed; other elements go to
 * the base loader.
 */
package eu.velvevo.core.service.transform;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads the transform service:
 * <pre>
 * &lt;service type="eu.velvevo.core.service.transform.SvcTransformLoader" code="transform" tempDir="${java.io.tmpdir}/tfm"&gt;
 *   &lt;transform code="myTfm" class="x.y.MyTfm"/&gt;   (any number: transformations added to the program's ones)
 * &lt;/service&gt;
 * </pre>
 * tempDir (optional, default ${java.io.tmpdir}/velvevo/transform): folder of the temporary files.
 */
public class SvcTransformLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcTransform vSvc = new SvcTransform();
        String vTempDir = pAttributes.getValue("tempDir");
        // Without tempDir the service keeps its default folder under java.io.tmpdir.
        if (vTempDir != null) vSvc.setTempDir(resolveAsPath(vTempDir).toFile());
        fCurrentService = vSvc;
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      return true;
    }
    // The instanceof check stops transform elements from being declared when the current service
    // is not a transform service; they then fall through to the base loader.
    if (pLocalName.equals("transform") && fCurrentService instanceof SvcTransform) {
      ((SvcTransform) fCurrentService).getTransformerMgr().declareTransform(pAttributes.getValue("code"), pAttributes.getValue("class"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
