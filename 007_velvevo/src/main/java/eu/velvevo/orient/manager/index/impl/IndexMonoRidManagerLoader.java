/*
 * Configures a named IndexMonoRidStMgr from the root element of its XML configuration. It reuses a
 * manager already registered under that name or creates a new one, then registers it with the
 * driver.
 */
package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import org.xml.sax.Attributes;

public class IndexMonoRidManagerLoader extends ManagerLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      final String vIndexName = replaceSystemProps(pAttributes.getValue("name"));
      final IStManager vStMgr = fDbDriver.getManager(vIndexName);
      final IndexMonoRidStMgr<?> vIndexMgr;
      // A manager of another type registered under this name is not reused, and a fresh index
      // manager is built instead.
      if (vStMgr != null && vStMgr instanceof IndexMonoRidStMgr) {
        vIndexMgr = (IndexMonoRidStMgr<?>)vStMgr;
      } else {
        vIndexMgr = new IndexMonoRidStMgr<>(vIndexName, fDbDriver);
      }

      final String vFullStructId = pAttributes.getValue("treeFullStructId");
      if (vFullStructId != null) {
        // The struct id is used as written, without system property substitution. The struct it
        // resolves to must be a StructTree, or the cast throws ClassCastException.
        vIndexMgr.setStructTree((StructTree<?>)StructProvider.getStructByFullId(vFullStructId));
      }

      final String vDicKey = pAttributes.getValue("dictionaryKey");
      if (vDicKey != null) {
        vIndexMgr.setIndexRidKey(replaceSystemProps(vDicKey));
      }
      final String vClusterName = pAttributes.getValue("clusterName");
      if (vClusterName != null) {
        vIndexMgr.setTreeClusterName(replaceSystemProps(vClusterName));
      }
      fDbDriver.addManager(vIndexMgr);
      return true;
    }
    return false;
  }
}
