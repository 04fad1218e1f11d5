/*
 * Configures an SvcUserChanges from XML. The root element reuses an SvcUserChanges already
 * registered under the code, or creates and declares a new one, then sets its WebSocket exec frame
 * code. A userMgr child sets the code of the service that supplies the user manager, and other
 * elements go to the base loader.
 */
package eu.velvevo.core.service.userchanges;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcUserChangesLoader extends SvcLoaderBase{

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
		boolean vResult = true;
		if( isRootElt() ){
			String vCode = pAttributes.getValue("code");
			try{
				IService vSvc = fUniverse.getService(vCode);
				// A later source with the same code configures the existing instance instead of
				// replacing it.
				if( vSvc != null && (vSvc instanceof SvcUserChanges) ){
					fCurrentService = (SvcUserChanges)vSvc;
				}else{
					fCurrentService = new SvcUserChanges().declareInUniverse(fUniverse, vCode);
				}
				getSvc().setWsExecFrameCode(pAttributes.getValue("wsExecFrame"));
			}catch(Exception ex){
				// Errors are logged, not thrown, so loading continues.
				LogMgr.publishException(ex, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
			}
		}else if( pLocalName == "userMgr" ){
			getSvc().setSvcUserMgrCode(pAttributes.getValue("svcCd"));
		}else{
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}

		return vResult;
	}
	
	protected SvcUserChanges getSvc(){
		return (SvcUserChanges)fCurrentService;
	}

}
