/*
 * Builds a RemoteSlaveBackupNode from an XML fragment as SAX start events arrive. The root element
 * creates the node and takes its id from nodeId. A remoteSvc element sets the service URL after
 * system properties are replaced. initProperty elements are passed to setInitProperty.
 * getLoadedObject returns the node once parsing is done.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

public class RemoteSlaveBackupNodeLoader extends FragmentSaxHandlerBase implements IObjectLoader<IBackupNode> {

  protected RemoteSlaveBackupNode fNode;

  @Override
  public IBackupNode getLoadedObject() {
    return fNode;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fNode = new RemoteSlaveBackupNode();
      fNode.setNodeId(pAttributes.getValue("nodeId"));
    } else if (pLocalName == "remoteSvc") {
      fNode.setBackupSvcUrl(replaceSystemProps(pAttributes.getValue("url")));
    } else if (pLocalName == "initProperty") {
      setInitProperty(pAttributes);
    }
    return false;
  }

}
