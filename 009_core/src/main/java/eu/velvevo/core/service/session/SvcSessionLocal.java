/*
 * Runs a local session manager as a service and, when a WebSocket exec frame is set, pushes
 * session-end events to connected clients. startSvc gives the manager the universe's user manager
 * and logger. It looks up the exec frame from its code and registers this service as an
 * activity-log enricher only if that frame exists, then starts the manager. The manager then calls
 * enrichLogAct for logged session actions. For an external logout or a timeout, a JSON message
 * goes to every WebSocket client whose sessionId property matches the session.
 */
package eu.velvevo.core.service.session;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;
import eu.velvevo.core.session.local.SessionLocal;
import eu.velvevo.core.session.local.SessionLocalMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SvcSessionLocal extends SvcBase implements ISessionMgrHandler<SessionLocal>, ISessionMgr.IEnrichActLog{

	/**
	 * Set by the loader from the wsExecFrame attribute; null means clients are never notified.
	 */
	protected String fWsExecFrameCd;
	protected IExecFrameWsServer fWs;
	
	/**
	 * Created with the service so the loader can configure its limits before startSvc runs.
	 */
	protected SessionLocalMgr<SessionLocal> fSessionMgr = new SessionLocalMgr<>();

	@Override
	public SessionLocalMgr<SessionLocal> getSessionMgr(){
		return fSessionMgr;
	}
	
	@Override
	public ISvcDialog newDialog(){
		return null;
	}
	
	@Override
	public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps){
		fSessionMgr.setUserMgr(fUnivers.getUserMgr());
		fSessionMgr.setParentLogger(fUnivers);
		if (fWsExecFrameCd != null) {
			// The cast assumes the frame under this code is a WebSocket server; a null result
			// leaves the enricher unregistered, so enrichLogAct never runs without fWs.
			fWs = (IExecFrameWsServer)getUniverse().getExecFrame(fWsExecFrameCd);
			if(fWs != null) {
				fSessionMgr.addEnrichActLog(this);
			}
		}
		
		fSessionMgr.start();
	}
	
	@Override
	public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps){
		fSessionMgr.stop();
	}

	@Override
	public Object[] enrichLogAct(ISession pSession, IActLogType pType, Object[] pProps) {
		// Other log types pass straight through; the props array is returned unchanged in every
		// case, so the only effect here is the client notification.
		if ( pType == ISession.ACTLOGTYPE_sessionLogoutExternal || pType == ISession.ACTLOGTYPE_sessionTimeout ) {
			Map<String, Object> vMsg = new HashMap<String, Object>();
			fWs.initMsg(vMsg, "session");
			vMsg.put("evt", pType.getIRI());
			// Serialized once and sent as the same string to every matching client.
			String vStrMsg = JsonSerializer.stringify(vMsg);
			for(IWsEndPointClient vEndPoint : fWs.getClIdMap().values()) {
				// Objects.equals lets clients with no sessionId property be skipped without error.
				if( Objects.equals(vEndPoint.getProperty("sessionId"), pSession.getSessionId())) {
					vEndPoint.sendMsg(vStrMsg);
				}
			}
		}
		return pProps;
	}
	
}
