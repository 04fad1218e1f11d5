/*
 * Reads one FolderBackupNode from the element it is started on: nodeId becomes the node id, and
 * path becomes its folder once system properties in it are replaced.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

/**
 * Reads a {@link FolderBackupNode}: &lt;... nodeId="files" path="/var/data/files"/&gt;.
 */
public class FolderBackupNodeLoader extends FragmentSaxHandlerBase implements IObjectLoader<IBackupNode> {

  protected FolderBackupNode fNode;

  @Override
  public IBackupNode getLoadedObject() {
    // Null until the root element has been read.
    return fNode;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fNode = new FolderBackupNode();
      fNode.setNodeId(pAttributes.getValue("nodeId"));
      fNode.setPath(Paths.get(replaceSystemProps(pAttributes.getValue("path"))));
      return true;
    }
    // Any element but the root gets false and builds nothing.
    return false;
  }
}
