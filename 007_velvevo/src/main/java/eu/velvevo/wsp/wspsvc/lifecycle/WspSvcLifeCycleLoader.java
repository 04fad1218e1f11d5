/*
 * SAX loader for the life-cycle service declaration: the root element creates a new
 * WspSvcLifeCycle, and a lifeCycle element is handed to a LifeCycleLoader that fills that
 * service's life cycle with the same context and data resolver. Any other element goes to the base
 * handler.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.lifecycle.LcState;
import eu.velvevo.wsp.lifecycle.LifeCycleLoader;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;

public class WspSvcLifeCycleLoader extends WspSvcLoaderBase {
	
	protected ILcTransition fCurrentTransition;
	protected LcState fCurrentState;
	protected LcState.RoleVariation fCurrentRoleVariation;
	

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// Root and lifeCycle elements are reported as handled; other elements take the base
		// handler's result.
		boolean vResult = true;
		if (isRootElt()) {
			try  		{    // que des svc de type Workspace pour l'instant.
				fSvc = new WspSvcLifeCycle(WspSvcLifeCycle.SVCCODE_lifeCycle);
			}  		catch(Exception e)  		{			
				LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, WspSvcLifeCycle.SVCCODE_lifeCycle);      
			}
		}
		
		else if(pLocalName == "lifeCycle") 
		{ 
		  // The nested loader receives the current XML reader and context, so it continues parsing
		  // inside the lifeCycle element.
		  LifeCycleLoader vLcLoader = new LifeCycleLoader(((WspSvcLifeCycle) fSvc).getLifeCycle(), fDataResolver);
      vLcLoader.setContext(fContext);
      vLcLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
		}
    else
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);

		return vResult;
	}
	
	

	
}
