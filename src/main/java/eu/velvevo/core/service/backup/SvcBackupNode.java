package eu.velvevo.core.service.backup;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * A service holding one backup node that is not a service itself (e.g. a
 * {@link RemoteSlaveBackupNode}), so that a backup service can name it by its code.
 */
public class SvcBackupNode extends SvcBase {

  protected IBackupNode fNode;

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // A backup service finds the node by adapting this service to IBackupNode. This returns null
    // until setNode is called.
    if (pInterface == IBackupNode.class) return (T) fNode;
    return super.getAdapted(pInterface);
  }

  /** No dialog. */
  @Override
  public ISvcDialog newDialog() {
    // The service answers no request and only carries the node.
    return null;
  }

  public void setNode(IBackupNode pNode) {
    fNode = pNode;
  }
}
