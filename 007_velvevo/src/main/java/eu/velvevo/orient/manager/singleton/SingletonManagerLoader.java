/*
 * Configures a SingletonMgr from the root element of a SAX-parsed descriptor, reusing a manager
 * already registered on the driver under the same name or creating and registering a new one.
 */
package eu.velvevo.orient.manager.singleton;

import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class SingletonManagerLoader extends ManagerLoaderBase {

  
  
   @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the root element is handled here; any other element yields false.
      if(isRootElt()) {
        String vCounterName = replaceSystemProps(pAttributes.getValue("name"));
        IStManager vStMgr = fDbDriver.getManager(vCounterName);
        SingletonMgr vCounterMgr;
        // A manager of another type registered under the same name is not reused; a new
        // SingletonMgr is built and registered in its place.
        if(vStMgr != null && vStMgr instanceof SingletonMgr) {
          vCounterMgr = (SingletonMgr)vStMgr;
        }else{
          vCounterMgr = new SingletonMgr(vCounterName, fDbDriver);
          fDbDriver.addManager(vCounterMgr);
        }

       
        // The storage key is optional: when absent the manager keeps its current setting, and
        // system properties are substituted only when it is present.
        String vPropKey = pAttributes.getValue("propKeySingletonStorage");
        if(vPropKey != null) vCounterMgr.setPropKeySingletonStorage(replaceSystemProps(vPropKey));
        fDbDriver.addManager(vCounterMgr);
        return true;
      }else{
        return false;
      }
    
  }


  
}
