/*
 * Builds an SvcSessionLocal from its XML configuration during SAX parsing. The root element
 * creates the service, declares it in the universe under its code and records the WebSocket exec
 * frame code. The session and token child elements then set limits on the service's session
 * manager, converting seconds to milliseconds. Any other element goes to the base loader.
 */
package eu.velvevo.core.service.session;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.session.local.SessionLocal;
import eu.velvevo.core.session.local.SessionLocalMgr;

import org.xml.sax.Attributes;

public class SvcSessionLocalLoader extends SvcLoaderBase{

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
		boolean vResult = true;
		if( isRootElt() ){
			String vCode = pAttributes.getValue("code");
			try{
				fCurrentService = new SvcSessionLocal();
				fCurrentService.declareInUniverse(fUniverse, vCode);
				((SvcSessionLocal)fCurrentService).fWsExecFrameCd = pAttributes.getValue("wsExecFrame");
			}catch(Exception ex){
				// A failure is logged rather than thrown, so parsing of the source continues.
				LogMgr.publishException(ex, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
			}
		}else if( pLocalName == "session" ){
			// Missing attributes default to 0; for example maxLifeTimeInS="1800" is stored as 1800
			// * 1000 = 1 800 000 ms.
			getSessionMgr().setSessionMaxLifeTime(ObjectConverter.getInt(pAttributes.getValue("maxLifeTimeInS"), 0) * 1000);
			getSessionMgr().setMaxDevicesByUser(ObjectConverter.getInt(pAttributes.getValue("maxDevicesByUser"), 0));
		}else if( pLocalName == "token" ){
			// Token lifetimes default to 3600 s and 7200 s, stored as 3 600 000 and 7 200 000 ms.
			getSessionMgr().setTokenMinLifeTime(ObjectConverter.getInt(pAttributes.getValue("minLifeTimeInS"), 3600) * 1000);
			getSessionMgr().setTokenMaxLifeTime(ObjectConverter.getInt(pAttributes.getValue("maxLifeTimeInS"), 7200) * 1000);
		}else{
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}

	/**
	 * Only valid once the root element has created the service.
	 */
	public SessionLocalMgr<SessionLocal> getSessionMgr(){
		return ((SvcSessionLocal)fCurrentService).getSessionMgr();
	}

}
