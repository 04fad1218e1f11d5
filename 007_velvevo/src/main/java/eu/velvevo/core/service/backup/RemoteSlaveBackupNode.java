/*
 * Acts as a backup node whose real work happens on a remote backup service reached over HTTP.
 * Lock-related steps complete at once. freezeDatas, backupDatas, deleteBackup and restore run on
 * the context's executor. They send a POST request, parse the JSON reply and, while the remote
 * side is still working, poll an info action every 3 seconds. The last remote status, step and
 * details are stored in a RemoteSessionDatas kept in the context params under the node id. That
 * lets a later step reuse what an earlier one learned.
 */
package eu.velvevo.core.service.backup;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RemoteSlaveBackupNode implements IBackupNode {

  /**
   * Last status, step and details reported by the remote service, kept per session so that
   * backupDatas and deleteBackup can skip requests when freezeDatas already saw the answer.
   */
  protected static class RemoteSessionDatas {
    protected IBackupInfo.EBackupStatus fPreviousStatus;
    protected EBackupStep fPreviousStep;
    protected String fPreviousDetails;
  }

  /**
   * Also the key under which this node's RemoteSessionDatas is stored in the context params.
   */
  protected String fNodeId;
  protected String fBackupSvcUrl;

  @Override
  public String getBackupNodeId() {
    return fNodeId;
  }

  @Override
  public void execBackupStep(final EBackupStep pStep, final IBackupContext pContext, final IBackupCallback pCallback) {
    switch (pStep) {
    // These steps end immediately without any remote call; remote work begins at freezeDatas.
    case lockWrite:
    case unlockWrite:
    case cancelLock:
      pCallback.stepDone(this);
      break;
    case freezeDatas:
      // Runs off the caller's thread, so the callback fires later from the executor thread.
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            RemoteSessionDatas vDatas = getOrCreateSessionDatas(pContext);
            // The first request starts the remote backup. Once it is building, polling switches to
            // the info action so that the backup is not added again.
            URL vUrl = buildUrl(SvcBackupDialog.CDACTION_AddBackup, pContext.getBackupId(), pContext, null);
            URL vWaitUrl = null;
            for (;;) {
              HttpURLConnection vCon = prepareConnection(vUrl);
              int vRespStatus = vCon.getResponseCode();
              if (vRespStatus != 200) {
                throwError(vDatas, vCon, vRespStatus);
              }
              fillBackupInfos(vDatas, vCon);
              // Decision on the remote state: available ends the step. Building at lockWrite or
              // freezeDatas polls again after 3 seconds. Building at backupDatas or unlockWrite
              // ends the step, since the freeze is past. Anything else reaches the throw below
              // with the remote details.
              switch (vDatas.fPreviousStatus) {
              case available:
                pCallback.stepDone(RemoteSlaveBackupNode.this);
                return;
              case building:
                switch (vDatas.fPreviousStep) {
                case lockWrite:
                case freezeDatas:
                  if (vWaitUrl == null) {
                    vWaitUrl = buildUrl(SvcBackupDialog.CDACTION_GetBackupInfo, pContext.getBackupId(), pContext, null);
                    vUrl = vWaitUrl;
                  }
                  // Fixed 3-second interval, with no limit on the number of polls.
                  Thread.sleep(3000);
                  continue;
                case backupDatas:
                case unlockWrite:
                  pCallback.stepDone(RemoteSlaveBackupNode.this);
                  return;
                case cancelLock:
                case deleteBackup:
                  // This break leaves only the inner switch. Control falls into case deleted and
                  // then reaches the throw.
                  break;
                }
              case deleted:
                break;
              }
              throw LogMgr.newException("Remote backup failed : " + vDatas.fPreviousDetails);
            }
          } catch (Throwable e) {
            pCallback.stepFailed(RemoteSlaveBackupNode.this, LogMgr.getMessage(e));
          }
        }
      });
      break;
    case backupDatas: {
      // Uses the status stored by freezeDatas. If isBackupEnded already returns false (remote
      // status available), the step ends without a request.
      RemoteSessionDatas vDatas = getOrCreateSessionDatas(pContext);
      if (!isBackupEnded(vDatas)) {
        pCallback.stepDone(this);
        break;
      }
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Polls the info action every 3 seconds until isBackupEnded returns false, which
            // happens once the remote status is available. Failure states make isBackupEnded
            // throw, which ends in stepFailed.
            URL vUrl = buildUrl(SvcBackupDialog.CDACTION_GetBackupInfo, pContext.getBackupId(), pContext, null);
            for (;;) {
              HttpURLConnection vCon = prepareConnection(vUrl);
              int vRespStatus = vCon.getResponseCode();
              if (vRespStatus != 200) {
                throwError(vDatas, vCon, vRespStatus);
              }
              fillBackupInfos(vDatas, vCon);
              if (!isBackupEnded(vDatas)) {
                pCallback.stepDone(RemoteSlaveBackupNode.this);
                return;
              }
              Thread.sleep(3000);
            }
          } catch (Throwable e) {
            pCallback.stepFailed(RemoteSlaveBackupNode.this, LogMgr.getMessage(e));
          }
        }
      });
      break;
    }
    case deleteBackup: {
      RemoteSessionDatas vDatas = getOrCreateSessionDatas(pContext);
      // A backup already known to be deleted ends the step without a request.
      if (vDatas.fPreviousStatus == IBackupInfo.EBackupStatus.deleted) {
        pCallback.stepDone(this);
        break;
      }
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            URL vUrl = buildUrl(SvcBackupDialog.CDACTION_DeleteBackup, pContext.getBackupId(), pContext, null);
            HttpURLConnection vCon = prepareConnection(vUrl);
            int vRespStatus = vCon.getResponseCode();
            // A 404 is accepted as success, so a backup already missing on the remote side counts
            // as deleted.
            if (vRespStatus != HttpURLConnection.HTTP_NOT_FOUND && vRespStatus != 200) {
              throwError(vDatas, vCon, vRespStatus);
            }
            pCallback.stepDone(RemoteSlaveBackupNode.this);
          } catch (Throwable e) {
            pCallback.stepFailed(RemoteSlaveBackupNode.this, LogMgr.getMessage(e));
          }
        }
      });
      break;
    }
    default:
      throw new ScException("Step unkown : " + pStep);
    }
  }

  @Override
  public void execRestoreStep(final ERestoreStep pStep, final IBackupContext pContext, final IBackupCallback pCallback) {
    switch (pStep) {
    // These restore steps end at once. buildUrl sends catchUp=false with the restore request, so
    // the remote service does not catch up itself.
    case lock:
    case unlock:
    case catchUp:
      pCallback.stepDone(this);
      break;
    case restore:
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            // The first request starts the restore. While it is pending, polling switches to the
            // last-restore-info action, which is sent without a backup id.
            URL vUrl = buildUrl(SvcBackupDialog.CDACTION_RestoreBackup, pContext.getBackupId(), pContext, null);
            URL vWaitUrl = null;
            for (;;) {
              HttpURLConnection vCon = prepareConnection(vUrl);
              int vRespStatus = vCon.getResponseCode();
              if (vRespStatus != 200) {
                // Unlike throwError, this leaves the session data untouched. A failure while
                // reading the body propagates to the catch below.
                ScException vError = LogMgr.newException("Remote server response failed : " + vRespStatus);
                if (vCon.getContentLengthLong() > 0) {
                  LogMgr.addMessage(vError, readResult(vCon).toString());
                }
                throw vError;
              }
              Map<?, ?> vResult = (Map<?, ?>) new JsonParser().parseValue(readResult(vCon));
              // A missing or unknown status makes valueOf throw, which is reported as stepFailed.
              IRestoreInfo.ERestoreStatus vSt = IRestoreInfo.ERestoreStatus.valueOf((String) vResult.get("status"));
              switch (vSt) {
              case pending:
                if (vWaitUrl == null) {
                  vWaitUrl = buildUrl(SvcBackupDialog.CDACTION_GetLastRestoreInfo, null, pContext, null);
                  vUrl = vWaitUrl;
                }
                Thread.sleep(3000);
                continue;
              case failed:
                throw LogMgr.newException((String) vResult.get("details"));
              case done:
                pCallback.stepDone(RemoteSlaveBackupNode.this);
                return;
              default:
                throw new ScException("Restore status unknown: " + vSt);
              }
            }
          } catch (Throwable e) {
            pCallback.stepFailed(RemoteSlaveBackupNode.this, LogMgr.getMessage(e));
          }
        }
      });
      break;
    default:
      throw new ScException("Step unkown : " + pStep);
    }
  }

  /**
   * Ignores the context here. Being protected and taking the context, it lets a subclass choose
   * the URL per session.
   */
  protected String getBackupSvcUrl(IBackupContext pContex) {
    return fBackupSvcUrl;
  }

  public void setNodeId(String pNodeId) {
    fNodeId = pNodeId;
  }

  public void setBackupSvcUrl(String pBackupSvcUrl) {
    fBackupSvcUrl = pBackupSvcUrl;
  }

  /**
   * Creates the node's session data on the first step that needs it and stores it in the context
   * params, so that later steps of the same session get the same instance.
   */
  protected RemoteSessionDatas getOrCreateSessionDatas(IBackupContext pContext) {
    RemoteSessionDatas vDatas = (RemoteSessionDatas) pContext.getParams().get(fNodeId);
    if (vDatas == null) {
      vDatas = new RemoteSessionDatas();
      pContext.getParams().put(fNodeId, vDatas);
    }
    return vDatas;
  }

  /**
   * Builds the base URL followed by '?' and the query. For a delete, the query holds cdaction,
   * backupId and waitForCompletion=true. backupId is omitted when null, as for the
   * last-restore-info poll.
   */
  protected URL buildUrl(String pCdAction, String pBackupId, IBackupContext pContext, Map<String, Object> pOptions) throws Exception {
    HParamsQueryString vQs = new HParamsQueryString();
    vQs.hAddParam("cdaction", pCdAction);
    if (pBackupId != null)
      vQs.hAddParam("backupId", pBackupId);
    if (pCdAction.equals(SvcBackupDialog.CDACTION_RestoreBackup)) {
      vQs.hAddParam("catchUp", "false");
    }
    if (pCdAction.equals(SvcBackupDialog.CDACTION_DeleteBackup)) {
      vQs.hAddParam("waitForCompletion", "true");
    }
    if (pOptions != null) {
      vQs.hAddParam("options", CdmSerializer.serializeCdmObject(pOptions, null).toString());
    }
    String vUrl = getBackupSvcUrl(pContext);
    // The extra 50 characters only size the buffer for the query.
    StringBuilder vSb = new StringBuilder(vUrl.length() + 50).append(vUrl).append('?');
    vQs.appendTo(vSb);
    return new URL(vSb.toString());
  }

  protected void throwError(RemoteSessionDatas pDatas, HttpURLConnection pCon, int pRespStatus) throws Exception {
    // Clears the stored state so that later steps do not act on a status from before the failure.
    // deleteBackup, for example, then sends its request.
    pDatas.fPreviousStatus = null;
    pDatas.fPreviousStep = null;
    pDatas.fPreviousDetails = null;
    ScException vError = LogMgr.newException("Remote server response failed : " + pRespStatus);
    if (pCon.getContentLengthLong() > 0) {
      // A failure to read the error body is dropped through LogMgr.removeException, so the HTTP
      // status error is still the one thrown.
      try {
        LogMgr.addMessage(vError, readResult(pCon).toString());
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    throw vError;
  }

  protected StringBuilder readResult(HttpURLConnection pCon) throws Exception {
    Reader vReader = new InputStreamReader(pCon.getInputStream(), StandardCharsets.UTF_8);
    return StreamUtils.buildString(vReader, pCon.getContentLength());
  }

  protected void fillBackupInfos(RemoteSessionDatas pDatas, HttpURLConnection pCon) throws Exception {
    // Expects a JSON object reply. status is required and must be an EBackupStatus name. step is
    // optional and becomes null when absent.
    Map<?, ?> vResult = (Map<?, ?>) new JsonParser().parseValue(readResult(pCon));
    pDatas.fPreviousStatus = IBackupInfo.EBackupStatus.valueOf((String) vResult.get("status"));
    String vStep = (String) vResult.get("step");
    pDatas.fPreviousStep = vStep != null ? EBackupStep.valueOf(vStep) : null;
    pDatas.fPreviousDetails = (String) vResult.get("details");
  }

  /**
   * Returns true while the remote backup is still building at backupDatas, lockWrite, freezeDatas
   * or unlockWrite. It returns false once the backup is available. For deleted, or for building at
   * cancelLock or deleteBackup, it throws with the remote details.
   */
  protected boolean isBackupEnded(RemoteSessionDatas pDatas) {
    switch (pDatas.fPreviousStatus) {
    case building:
      switch (pDatas.fPreviousStep) {
      case backupDatas:
      case lockWrite:
      case freezeDatas:
        return true;
      case cancelLock:
      case deleteBackup:
        break;
      case unlockWrite:
        return true;
      }
      break;
    case available:
      return false;
    case deleted:
      break;
    }
    throw LogMgr.newException("Remote backup failed : " + pDatas.fPreviousDetails);
  }

  protected HttpURLConnection prepareConnection(URL pUrl) throws IOException {
    // Opens a new connection for each request and disables caching, so each poll reaches the
    // server.
    HttpURLConnection vCon = (HttpURLConnection) pUrl.openConnection();
    vCon.setAllowUserInteraction(false);
    vCon.setUseCaches(false);
    vCon.setDoInput(true);
    // POST: the slave's backup service runs by GET only its safe actions.
    vCon.setRequestMethod("POST");
    return vCon;
  }

}
