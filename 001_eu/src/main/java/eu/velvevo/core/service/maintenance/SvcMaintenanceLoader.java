/*
 * Reads the maintenance service's XML configuration, one SAX element at a time. The root element
 * reuses the service already declared under its code attribute when it is a SvcMaintenance;
 * otherwise it creates and declares a new one. Each execFrameAction element then registers an
 * action on that service.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcMaintenanceLoader extends SvcLoaderBase {

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (isRootElt()) {
			String vCode = pAttributes.getValue("code");
			IService vSvc = fUniverse.getService(vCode);
			if (vSvc instanceof SvcMaintenance) {
				fCurrentService = (SvcMaintenance) vSvc;
			}
			else {
				fCurrentService = new SvcMaintenance();
				fCurrentService.declareInUniverse(fUniverse, vCode);
			}
		}
		else if (pLocalName == "execFrameAction") {
			// Instantiates the class named by the class attribute through its no-argument
			// constructor. A class that does not implement IMaintenanceExecFrameAction fails this
			// cast.
			SvcMaintenance.IMaintenanceExecFrameAction vAct = (SvcMaintenance.IMaintenanceExecFrameAction) ClassLoading.forName(pAttributes.getValue("class")).getDeclaredConstructor()
					.newInstance();
			getService().setExecFrameAction(pAttributes.getValue("code"), vAct);
		}
		else {
			// Other elements fall back to the base loader.
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}

	private SvcMaintenance getService() {
		return (SvcMaintenance) fCurrentService;
	}

}
