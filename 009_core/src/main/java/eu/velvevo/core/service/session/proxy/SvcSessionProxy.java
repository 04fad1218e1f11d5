/*
 * Exposes the session manager of a service in a sibling universe as this service's own. The loader
 * sets the sibling universe code and service code. The first getSessionMgr call looks both up and
 * caches the manager, and later calls return the cached one.
 */
package eu.velvevo.core.service.session.proxy;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;
import eu.velvevo.core.universe.IUniverse;

public class SvcSessionProxy extends SvcBase implements ISessionMgrHandler<ISession>{

	protected ISessionMgr<ISession> fSessionMgr = null;
	
	protected String fUniverse;
	protected String fService;

	@Override
	public ISessionMgr<ISession> getSessionMgr(){
		// Lookup is lazy, so the sibling universe and service need exist only when a manager is
		// first requested.
		if (fSessionMgr == null){
			IUniverse vUnivers = (IUniverse)getUniverse().getSiblingUniverses().get(fUniverse);
			ISessionMgrHandler<ISession> vSvc = (ISessionMgrHandler<ISession>)vUnivers.getService(fService);
			fSessionMgr = vSvc.getSessionMgr();
		}
		return fSessionMgr;
	}
	
	@Override
	public ISvcDialog newDialog(){
		return null;
	}
	
	public void setSiblingUniverseCd(String pCode){
		fUniverse = pCode;
	}

	public void setSiblingSvc(String pCode){
		fService = pCode;
	}
}
