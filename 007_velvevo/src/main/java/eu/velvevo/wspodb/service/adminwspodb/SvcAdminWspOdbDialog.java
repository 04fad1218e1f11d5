/*
 * Checks the content trees stored in the service's database and keeps the outcome as one log
 * message for the HTTP response. SvcAdminWspOdbReader fills fParamProps from the request.
 * xExecuteDialog then checks the permission and runs checkTree inside the thread-local database's
 * callInLock. checkTree picks the trees to check: every qualifying record of the "roots" cluster,
 * one referenced record, or each element of a collection. For each tree it calls checkTreeNode,
 * which walks the child links depth-first and adds problems to a shared report. The final message
 * lands in fMessageException, which SvcAdminWspOdbSender turns into a status code; fTreeWarning
 * carries each element's warning flag back through the collection case.
 */
package eu.velvevo.wspodb.service.adminwspodb;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

public class SvcAdminWspOdbDialog extends SvcDialogBase {

  public static final String CDACTION_CheckTree = "CheckTree";

  /**
   * Outcome read by the sender: Info when all checked trees pass, Warning when any problem was
   * reported, or the message built from a caught exception. When params are neither null, String
   * nor Collection, nothing sets it here.
   */
  protected ILogMsg fMessageException;

  /**
   * Null checks every root; a String is a record reference; a Collection holds such values,
   * checked one by one.
   */
  protected Object fParamProps;

  /** True when the last checkTree call left a Warning in fMessageException. */
  private boolean fTreeWarning;

  public SvcAdminWspOdbDialog(SvcAdminWspOdb pService) {
    super(pService);
  }

  public Object getParamProps() {
    return fParamProps;
  }

