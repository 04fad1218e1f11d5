/*
 * When the root configuration element is read, ensures the driver holds a shared tree manager
 * under the fixed name sharedTreeManager, creating and registering one only if it is missing.
 */
package eu.velvevo.orient.manager.sharedtree;

import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class SharedTreeManagerLoader extends ManagerLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      final IStManager vStMgr = fDbDriver.getManager("sharedTreeManager");
      final ISharedTreeStMgr vMgr;
      // A manager of another type under that name leads to a new SharedTreeStMgr being added.
      if (vStMgr != null && vStMgr instanceof ISharedTreeStMgr) {
        vMgr = (ISharedTreeStMgr)vStMgr;
      } else {
        vMgr = new SharedTreeStMgr(fDbDriver);
        fDbDriver.addManager(vMgr);
      }
      return true;
    }
    return false;
  }
}
