/*
 * Provides the skeleton of a WebDAV request dialog. Request parameters arrive through the setters;
 * xExecuteDialog then dispatches on the action code to one protected xDo handler per method, and
 * the outcome is kept in fDialogResult for getDialogResult to return. Every handler here only
 * records a 501 error with an info log message, so a subclass overrides the ones it supports.
 * Security errors and other throwables raised during dispatch become 403 and 500 responses instead
 * of propagating.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;
import java.util.List;

/**
 * Classe de base pour les actions du webdav. défini les actions méthode + autres
 */
public abstract class WebdavDialogBase extends SvcDialogBase {

	@SafeCdAction
	public static final String CDACTION_Download = "Download";

	@SafeCdAction
	public static final String CDACTION_GET = "GET";
	@SafeCdAction
	public static final String CDACTION_PROPFIND_FILTER = "PROPFIND_FILTER";
	@SafeCdAction
	public static final String CDACTION_PROPFIND_ALL = "PROPFIND_ALL";
	@SafeCdAction
	public static final String CDACTION_PROPFIND_NAME = "PROPFIND_NAME";
	public static final String CDACTION_PROPPATCH = "PROPPATCH";
	public static final String CDACTION_MKCOL = "MKCOL";
	public static final String CDACTION_COPY = "COPY";
	public static final String CDACTION_MOVE = "MOVE";
	public static final String CDACTION_PUT = "PUT";
	public static final String CDACTION_DELETE = "DELETE";
	@SafeCdAction
	public static final String CDACTION_OPTIONS = "OPTIONS";
	public static final String CDACTION_LOCK = "LOCK";
	public static final String CDACTION_UNLOCK = "UNLOCK";
	@SafeCdAction
	public static final String CDACTION_TRACE = "TRACE";
	@SafeCdAction
	public static final String CDACTION_HEAD = "HEAD";

	// Params du dialog
	protected String fParamRootUrl = null;
	protected String fParamPathRes = null;
	/**
	 * Starts at WebdavConstant.HEAD_DEPTH_INFINITY, which is 100, until setParamDepth supplies
	 * another value.
	 */
	protected int fParamDepth = WebdavConstant.HEAD_DEPTH_INFINITY;
	protected String fParamPathDest;

	/**
	 * Si on écrase la destination
	 */
	protected boolean fParamOverwrite;

	/**
	 * Le contenu (pour un put)
	 */
	protected InputStream fParamContent;

	/**
	 * Les props demandées, null si all
	 */
	protected List<String> fParamProps;

	/**
	 * C'est une error, une response avec status, retournée directement par le dialog
	 */
	protected Object fDialogResult;

