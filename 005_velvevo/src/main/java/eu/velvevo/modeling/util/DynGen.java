/*
 * Builds a URL for a dynamic-generation service on a source item, using the "Web" exec frame and
 * the "itemDynGen" service found in the dialog's universe, and returns an empty string when either
 * is missing. The path joins the service base URL, the encoded workspace code, the generator code,
 * an encoded CDM fragment holding the encoded refUri followed by any extra properties, and a
 * trailing "/co/".
 */
package eu.velvevo.modeling.util;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.WspUri;

public class DynGen {

  public static String sItemDynGenSvcCode = "itemDynGen";
  public static String sWebExecFrameCode = "Web";

  /**
   * Same as the five-argument form with pForceInCurrentWsp false, so a full URI stored on the item
   * is used when present.
   */
  public static String getDynGenUrl(ISrcNode pSrc, String pCodeGenerator, String pGenProps, IDialog pDialog) throws Exception {
    return getDynGenUrl(pSrc, pCodeGenerator, pGenProps, pDialog, false);
  }

  public static String getDynGenUrl(ISrcNode pSrc, String pCodeGenerator, String pGenProps, IDialog pDialog, boolean pForceInCurrentWsp) throws Exception {
    IExecFrame vExecFrame = pDialog.getUniverse().getExecFrame(sWebExecFrameCode);
    if (vExecFrame == null) return "";
    IService vSvc = pDialog.getUniverse().getService(sItemDynGenSvcCode);
    if (vSvc == null) return "";
    String vUrl = vExecFrame.buildUrlService(vSvc);
    String vWspCd;
    String vRefUri;
    String vFullUri = (String) SrcFeatureFields.getField(pSrc, IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP);
    // When forced, or when the item has no full URI in its owner workspace, the code comes from
    // the item's workspace aspect and its own ref URI; otherwise both are split out of that full
    // URI.
    if (pForceInCurrentWsp || vFullUri == null) {
      vWspCd = pSrc.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).hGetCodeWorkspace();
      vRefUri = SrcFeatureIds.getRefUri(pSrc);
    } else {
      vWspCd = WspUri.extractWspCdFromFullRefUri(vFullUri);
      vRefUri = WspUri.extractRefUriFromFullRefUri(vFullUri);
    }
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    try {
      CdmSerializer vCdm = new CdmSerializer(vSb);
      vCdm.property("refUri", HUrl.encodeUrl2(vRefUri));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    if (pGenProps != null) {
      vSb.append(pGenProps);
    }
    // The pooled builder is encoded as one path segment, then cleared and reused for the final
    // URL, and it goes back to the pool through getStringAndFreeStringBuilder.
    String vCdmFragment = HUrl.hEncodeParam(vSb, "utf-8");
    vSb.setLength(0);
    vSb.append(vUrl);
    vSb.append('/').append(HUrl.hEncodeParam(vWspCd, "utf-8"));
    vSb.append('/').append(pCodeGenerator);
    vSb.append('/').append(vCdmFragment);
    vSb.append("/co/");
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }

}
