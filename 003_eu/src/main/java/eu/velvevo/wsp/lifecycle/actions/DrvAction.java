/*
 * Moves the item held in the dialog's itemSrcNode variable, and optionally each node found by a
 * configured search, to one target state. The target state chooses between
 * SrcFeatureDrv.markOverrideDone and SrcFeatureDrv.deleteOverridenContent. Both calls run inside a
 * field-update bracket taken from the workspace root node, which is started only when no updates
 * are pending. initFromXml sets continueIfFailed, the target state and the subTargetStateRequest
 * child before execAction uses them. On failure the bracket is cancelled, the error is logged with
 * the root URI, and the action returns fContinueIfFailed.
 */
package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drv.SrcFeatureDrv;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.RequestSaxHandler;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LcActionBase;

import java.util.Iterator;

import org.xml.sax.Attributes;

public class DrvAction  extends LcActionBase {

  protected boolean fContinueIfFailed=true;
  /**
   * Applies to every node when the targetState attribute is absent; deleteDrvOverride selects the
   * content-deletion path instead.
   */
  protected DrvActionStates fTargetState = DrvActionStates.markOverrideDone;
  protected RequestEditable fSubTargetStateRequest;

  protected enum DrvActionStates {
    deleteDrvOverride, markOverrideDone
  }
  
  @Override
  public boolean execAction( IDialog pDialog ) {
    IWspSrc vRootSrcNode = (IWspSrc) pDialog.getVar("itemSrcNode");
      
      try {
        IFieldsUpdaterAspect vUpdater = vRootSrcNode.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE);
        if(vUpdater != null && vUpdater.isUpdatesPending()) {
          vUpdater = null;
        } else if(vUpdater != null) {
          vUpdater.startUpdateFields();
        }

        try {
          if(DrvActionStates.markOverrideDone.equals(fTargetState)) {
            SrcFeatureDrv.markOverrideDone(vRootSrcNode);
          } else {
            SrcFeatureDrv.deleteOverridenContent(vRootSrcNode);
          }
          if(fSubTargetStateRequest != null) {
              Iterator<ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(fSubTargetStateRequest, vRootSrcNode);
              if(vResultIt.hasNext()) {
                do {
                  ISrcNode vSrcNode = vResultIt.next().getSrcNode();

                  // The same choice made for the root is repeated for each row; unlike the commit
                  // action, conflict URIs are not filtered out here.
                  if(DrvActionStates.markOverrideDone.equals(fTargetState)) {
                    SrcFeatureDrv.markOverrideDone(vSrcNode);
                  } else {
                    SrcFeatureDrv.deleteOverridenContent(vSrcNode);
                  }
                } while(vResultIt.hasNext());
              }
          }
        } catch(Throwable e) {
          if(vUpdater != null) vUpdater.cancelUpdateFields();
          throw TunneledException.wrap(e);
        }
        if(vUpdater != null) vUpdater.endUpdateFields();

        return true;
      } catch(Exception e) {
        LogMgr.publishException(e, "Fail to change drf state for refUri : "+vRootSrcNode.getSrcUri());
        return fContinueIfFailed;
      }

  }

  @Override
  public void initFromXml( IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner ) {
    fContinueIfFailed=Options.isTrue(pAttributes.getValue("continueIfFailed"));
    if(pAttributes.getValue("targetState") != null) {
      // valueOf needs an exact constant name, for example deleteDrvOverride; any other text throws
      // IllegalArgumentException out of initFromXml.
      fTargetState = DrvActionStates.valueOf(pAttributes.getValue("targetState"));
    }
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement( String pUri, String pLocalName, String pQName, Attributes pAttrs ) throws Exception {
        // Only an element with this local name is turned into a request; other local names produce
        // none.
        if(pLocalName == "subTargetStateRequest") {
          RequestSaxHandler vHandler = new RequestSaxHandler();
          vHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttrs);
          fSubTargetStateRequest = vHandler.getRequest();
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());    
  }
  
}
