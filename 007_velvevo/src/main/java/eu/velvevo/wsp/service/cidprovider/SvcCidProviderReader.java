/*
 * Turns the optional filter request parameter of GetManifests into a predicate on the dialog. The
 * parameter is a CDM or JSON map. Each key becomes one predicate, and the entries are combined
 * with AND. An "or" entry holds a list of maps, each compiled recursively and combined with OR.
 * For example {"use":"input","or":[{"url":"u1"},{"forResUrl":"r"}]} keeps input or both hosts
 * whose manifest URL is u1 or whose resource root prefixes r.
 */
package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils.PredicateAnd;
import eu.velvevo.commons.util.collections.PredicateUtils.PredicateOr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.CidHost;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.ECidHostUse;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

/**
 * Création des paramètres du dialog
 */
public class SvcCidProviderReader extends ReaderParamsBase {

  /**
   * Shared stateless instance the dialog returns when no initializer is declared.
   */
  public static final SvcCidProviderReader SINGLETON = new SvcCidProviderReader();
  public static final String PARAM_filter = "filter";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcCidProviderDialog vDialog = (SvcCidProviderDialog)pDialog;
    if(vDialog.getCdAction().equals(SvcCidProviderDialog.CDACTION_GetManifests)) {
      String vFilter = pRequest.getParameter(PARAM_filter);
      // Without the parameter the dialog's filter stays null, and every host is published.
      if(vFilter != null) {
        @SuppressWarnings("unchecked")
        Map<String,Object> vF = (Map<String,Object>)CdmObjectBuilder.parseCdmOrJson(vFilter);
        vDialog.setParamFilter(compileFilter(vF, vDialog));
      }
    }
  }

  /**
   * Unknown keys are logged and skipped. A single predicate is returned unwrapped rather than
   * inside a one-item AND.
   */
  protected IPredicate<CidHost> compileFilter(Map<String,Object> pFilter, SvcCidProviderDialog pDialog) {
    PredicateAnd<CidHost> vResult = new PredicateAnd<>();
    for(Entry<String, Object> vEntry : pFilter.entrySet()) {
      IPredicate<CidHost> vPredicate = compileFilter(vEntry, pDialog);
      if(vPredicate != null) {
        vResult.add(vPredicate);
      }else {
        LogMgr.publishException("Cid manifest filter unknown : "+vEntry.getKey()+"="+vEntry.getValue());
      }
    }
    return vResult.size()==1?vResult.get(0):vResult;
  }

  protected IPredicate<CidHost> compileFilter(Entry<String, Object> pEntry, SvcCidProviderDialog pDialog) {
    if(pEntry.getKey().equals("use")) {
      // Requesting input matches hosts declared input or both, but not output.
      ECidHostUse vUse = ECidHostUse.valueOf((String)pEntry.getValue());
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(CidHost pHost) {
          return pHost.getUse() == ECidHostUse.both || pHost.getUse()== vUse;
        }
      };
    }else if(pEntry.getKey().equals("url")) {
      // The requested URL is passed through migrateUrl before the exact equality test.
      String vUrl = pDialog.getService().getSvcRemoteContent().migrateUrl((String)pEntry.getValue());
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(CidHost pHost) {
          return pHost.getManifestUrl().equals(vUrl);
        }
      };
    }else if(pEntry.getKey().equals("forResUrl")) {
      // Migrated the same way, then tested as a prefix against each host's resource root.
      String vResUrl = pDialog.getService().getSvcRemoteContent().migrateUrl((String)pEntry.getValue());
      return new IPredicate<CidHost>() {
        @Override
        public boolean match(CidHost pHost) {
          return pHost.matchesForResUrl(vResUrl);
        }
      };
    }else if(pEntry.getKey().equals("or")) {
      PredicateOr<CidHost> vResult = new PredicateOr<>();
      @SuppressWarnings("unchecked")
      List<Object> vSubFilters = (List<Object>)pEntry.getValue();
      for(Object vSubFilter : vSubFilters) {
        // Each list item must itself be a map, so "or" groups can nest.
        vResult.add(compileFilter((Map<String,Object>)vSubFilter, pDialog));
      }
      return vResult.size()==1?vResult.get(0):vResult;
    }
    // Null tells the caller the key is unknown.
    return null;
  }
}
