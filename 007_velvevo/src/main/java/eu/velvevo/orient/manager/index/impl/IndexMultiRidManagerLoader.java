/*
 * Applies XML attributes to a named IndexMultiRidStMgr. The root element's name selects an
 * existing manager of that type or a new one, optional attributes adjust it, and the manager is
 * then registered with the driver.
 */
package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import org.xml.sax.Attributes;

/**
 * Charge partiellement la conf de l'index en base.
 */
public class IndexMultiRidManagerLoader extends ManagerLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      String vIndexName = replaceSystemProps(pAttributes.getValue("name"));
      IStManager vStMgr = fDbDriver.getManager(vIndexName);
      IndexMultiRidStMgr<?> vIndexMgr;
      // A manager found under the name but of another type is ignored, and a new multi rid index
      // manager is built.
      if(vStMgr != null && vStMgr instanceof IndexMultiRidStMgr) {
        vIndexMgr = (IndexMultiRidStMgr<?>)vStMgr;
      } else {
        vIndexMgr = new IndexMultiRidStMgr<>(vIndexName, fDbDriver);
      }

      // Settings apply only when their attribute is present, so a reused manager keeps its
      // previous values. The struct id alone skips system property substitution and must resolve
      // to a StructTree.
      String vFullStructId = pAttributes.getValue("treeFullStructId");
      if(vFullStructId != null) {
        vIndexMgr.setStructTree((StructTree<?>)StructProvider.getStructByFullId(vFullStructId));
      }
      
      String vDicKey = pAttributes.getValue("dictionaryKey");
      if(vDicKey != null) {
        vIndexMgr.setIndexRidKey(replaceSystemProps(vDicKey));
      }
      String vClusterName = pAttributes.getValue("clusterName");
      if(vClusterName != null) {
        vIndexMgr.setTreeClusterName(replaceSystemProps(vClusterName));
      }
      fDbDriver.addManager(vIndexMgr);
      return true;
    }
    return false;
  }
}
