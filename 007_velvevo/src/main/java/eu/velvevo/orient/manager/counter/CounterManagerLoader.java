/*
 * Configures a named CounterMgr from the root element of its XML configuration. It reuses a
 * manager already registered under that name, or creates and registers a new one.
 */
package eu.velvevo.orient.manager.counter;

import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class CounterManagerLoader extends ManagerLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      final String vCounterName = replaceSystemProps(pAttributes.getValue("name"));
      final IStManager vStMgr = fDbDriver.getManager(vCounterName);
      final CounterMgr vCounterMgr;
      // A manager of another type under the same name is not reused, and a new CounterMgr is
      // created instead.
      if (vStMgr != null && vStMgr instanceof CounterMgr) {
        vCounterMgr = (CounterMgr)vStMgr;
      } else {
        vCounterMgr = new CounterMgr(vCounterName, fDbDriver);
        fDbDriver.addManager(vCounterMgr);
      }
      final String vDicKey = pAttributes.getValue("propKeyCounterStorage");
      // Each setting is applied only when its attribute is present, so a reused manager keeps its
      // earlier values. Numeric values throw NumberFormatException if they are not integers after
      // property substitution.
      if (vDicKey != null) {
        vCounterMgr.setPropKeyCounterStorage(replaceSystemProps(vDicKey));
      }
      final String vStartValue = pAttributes.getValue("startValue");
      if (vStartValue != null) {
        vCounterMgr.setStartValue(Integer.parseInt(replaceSystemProps(vStartValue)));
      }
      final String vOffsetBySeries = pAttributes.getValue("offsetBySeries");
      if (vOffsetBySeries != null) {
        vCounterMgr.setOffsetBySeries(Integer.parseInt(replaceSystemProps(vOffsetBySeries)));
      }

      fDbDriver.addManager(vCounterMgr);
      return true;
    }
    return false;
  }
}
