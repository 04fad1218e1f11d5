/*
 * Commits the draft of the item held in the dialog's itemSrcNode variable, then the draft of each
 * node found by an optional configured search. All commits happen inside one field-update bracket
 * taken from the workspace root node. initFromXml reads the continueIfFailed attribute and a
 * subCommitRequest child into fields, and execAction later relies on them, so configuration must
 * come before execution. On any error the bracket is cancelled and the failure is logged with the
 * root URI. The action then returns fContinueIfFailed instead of throwing.
 */
package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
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

public class DrfAction extends LcActionBase {

  /**
   * Returned by execAction when an error is caught; the true default lasts only until initFromXml
   * overwrites it from the attribute.
   */
  protected boolean fContinueIfFailed=true;
  /**
   * Stays null unless a subCommitRequest child was parsed, and while it is null only the root
   * draft is committed.
   */
  protected RequestEditable fSubCommitsMatch;
  
  @Override
  public boolean execAction( IDialog pDialog ) {
     IWspSrc vRootSrcNode = (IWspSrc) pDialog.getVar("itemSrcNode");
      
      try {
        IFieldsUpdaterAspect vUpdater = vRootSrcNode.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE);
        // If updates are already pending, the updater is dropped, so this action opens, ends or
        // cancels no bracket of its own.
        if(vUpdater != null && vUpdater.isUpdatesPending()) {
          vUpdater = null;
        }
        
        if(vUpdater != null) vUpdater.startUpdateFields();
        try {
          SrcFeatureDrf.commitDraft(vRootSrcNode);
          if(fSubCommitsMatch != null) {
              Iterator<ISearchResultRow> vResultIt = SrcFeatureSearch.executeSearch(fSubCommitsMatch, vRootSrcNode);
              if(vResultIt.hasNext()) {
                do { 
                  ISrcNode vSrcNode = vResultIt.next().getSrcNode();
                  
                  // In a do-while, continue jumps to the while test, so a conflict node is skipped
                  // and the loop carries on with the next row.
                  if(WspSrcUtil.isConflictUri(vSrcNode.getSrcUri())) {
                    continue;
                  }
                  
                  SrcFeatureDrf.commitDraft(vSrcNode);
                } while(vResultIt.hasNext());
              }
          }
        } catch(Throwable e) {
          // The bracket is cancelled rather than ended on any Throwable, Errors included, before
          // the wrapped error is rethrown.
          if(vUpdater != null) vUpdater.cancelUpdateFields();
          throw TunneledException.wrap(e);
        }
        if(vUpdater != null) vUpdater.endUpdateFields();
        
        return true;
      } catch(Exception e) {
        LogMgr.publishException(e, "Fail to commit draft for refUri : "+vRootSrcNode.getSrcUri());
        return fContinueIfFailed;
      }
    
  }

  @Override
  public void initFromXml( IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner ) {
    fContinueIfFailed=Options.isTrue(pAttributes.getValue("continueIfFailed"));
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement( String pUri, String pLocalName, String pQName, Attributes pAttrs ) throws Exception {
        if(pLocalName == "subCommitRequest") {
          RequestSaxHandler vHandler = new RequestSaxHandler();
          vHandler.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttrs);
          fSubCommitsMatch = vHandler.getRequest();
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());    
  }
  
}
