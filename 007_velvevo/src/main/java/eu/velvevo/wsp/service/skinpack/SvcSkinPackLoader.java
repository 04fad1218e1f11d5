/*
 * Reads the service's XML declaration: the root element creates an SvcSkinPack and declares it in
 * the universe under the skinPack code, and a storage element sets its data and working
 * directories.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import java.io.File;

import org.xml.sax.Attributes;

public class SvcSkinPackLoader extends SvcLoaderBase {
	
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)  throws Exception {
		boolean vResult = true;
		// If creating or declaring the service fails, the error is logged with the source URI and
		// parsing goes on.
		if(isRootElt()) {
			try {
				fCurrentService = new SvcSkinPack();
				fCurrentService.declareInUniverse(fUniverse, SvcSkinPack.SVCCODE_skinPack);
			} catch(Exception e) {
				LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, SvcSkinPackLoader.class.toString(), getCurrentSrcNode().getSrcUri());
			}
		} else if(pLocalName == "storage") {
			// Each attribute is optional and has system properties substituted; without
			// workingDir, startSvc uses a work folder inside the data directory.
			String vP = pAttributes.getValue("datasDir");
			if(vP != null) ((SvcSkinPack)fCurrentService).setDatasDir(new File(replaceSystemProps(vP)));
			vP = pAttributes.getValue("workingDir");
			if(vP != null) ((SvcSkinPack)fCurrentService).setWorkingDir(new File(replaceSystemProps(vP)));
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}
}
