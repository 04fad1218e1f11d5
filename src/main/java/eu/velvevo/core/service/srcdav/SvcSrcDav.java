package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.lang.reflect.Constructor;

import javax.servlet.http.HttpServletResponse;

/**
 * WebDAV access to a tree of source nodes (its source system): the path after the service in the
 * request is the URI of a node of the tree (see {@link SvcSrcDavDialog}).
 */
public class SvcSrcDav extends SvcBase {

  /**
   * Set by SvcSrcDavLoader at the end of its source element.
   */
  protected ISrcSystem fSrcSystem;

  /** Constructor (IService) of the dialogs of this service. */
  protected Constructor<? extends SvcSrcDavDialog> fDialogConstructor;

  /** Status answered when the node read (GET, HEAD, PROPFIND) does not exist. */
  protected int fHttpCodeOnSrcStNone = HttpServletResponse.SC_NOT_FOUND;

  /**
   * The default dialog class is checked here, so a missing constructor fails when the service is
   * built and is rethrown unchecked.
   */
  public SvcSrcDav() {
    try {
      setDialogClass(SvcSrcDavDialog.class);
    } catch (NoSuchMethodException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The class of the dialogs of this service, a SvcSrcDavDialog with a public constructor taking the
   * service.
   */
  public void setDialogClass(Class<? extends SvcSrcDavDialog> pDialogClass) throws NoSuchMethodException {
    // getConstructor matches only a public constructor whose parameter type is exactly IService;
    // one taking a SvcSrcDav is not found.
    fDialogConstructor = pDialogClass.getConstructor(IService.class);
  }

  @Override
  public ISvcDialog newDialog() {
    try {
      // A new dialog for each request. A failure of the constructor, including one thrown by the
      // dialog itself, is rethrown unchecked.
      return fDialogConstructor.newInstance(this);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The root of the tree served to the dialog pDialog: here the start node of the source system.
   */
  public ISrcNode getSrcRoot(IDialog pDialog) throws Exception {
    // A subclass may serve another root for each dialog; the dialog keeps the root it gets.
    return fSrcSystem.getStartSrcNode();
  }

  public ISrcSystem getSrcSystem() {
    return fSrcSystem;
  }

  public void setSrcSystem(ISrcSystem pSrcSystem) {
    fSrcSystem = pSrcSystem;
  }

  public int getHttpCodeOnSrcStNone() {
    return fHttpCodeOnSrcStNone;
  }

  public void setHttpCodeOnSrcStNone(int pHttpCode) {
    fHttpCodeOnSrcStNone = pHttpCode;
  }
}
