/*
 * Fills a SvcWspSrcDialog with the source URIs, options and body stream carried by a workspace
 * source request. initDialogFromServlet chooses which request parameters to read from the dialog's
 * action code, through the three initParam helpers. initDialogFromMap reads every known key
 * present in a parameter map, whatever the action. Both paths split refUris on tab characters and
 * keep options only when they parse to a Map. The class declares no instance fields, so the one
 * shared instance can serve every call.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcWspSrcReader extends ReaderParamsBase {

  // Le reader des srcuris est un singleton.
  public static final SvcWspSrcReader SINGLETON = new SvcWspSrcReader();

  /** Param : L'uri de la source à traiter. */
  public static final String PARAM_refUri = "refUri";

  /** Param : Une liste d'uri de srcs à traiter, séparées par un tab char. */
  public static final String PARAM_refUris = "refUris";

  /** Param : Une map d'options associée aux paramètres GET/POST dans une String sérialisée en JSON ou en CDM. */
  public static final String PARAM_options = "options";

  /**
   * Read only for CreateAirItem: when Options.isTrue accepts its value, the request body is not
   * taken as a content stream.
   */
  public static final String PARAM_asFolder = "asFolder";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    String vCdAction = pDialog.getCdAction();
    // The cast assumes the caller built a SvcWspSrcDialog; any other dialog type fails here with
    // ClassCastException.
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    if (vCdAction.equals("GetSrc")) {

      // For GetSrc a single refUri wins: the tab-separated list is parsed only when refUri is
      // absent, so a request carrying both ends up with just the single URI set.
      if (initParamRefUri(vDialog, pRequest) == null) {
        initParamRefUris(vDialog, pRequest);
      }

    } else if (vCdAction.equals("PutSrc")) {

      initParamRefUri(vDialog, pRequest);
      // The raw request input stream is handed to the dialog unread.
      vDialog.setParamStream(pRequest.getInputStream());

    } else if (vCdAction.equals("CopyTo") || vCdAction.equals("MoveTo")) {

      initParamRefUri(vDialog, pRequest);
      initParamRefUris(vDialog, pRequest);
      initParamOptions(vDialog, pRequest);

    } else if (vCdAction.equals("Rename") || vCdAction.equals("Duplicate")) {

      initParamRefUri(vDialog, pRequest);
      initParamRefUris(vDialog, pRequest);

    } else if (vCdAction.equals("Delete")) {

      initParamRefUri(vDialog, pRequest);
      initParamRefUris(vDialog, pRequest);

    } else if (vCdAction.equals("SetSpecifiedRoles")) {

      initParamRefUri(vDialog, pRequest);
      initParamOptions(vDialog, pRequest);

    } else if (vCdAction.equals("UpdateFields") || vCdAction.equals("UpdateCidEndPoints")) {

      initParamRefUri(vDialog, pRequest);
      initParamOptions(vDialog, pRequest);

    } else if (vCdAction.equals("CreateAirItem")) {

      initParamOptions(vDialog, pRequest);
      if (!Options.isTrue(pRequest.getParameter(PARAM_asFolder))) {
        vDialog.setParamStream(pRequest.getInputStream());
      }
    } else if (vCdAction.equals("MoveToAir")) {
      // An action code that matches none of the branches leaves the dialog untouched, without
      // error.
      initParamRefUris(vDialog, pRequest);
    }
  }

  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    // Extraction de toutes les variantes possibles
    if (pMap.containsKey(PARAM_refUri)) {
      // Map values are expected as String arrays, as in a servlet parameter map, and only the
      // first value of each key is used.
      vDialog.setParamRefUri(((String[]) pMap.get(PARAM_refUri))[0]);
    }
    if (pMap.containsKey(PARAM_refUris)) {
      // 1Dn si refUris est une liste d'uris séparées par des tab char
      String vRefUris = ((String[]) pMap.get(PARAM_refUris))[0];
      if (vRefUris != null) {
        List<String> vList = new ArrayList<String>();
        int vLastOffset = 0;
        // Splits on every tab and keeps empty pieces: "a\tb\t" gives [a, b, ""], and a string with
        // no tab gives a one-element list.
        for (int vOffset = vRefUris.indexOf('\t'); vOffset >= 0; vOffset = vRefUris.indexOf('\t', vLastOffset)) {
          vList.add(vRefUris.substring(vLastOffset, vOffset));
          vLastOffset = vOffset + 1;
        }
        vList.add(vRefUris.substring(vLastOffset));
        vDialog.setParamRefUris(vList);
      }
    }
    if (pMap.containsKey(PARAM_options)) {
      String vOpts = ((String[]) pMap.get(PARAM_options))[0];
      if ((vOpts != null) && (vOpts.length() > 0)) {
        // A value that parses to anything other than a Map is dropped without error, leaving the
        // dialog's options unset.
        Object vOptObj = CdmObjectBuilder.parseCdmOrJson(vOpts);
        if (vOptObj != null && vOptObj instanceof Map) {
          vDialog.setParamOptions((Map) vOptObj);
        }
      }
    }
  }

  protected String initParamRefUri(SvcWspSrcDialog pDialog, HttpServletRequest pRequest) {
    // Stores null when the parameter is missing; GetSrc relies on the returned value to decide
    // whether to read refUris.
    String vRefUri = pRequest.getParameter(PARAM_refUri);
    pDialog.setParamRefUri(vRefUri);
    return vRefUri;
  }

  /**
   * Uses the same tab split as initDialogFromMap. It returns null and leaves the dialog's list
   * unset when the parameter is absent, while an empty parameter still yields a one-element list.
   */
  protected List<String> initParamRefUris(SvcWspSrcDialog pDialog, HttpServletRequest pRequest) {
    String vRefUris = pRequest.getParameter(PARAM_refUris);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      int vLastOffset = 0;
      for (int vOffset = vRefUris.indexOf('\t'); vOffset >= 0; vOffset = vRefUris.indexOf('\t', vLastOffset)) {
        vList.add(vRefUris.substring(vLastOffset, vOffset));
        vLastOffset = vOffset + 1;
      }
      vList.add(vRefUris.substring(vLastOffset));
      pDialog.setParamRefUris(vList);
      return vList;
    }
    return null;
  }

  protected Map<String, Object> initParamOptions(SvcWspSrcDialog pDialog, HttpServletRequest pRequest) throws Exception {
    String vOpts = pRequest.getParameter(PARAM_options);
    if ((vOpts != null) && (vOpts.length() > 0)) {
      Object vOptObj = CdmObjectBuilder.parseCdmOrJson(vOpts);
      if (vOptObj != null && vOptObj instanceof Map) {
        pDialog.setParamOptions((Map) vOptObj);
      }
    }
    return null;
  }
}
