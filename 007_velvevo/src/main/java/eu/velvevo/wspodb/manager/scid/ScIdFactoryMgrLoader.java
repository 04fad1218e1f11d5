/*
 * Registers a ScIdFactoryMgr with the database driver when the root element is parsed, unless a
 * manager named "ScIdFactory" is already present; any other element is reported as not handled.
 */
package eu.velvevo.wspodb.manager.scid;

import eu.velvevo.orient.init.ManagerLoaderBase;

import org.xml.sax.Attributes;

public class ScIdFactoryMgrLoader extends ManagerLoaderBase {

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if(isRootElt()) {
			ScIdFactoryMgr vScIdMgr = (ScIdFactoryMgr) fDbDriver.getManager("ScIdFactory");
			if(vScIdMgr == null) {
				ScIdFactoryMgr vScFactory = new ScIdFactoryMgr(fDbDriver);
				fDbDriver.addManager(vScFactory);
			}
			return true;
		} else {
			return false;
		}
	}

}