	public WebdavDialogBase(IService pService) {
		super(pService);
	}

	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		// An initializer declared in the exec frame takes precedence; only when none is declared
		// is the shared WebdavParamsReader.SINGLETON returned.
		return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : WebdavParamsReader.SINGLETON;
	}

	/*
	 * (non-Javadoc)
	 * @see eu.velvevo.core.service.SvcDialogBase#getDefaultCdAction()
	 */
	@Override
	protected String getDefaultCdAction() {
		// The default action is the full property listing, handled by xDoPropfindAll.
		return CDACTION_PROPFIND_ALL;
	}

	@Override
	public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		// Stays null until a handler or a catch block in xExecuteDialog stores a result; actions
		// passed to the superclass leave it untouched here.
		return fDialogResult;
	}

	// GETTER, SETTER
	// ------------------------------------------------------------------------------------------------------
	public void setParamRootUrl(String pParamRootUrl) {
		this.fParamRootUrl = pParamRootUrl;
	}

	public void setParamPathRes(String pParamPathRes) {
		this.fParamPathRes = pParamPathRes;
	}

	public void setParamDepth(int pParamDepth) {
		this.fParamDepth = pParamDepth;
	}

	public void setParamPathDest(String pParamPathDest) {
		this.fParamPathDest = pParamPathDest;
	}

	public void setParamOverwrite(boolean pParamOverwrite) {
		this.fParamOverwrite = pParamOverwrite;
	}

	public void setParamContent(InputStream pParamContent) {
		this.fParamContent = pParamContent;
	}

	public void setParamProps(List<String> pParamProps) {
		this.fParamProps = pParamProps;
	}

	public String getParamRootUrl() {
		return fParamRootUrl;
	}

	public String getParamPathRes() {
		return fParamPathRes;
	}

	public String getParamPathDest() {
		return fParamPathDest;
	}

	public int getParamDepth() {
		return fParamDepth;
	}

	public boolean getParamOverwrite() {
		return fParamOverwrite;
	}

	public List<String> getParamProps() {
		return fParamProps;
	}

	// EXECUTE
	// -----------------------------------------------------------------------------------------------
	@Override
	protected IDialog xExecuteDialog() throws Exception {
		String vCdAction = getCdAction();
		try {
			// Branches compare the action by reference with the CDACTION constants, so getCdAction
			// must return these same String instances for a branch to match. GET and Download both
			// call xDoGetHeadDownload(true); HEAD calls it with false.
			if (vCdAction == CDACTION_GET) {
				return xDoGetHeadDownload(true);
			} else if (vCdAction == CDACTION_OPTIONS) {
				return xDoOptions();
			} else if (vCdAction == CDACTION_PUT) {
				return xDoPut();
			} else if (vCdAction == CDACTION_COPY) {
				return xDoCopy();
			} else if (vCdAction == CDACTION_MOVE) {
				return xDoMove();
			} else if (vCdAction == CDACTION_PROPFIND_ALL) {
				return xDoPropfindAll();
			} else if (vCdAction == CDACTION_PROPFIND_NAME) {
				return xDoPropfindName();
			} else if (vCdAction == CDACTION_PROPFIND_FILTER) {
				return xDoPropfindFilter();
			} else if (vCdAction == CDACTION_PROPPATCH) {
				return xDoProppatch();
			} else if (vCdAction == CDACTION_DELETE) {
				return xDoDelete();
			} else if (vCdAction == CDACTION_MKCOL) {
				return xDoMkcol();
			} else if (vCdAction == CDACTION_LOCK) {
				return xDoLock();
			} else if (vCdAction == CDACTION_UNLOCK) {
				return xDoUnlock();
			} else if (vCdAction == CDACTION_TRACE) {
				return xDoTrace();
			} else if (vCdAction == CDACTION_HEAD) {
				return xDoGetHeadDownload(false);
			} else if (vCdAction == CDACTION_Download) {
				return xDoGetHeadDownload(true);
			}
			// CdAction non geree par le Web DAV : on envoie en fallback super
			else {
				// Actions without a WebDAV branch go to the superclass, and its result is returned
				// as is. Any exception it throws is still caught below.
				return super.xExecuteDialog();
			}
		} catch (ScSecurityError e) {
			// A security error becomes 403 Forbidden, with the exception's log message attached to
			// the response.
			fDialogResult = new HttpRespError(WebdavConstant.SC_FORBIDDEN);
			((HttpRespError) fDialogResult).setLogMessage(LogMgr.getMessage(e));
		} catch (Throwable e) {
			// Any other Throwable, including Errors, becomes 500, so no exception from a handler
			// reaches the caller.
			fDialogResult = new HttpRespError(WebdavConstant.SC_INTERNAL_SERVER_ERROR);
			((HttpRespError) fDialogResult).setLogMessage(LogMgr.getMessage(e));
		}
		// Reached only after a catch: the dialog returns itself, and fDialogResult holds the error
		// response.
		return this;
	}

	/**
	 * Retourne une réponse correspondante à un GET ou un HEAD<br/> En cas de GET, contenu. Sinon, simple headers.
	 * 
	 * @param pWithBody : avec le contenu (GET, download)
	 */
	protected IDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
		// The flag separates a body-carrying answer (GET, Download) from a headers-only one
		// (HEAD). By default this only records a 501 error with an info-level message.
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoGetHeadDownload non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Fait la gestion de la méthode HTTP options
	 */
	protected IDialog xDoOptions() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoOptions non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Le put : upload, écriture de flux.
	 */
	protected IDialog xDoPut() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPut non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Gère le copy
	 */
	protected IDialog xDoCopy() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoCopy non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Gère le move
	 */
	protected IDialog xDoMove() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMove non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Retourne les infos complètes de la ressource propfind.
	 */
	protected IDialog xDoPropfindAll() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindAll non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Retourne juste les noms des props. (props à null)
	 */
	protected IDialog xDoPropfindName() throws Exception {
		// A subclass can answer with an HttpRespPropfind set through setOnlyNames(true), which
		// writes each present property as an empty element.
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindName non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Extrait de la requete les properties voulues dans les depth spécifié.
	 */
	protected IDialog xDoPropfindFilter() throws Exception {
		// fParamProps carries the requested property names for this filtered variant; it is null
		// when all properties are wanted.
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindFilter non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	protected IDialog xDoProppatch() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoProppatch non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Delete une ressource.
	 */
	protected IDialog xDoDelete() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoDelete non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Gère le make collection
	 */
	protected IDialog xDoMkcol() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMkcol non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	protected IDialog xDoLock() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoLock non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	protected IDialog xDoUnlock() throws Exception {
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoUnlock non implémentée", ILogMsg.LogType.Info));
		return this;
	}

	/**
	 * Gère la méthode TRACE
	 */
	protected IDialog xDoTrace() throws Exception {
		// Same 501 default as the other handlers. Because the dialog returns itself, the caller
		// still reads the error through getDialogResult.
		fDialogResult = new HttpRespError(WebdavConstant.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoTrace non implémentée", ILogMsg.LogType.Info));
		return this;
	}
}