  public void setParamProps(Object pProps) {
    fParamProps = pProps;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A params initializer declared in the exec frame wins; otherwise the singleton reader parses
    // the "props" request parameter.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminWspOdbReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Same fallback rule for the result sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminWspOdbSender.SINGLETON;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_CheckTree;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Stays this dialog in the CheckTree case, so the sender reads this dialog's
    // fMessageException.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      if (CDACTION_CheckTree.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          // Enforced only under enhanced security; anything it throws is caught below and becomes
          // the response message.
          getUniverse().checkPermission(SvcAdminWspOdb_Perms.CheckTree);
        }
        IDatabase vDb = ((SvcAdminWspOdb) fService).getDbDriver().getThreadLocalDatabase();
        // The check runs inside the database's callInLock, so the whole tree walk happens within
        // one locked call.
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            checkTree(fParamProps);
            return null;
          }
        }, false);
      } else {
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // Any exception, including the ScException thrown by checkTree for a bad reference, replaces
      // the report and is also published to the log.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  /**
   * Sets fMessageException for the given params and, on problems, sets fTreeWarning. It calls
   * itself again for each element of a Collection.
   */
  protected void checkTree(Object pParamProps) {
    IDbDriver vDbDriver = ((SvcAdminWspOdb) fService).getDbDriver();
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();
    if (pParamProps == null) {
      StringBuilder vMsg = new StringBuilder();
      boolean vOk = true;
      // Records that are not IRecordStruct, or whose struct is not SRC_CONTENT_ID, are skipped
      // without a report line.
      for (ORecordInternal<?> vRec : vDb.browseCluster("roots")) {
        if (vRec instanceof IRecordStruct) {
          IRecordStruct<?> vR = (IRecordStruct<?>) vRec;
          if (vR.getValue().getStruct() == WspOdbTypes.SRC_CONTENT_ID) {
            IValueSrcContent<?> vSrc = (IValueSrcContent<?>) vR.getValue();
            vMsg.append("\n-- Check tree report for Node : ").append(vSrc.getExtension(WspOdbTypes.SCID));
            vMsg.append(" (").append(vR.getIdentity()).append(")\n");
            // The &= operator still calls checkTreeNode after a failure, so every root is checked
            // and reported; vOk stays false once any root fails.
            vOk &= checkTreeNode(vSrc, new StringBuilder(), vMsg);
          }
        }
      }
      // An empty "roots" cluster leaves vOk true and yields an OK report with empty details.
      if (!vOk) {
        fMessageException = new LogMsg("Check all trees report : Warnings", ILogMsg.LogType.Warning);
        fTreeWarning = true;
        fMessageException.setDetails(vMsg.toString());
      } else {
        fMessageException = new LogMsg("Check all trees report : OK", ILogMsg.LogType.Info);
        fMessageException.setDetails(vMsg.toString());
      }
    } else {
      if (pParamProps instanceof String) {
        // Each of the three checks that follow throws ScException, which xExecuteDialog catches
        // and turns into the message.
        ORecordInternal<?> vRec = getRecordByRef((String) pParamProps, vDb);
        if (vRec == null) {
          throw new ScException("Record not found : " + pParamProps);
        }
        if (!(vRec instanceof IRecordStruct)) {
          throw new ScException("Record is not a RecordStruct type : " + pParamProps);
        }
        @SuppressWarnings("unchecked")
        IRecordStruct<IValue<?>> vRecS = (IRecordStruct<IValue<?>>) vRec;
        if (!(vRecS.getValue() instanceof IValueSrcContent)) {
          throw new ScException("Record is not a IValueSrcContent : " + pParamProps);
        }
        StringBuilder vMsg = new StringBuilder();
        boolean vOk = checkTreeNode((IValueSrcContent<?>) vRecS.getValue(), new StringBuilder(), vMsg);
        if (!vOk) {
          // The %s placeholder receives the reference string pParamProps.
          fMessageException = new LogMsg("Check tree report for Node : %s", ILogMsg.LogType.Warning, pParamProps);
          fTreeWarning = true;
          fMessageException.setDetails(vMsg.toString());
        } else {
          fMessageException = new LogMsg("Check tree report for Node : %s : OK", ILogMsg.LogType.Info, pParamProps);
          fMessageException.setDetails(vMsg.toString());
        }
      } else if (pParamProps instanceof Collection) {
        // Each element goes through checkTree again. The first element's Warning is the one sent,
        // else the last element's report.
        ILogMsg vFirstWarning = null;
        for (Object vSubProps : (Collection<?>) pParamProps) {
          // Reset before each element so the flag reflects only that element's check. Example:
          // elements [A, B, C] where B warns and C passes: B's Warning is kept and sent. If none
          // warn, C's report stays, and an empty collection leaves fMessageException unchanged.
          fTreeWarning = false;
          checkTree(vSubProps);
          if (fTreeWarning && vFirstWarning == null) {
            vFirstWarning = fMessageException;
          }
        }
        if (vFirstWarning != null) {
          fMessageException = vFirstWarning;
          fTreeWarning = true;
        }
      }
    }
  }

  protected ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb) {
    return ((SvcAdminWspOdb) fService).getSvcDbDriver().getRecordByRef(pRefRecord, pDb);
  }

  /**
   * Returns false when any descendant link shows a problem, after adding one line per problem to
   * pMsg. pPath is shared across the recursion and holds "/key" segments from the root, e.g.
   * "/a/b".
   */
  protected boolean checkTreeNode(IValueSrcContent<?> pNode, StringBuilder pPath, StringBuilder pMsg) {
    boolean vResult = true;
    Map<String, IValueLink> vChMap = pNode.getChildrenLinkMap();
    if (vChMap != null) {
      for (Map.Entry<String, IValueLink> vEntry : vChMap.entrySet()) {
        // Restored in finally, so each sibling starts from the parent's path even after an
        // exception. Example: pPath "/a" with key "b" becomes "/a/b" for this child, then goes
        // back to "/a".
        int vLenPath = pPath.length();
        try {
          pPath.append('/').append(vEntry.getKey());
          IValueLink vLnk = vEntry.getValue();
          // The tests run in this order: invalid RID, missing record, null value, value that is
          // not IValueSrcContent, then name mismatch. Only the first failing test is reported for
          // a child.
          if (vLnk.getLinkedId().isValid()) {
            IRecordStruct<? extends IValue<?>> vCh = vLnk.getLinked();
            if (vCh != null) {
              if (vCh.getValue() == null) {
                vResult = false;
                pMsg.append("Child node is a Null record : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'\n");
              } else {
                if (vCh.getValue() instanceof IValueSrcContent) {
                  IValueSrcContent<?> vChSrc = (IValueSrcContent<?>) vCh.getValue();
                  // Links of struct LINK_SRC_HASCHILD_LN skip the name test; any other link needs
                  // the child's content name to equal its map key.
                  if ((Object) vLnk.getStruct() == WspOdbTypes.LINK_SRC_HASCHILD_LN) {
                    vResult &= checkTreeNode(vChSrc, pPath, pMsg);
                  } else {
                    if (vChSrc.getContentName().equals(vEntry.getKey())) {
                      vResult &= checkTreeNode(vChSrc, pPath, pMsg);
                    } else {
                      // A name mismatch is reported, but the walk still descends into that child.
                      vResult = false;
                      pMsg.append("Child node has not the same name : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'. SubNode contentName : '").append(vChSrc.getContentName()).append("' with RID '").append(vCh.getIdentity()).append("'\n");
                      vResult &= checkTreeNode(vChSrc, pPath, pMsg);
                    }
                  }
                } else {
                  vResult = false;
                  pMsg.append("Child node is not a IValueSrcContent : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'\n");
                }
              }
            } else {
              vResult = false;
              pMsg.append("Child record not found : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'\n");
            }
          } else {
            vResult = false;
            pMsg.append("Link child with invalid RID : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'\n");
          }
        } catch (Exception e) {
          // A failure on one child is reported and published, and the loop goes on with the next
          // sibling.
          vResult = false;
          pMsg.append("Check child failed : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("' : ").append(e.getMessage()).append("'\n");
          LogMgr.publishException(e);
        } finally {
          pPath.setLength(vLenPath);
        }
      }
    }
    return vResult;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }
}
