/*
 * Reads the XML configuration of an SvcSessionProxy. The root element creates the service and
 * declares it under its code. The siblingUniverse and siblingService children pass their code
 * attribute to its setters, and other elements are ignored.
 */
package eu.velvevo.core.service.session.proxy;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcSessionProxyLoader extends SvcLoaderBase{

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
		boolean vResult = true;
		// Read before the root branch runs, so on child elements it holds the service the root
		// element created.
		SvcSessionProxy vService = (SvcSessionProxy)fCurrentService; 
		if( isRootElt() ){
			String vCode = pAttributes.getValue("code");
			try{
				fCurrentService = new SvcSessionProxy();
				fCurrentService.declareInUniverse(fUniverse, vCode);
			}catch(Exception ex){
				LogMgr.publishException(ex, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
			}
		}else if( pLocalName == "siblingUniverse" ){
			vService.setSiblingUniverseCd(pAttributes.getValue("code"));
		}else if( pLocalName == "siblingService" ){
			vService.setSiblingSvc(pAttributes.getValue("code"));
		}
		// Every element reports success, including unrecognized ones.
		return true;
	}

}
