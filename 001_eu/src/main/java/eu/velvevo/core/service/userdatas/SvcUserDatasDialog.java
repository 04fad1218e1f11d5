/*
 * Adds URI restriction and change events to the source-DAV dialog for user data. Source and
 * destination nodes whose URI the service's patterns reject throw an exception. After each
 * successful PUT, COPY, MOVE, DELETE and MKCOL run by the parent, a message with the affected URI
 * and a "write" or "delete" event is sent to the service's "me" community when a websocket frame
 * is set.
 */
package eu.velvevo.core.service.userdatas;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.util.HashMap;
import java.util.Map;

public class SvcUserDatasDialog extends SvcSrcDavDialog {

  public SvcUserDatasDialog(IService pService) {
    super(pService);
  }

  @Override
  protected int xLoadSource() throws Exception {
    int vStatus = super.xLoadSource();
    // Checked after the parent has loaded fSource; the message shows the requested path rather
    // than the resolved URI.
    if (!getService().isUriAllowed(fSource.getSrcUri()))
      throw new ScException("Uri not allowed: " + fParamPathRes);
    return vStatus;
  }

  @Override
  protected ISrcNode xGetDst(String pDstPath) throws Exception {
    ISrcNode vResult = super.xGetDst(pDstPath);
    if (!getService().isUriAllowed(vResult.getSrcUri()))
      throw new ScException("Destination uri not allowed: " + pDstPath);
    return vResult;
  }

  @Override
  public SvcUserDatas getService() {
    return (SvcUserDatas) fService;
  }

  @Override
  protected IDialog xDoPut() throws Exception {
    super.xDoPut();
    if (shouldDispatch())
      dispatch(fSource.getSrcUri(), "write");
    return this;
  }
  
  @Override
  protected IDialog xDoCopy() throws Exception {
    super.xDoCopy();
    if (shouldDispatch())
      dispatch(xGetDst(fParamPathDest).getSrcUri(), "write");
    return this;
  }
  
  @Override
  protected IDialog xDoMove() throws Exception {
    super.xDoMove();
    if (shouldDispatch()) {
      // A move reports the old URI as deleted, then the new one as written.
      dispatch(fSource.getSrcUri(), "delete");
      dispatch(xGetDst(fParamPathDest).getSrcUri(), "write");
    }
    return this;
  }
  
  @Override
  protected IDialog xDoDelete() throws Exception {
    super.xDoDelete();
    if (shouldDispatch()) 
      dispatch(fSource.getSrcUri(), "delete");
     return this;
  }
  
  @Override
  protected IDialog xDoMkcol() throws Exception {
    super.xDoMkcol();
    if (shouldDispatch()) 
      dispatch(xGetDst(fParamPathDest).getSrcUri(), "write");
    return this;
  }

  protected boolean shouldDispatch() {
    // Only results below 300 count: 201 or 204 dispatch, 404 or a result that is not a
    // HttpRespSimpleStatus do not.
    return getService().fWs != null
        && fDialogResult instanceof HttpRespSimpleStatus
        && ((HttpRespSimpleStatus) fDialogResult).getStatus() < 300;
  }

  protected void dispatch(String pSrcUri, String pEvent) {
    Map<String, Object> vMsg = new HashMap<String, Object>();
    // The frame fills the base fields with the service code before the URI and event are added.
    getService().fWs.initMsg(vMsg, getService().getSvcCode());
    vMsg.put("srcUri", pSrcUri);
    vMsg.put("evt", pEvent);
    getService().fMeCommunity.dispatchMsg(vMsg, null, null, this);
  }


}
