package eu.velvevo.core.execframe.httpservlet.reqconn;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.HttpRequestConnectorBase;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gère les appels de services appelables par API.
 * <p>
 * Seuls les services disposant d'un {@link SvcConnector} sont appelables. Ces {@link SvcConnector} peuvent spécifier des comportements dédiés pour certains services
 * (lecture des paramètres d'entrée, envoi du résultat).
 * </p>
 */
public class HttpRequestConnectorApi extends HttpRequestConnectorBase {
	
	/** Paramètre précisant un éventuel param de l'action de navigation */
	public static final String PARAM_PARAM = "param";
	/** Paramètre précisant l'action de l'action de navigation concernant le resultat du service (doit etre une action du dialog) */
	public static final String PARAM_CDACTION = "cdaction";
	
	/** {@link SvcConnector} indexé par svcCode, pour spécifier des spécificités pour les services appelables */
	protected Map<String, SvcConnector> fSvcConnectors = new HashMap<String, SvcConnector>();

	/** Gère la lecture et l'envoi des paramètres d'entrée et de retour spécifiques au service */
	static public class SvcConnector {
		/** le code du service concerné */
		public String fSvcCode;
		/** le {@link IReaderHttpRequest} en charge d'initialiser les paramètres d'entrée du service */
		public IReaderHttpRequest fReader;
		/** le {@link ISenderHttpResponse} en charge d'envoyer le résultat du service via l'httpResponse */
		public ISenderHttpResponse fSender;
	}

	@Override
	public ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pReq, String pResidualPath) throws Exception {
		ISvcDialog vDialog = pService.newDialog();
		Context vContext = new Context();
		vContext.setContextUser(pUser);
		vContext.setContextExecFrame(fExecFrame);
		vDialog.setContext(vContext);
		// Initialisation du dialog à partir de la requête
		xInitDialog(pUser, pReq, vDialog, pResidualPath);
		return vDialog;
	}

	/**
	 * Initialise le {@link ISvcDialog} à partir de la {@link HttpServletRequest}, en utilisant le {@link IReaderHttpRequest} précisé pour le service. Les paramètres cdaction et
	 * param ne sont lus de la requête que si ce reader n'indique pas avoir pleinement géré l'initialisation.
	 * 
	 * @param pUser l'{@link IUser} de la requête
	 * @param pReq la {@link HttpServletRequest} de la requête
	 * @param pDialog le {@link ISvcDialog} à initialiser
	 * @param pResidualPath le chemin résiduel de la requête
	 * @throws Exception
	 */
	protected void xInitDialog(IUser pUser, HttpServletRequest pReq, ISvcDialog pDialog, String pResidualPath) throws Exception {
		IService vSvc = pDialog.getService();
		// A service with no SvcConnector is rejected here by this class; subclasses may allow it
		// with a null connector.
		SvcConnector vSvcConnector = fSvcConnectors.get(vSvc.getSvcCode());
		checkConnector(vSvc, vSvcConnector);
		// The dialog may return its own initializer; only an IReaderHttpRequest gets used here.
		Object vInitializer = pDialog.getParamsInitializer(fExecFrame, vSvcConnector != null ? vSvcConnector.fReader : null);
		IReaderHttpRequest vReaderHttpRequest = null;
		if (vInitializer != null && vInitializer instanceof IReaderHttpRequest) {
			vReaderHttpRequest = (IReaderHttpRequest) vInitializer;
		}
		// cdaction and param are set before the reader runs, so the reader can still override
		// them.
		if (vReaderHttpRequest == null || !vReaderHttpRequest.isInitFromServletFullyHandled()) {
			pDialog.setCdAction(pReq.getParameter(PARAM_CDACTION));
			pDialog.setParam(pReq.getParameter(PARAM_PARAM));
		}
		if (vReaderHttpRequest != null) {
			vReaderHttpRequest.initDialogFromServlet(pDialog, pReq, pResidualPath);
		}
	}
	
	
	protected void checkConnector(IService pSvc, SvcConnector pSvcConnector) {
		if (pSvcConnector == null)	 {
			throw LogMgr.newException("Call service '" +  pSvc.getSvcCode() + "' is not allowed in this execFrame '" + fExecFrame.getCode() + "'");
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		try {
			// On recherche le ISenderHttpResponse associé au service
			SvcConnector vSvcConnector = (pDialog instanceof ISvcDialog) ? fSvcConnectors.get(((ISvcDialog) pDialog).getService().getSvcCode()) : null;
			Object vDialogResult = pDialog.getDialogResult(fExecFrame, vSvcConnector != null ? vSvcConnector.fSender : null);
			// A null result means nothing is sent by this connector.
			if (vDialogResult != null) {
				if (!(vDialogResult instanceof ISenderHttpResponse))
					throw LogMgr.newException("Dialog result type unknown in ExecFrame %s : %s : %s", fExecFrame.getCode(), vDialogResult.getClass().toString(), vDialogResult);
	
				// On laisse l'implémentation gérer l'envoi de la réponse
				((ISenderHttpResponse) vDialogResult).sendDialogResult(pDialog, pRequest, pResponse);
			}
		} catch (Exception ex) {
			// Any failure, including the unknown-type exception, is rethrown with the dialog added
			// to the message.
			throw (Exception) LogMgr.addMessage(ex, "Send dialog result failed for : %s", pDialog);
		}
	}

	// ==========================================================================
	// Init de l'object depuis une source
	// ==========================================================================

	
	/**
	 * {@inheritDoc}<br/>
	 * Retourne systématiquement un {@link HttpRequestConnectorApiLoader}.
	 */
	@Override
	public FragmentSaxHandlerBase injectParams() {
		return new HttpRequestConnectorApiLoader(this);
	}

	/**
	 * Retourne le {@link SvcConnector} associé au service dont le code est fourni. Si aucun n'a encore été créé pour ce {@link IService#getSvcCode() svcCode}, en crée un et le stocke.
	 */
	public SvcConnector getOrCreateSvcConnector(String pSvcCode) {
		// Repeated svcConnector elements with the same code share one instance, so their reader
		// and sender settings merge.
		SvcConnector vResult = fSvcConnectors.get(pSvcCode);
		if (vResult==null) {
			vResult = new SvcConnector();
			vResult.fSvcCode = pSvcCode;
			fSvcConnectors.put(pSvcCode, vResult);
		}
		return vResult;
	}
}
