package eu.velvevo.core.execframe.httpservlet.reqconn;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.IService;

import java.util.HashSet;
import java.util.Set;

/**
 * Gère les appels de services appelés par les pages web.
 * <p>
 * Tous les services sont appelables, hormis ceux explicitement exclus. Une instance de cette classe peut spécifier à travers ses
 * {@link SvcConnector} des comportements dédiés pour certains services.
 * </p>
 */
public class HttpRequestConnectorWeb extends HttpRequestConnectorApi {
	
	/** Codes des services dont l'appel est refusé par ce connecteur */
	protected Set<String> fExcludeSvcs;

	@Override
	protected void checkConnector(IService pSvc, SvcConnector pSvcConnector) {
		// Unlike the base class, a missing SvcConnector is allowed; only codes listed as excluded
		// are refused.
		if (fExcludeSvcs != null && fExcludeSvcs.contains(pSvc.getSvcCode())) {
			throw LogMgr.newException("Call service '" +  pSvc.getSvcCode() + "' is not allowed in this execFrame '" + fExecFrame.getCode() + "'");
		}
	}

	@Override
	public FragmentSaxHandlerBase injectParams() {
		return new HttpRequestConnectorWebLoader(this);
	}

	public void addExcludeSvc(String pValue) {
		// The set stays null until the first exclusion, which the null check in checkConnector
		// covers.
		if (fExcludeSvcs == null)
			fExcludeSvcs = new HashSet<String>();
		fExcludeSvcs.add(pValue);
	}
}
