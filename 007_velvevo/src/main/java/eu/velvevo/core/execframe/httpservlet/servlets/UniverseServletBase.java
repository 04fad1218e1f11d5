/*
 * Base for servlets bound to one universe and, optionally, one exec frame. init reads the universe
 * code (servlet parameter first, then context parameter) and the exec frame code, then looks the
 * universe up in the list InitAppContextListener publishes and the exec frame inside that
 * universe. Lookup failures are only logged, leaving the fields null. Subclasses call
 * xOpenAuthSession and xCloseAuthSession as a pair around each request; together they set and
 * clear the thread's current user.
 */
package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.universe.IUniverse;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UniverseServletBase extends ServletBase {
	public static final String INITPARAM_KEY_UniverseCode = "UniverseCode";
	public static final String INITPARAM_KEY_ExecFrameCode = "ExecFrameCode";
	
	protected String fUniverseCode; 
	protected String fExecFrameCode;
	/**
	 * Null when the lookup in init failed.
	 */
	protected IUniverse fUniverse;
	/**
	 * Null when no ExecFrameCode is configured or the lookup failed.
	 */
	protected IExecFrameHttpServlet fExecFrame;

	
	//Retourne l'utilisateur de la session en cours, null si une redirection (ex. page de login) est en cours
	protected IUser xOpenAuthSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
		// Without an auth connector, the universe's anonymous user is the only way in.
		IAuthConnector vAuthConnector = pExecFrame.getAuthConnector();
		IUser vUser; 
		if(vAuthConnector == null){
			vUser = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
			//Pas d'auth connector et pas de user anonymous
			if(vUser == null){
				throw new ScException("No AuthConnector declared in execFrame '" + pExecFrame.getCode() + "' and UserMgr do not allowed anonymous account in universe '" + pExecFrame.getUniverse().getUniverseCode() + "'.");
			}
		} else {
			// Whatever the connector returns, including null, is stored as the thread user and
			// returned.
			vUser = vAuthConnector.openAuthenticatedSession(pRequest, pResponse, pExecFrame, true);
		}
		ThreadUser.setUser(vUser);	
		return vUser;
	}
	
	protected void xCloseAuthSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
		try{
			IAuthConnector vAuthConnector = pExecFrame.getAuthConnector();
			if(vAuthConnector != null) {
				vAuthConnector.closeAuthenticatedSession(pUser, pRequest, pResponse, pExecFrame);
			}
		} finally {
			// Clearing in finally means the thread user is removed even if closing the connector
			// session throws, so a reused container thread does not carry it into a later request.
			ThreadUser.setUser(null);
		}
	}
	
	protected IUniverse xLookForUniverse(String pUniverseCode) throws Exception {
		// The attribute holds the list built by InitAppContextListener; if it is absent, control
		// falls through to the exception.
		List<IUniverse> vList = (List<IUniverse>) this.fConfig.getServletContext().getAttribute(InitAppContextListener.ATTRIBUTE_KEY_ScUniverses);
		if(vList != null) {
			// A null code selects the first loaded universe. Example: no UniverseCode parameter
			// and two universes loaded gives the first one.
			if((pUniverseCode == null) && (vList.size() > 0)) {
				return vList.get(0);
			}
			for (IUniverse vUniverse : vList) {
				if(vUniverse.getUniverseCode().equals(pUniverseCode)) {
					return vUniverse;
				}
			}
		}
		// Reached when the attribute is missing, the list is empty, or no code matches.
		throw LogMgr.newException("Universe '%s' not found.", pUniverseCode);
	}
	
	protected IExecFrameHttpServlet xLookForExecFrame(IUniverse pUniverse) throws Exception {
		// No configured exec frame is not an error here.
		if(fExecFrameCode == null) {
			return null;
		}
		// A frame that does not implement IExecFrameHttpServlet throws ClassCastException, which
		// init catches and logs.
		IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet) pUniverse.getExecFrame(fExecFrameCode);
		if(vExecFrame != null) {
			return vExecFrame;
		}
		throw LogMgr.newException("ExecFrame '%s' not found in '%s' universe.", fExecFrameCode, pUniverse.getUniverseCode());
	}

	@Override
	public void init(ServletConfig pConfig) throws ServletException { 
		super.init(pConfig); 
		fUniverseCode = pConfig.getInitParameter(INITPARAM_KEY_UniverseCode);
		if(fUniverseCode == null) {
			// The context-wide parameter lets all servlets share one universe code.
			fUniverseCode = pConfig.getServletContext().getInitParameter(INITPARAM_KEY_UniverseCode);
		}
		fExecFrameCode = pConfig.getInitParameter(INITPARAM_KEY_ExecFrameCode); 
		// The universe must be found first; if it fails, the exec frame lookup is skipped and both
		// fields stay null.
		try {
			fUniverse = xLookForUniverse(fUniverseCode);
			fExecFrame = xLookForExecFrame(fUniverse);
		} catch(Exception e) {
			// The servlet still counts as initialised; the error is only logged.
			LogMgr.publishException(e, "Init servlet failed : " + pConfig.getServletName());
		}
	}
	
		
	
}
