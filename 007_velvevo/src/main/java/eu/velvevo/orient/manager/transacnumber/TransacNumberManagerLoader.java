/*
 * Configures a TransacNumberStMgr from the root element of a SAX-parsed descriptor. It looks up a
 * manager of that name on the driver, reuses it when it has the right type and otherwise creates
 * and registers one. It then applies the optional storage key, start value and per-series offset
 * attributes.
 */
package eu.velvevo.orient.manager.transacnumber;

import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class TransacNumberManagerLoader extends ManagerLoaderBase {



	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if(isRootElt()) {
			String vCounterName = replaceSystemProps(pAttributes.getValue("name"));
			IStManager vStMgr = fDbDriver.getManager(vCounterName);
			TransacNumberStMgr vCounterMgr;
			// Only a TransacNumberStMgr is reused; any other manager under this name is replaced
			// by a new one.
			if(vStMgr != null && vStMgr instanceof TransacNumberStMgr) {
				vCounterMgr = (TransacNumberStMgr)vStMgr;
			}else{
				vCounterMgr = new TransacNumberStMgr(vCounterName, fDbDriver);
				fDbDriver.addManager(vCounterMgr);
			}


			String vPropKey = pAttributes.getValue("propKeyCounterStorage");
			if(vPropKey != null) vCounterMgr.setPropKeyCounterStorage(replaceSystemProps(vPropKey));
			// Numeric attributes go through system-property substitution before Integer.parseInt,
			// so a non-numeric result throws NumberFormatException out of this handler; an absent
			// attribute leaves the manager's value untouched.
			String vStartValue = pAttributes.getValue("startValue");
			if(vStartValue != null) vCounterMgr.setStartValue(Integer.parseInt(replaceSystemProps(vStartValue)));
			String vOffsetBySeries = pAttributes.getValue("offsetBySeries");
			if(vOffsetBySeries != null) vCounterMgr.setOffsetBySeries(Integer.parseInt(replaceSystemProps(vOffsetBySeries)));
			
			fDbDriver.addManager(vCounterMgr);
			return true;
		}else{
			return false;
		}

	}



}
