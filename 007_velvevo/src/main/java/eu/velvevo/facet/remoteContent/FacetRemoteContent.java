package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SvcRemoteContent;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.util.TransformUtils;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Transformation qui traite une adresse et renvoit le contenu géré par le service
 * <code>remoteContent</code> et correspondant à cette adresse.<br/>
 * Les ressources prises en charges sont :
 * <ul>
 * <li>une ressource sur le Web</li>
 * <li>une ressource hébergée sur un SCDepot</li>
 * </ul>
 * 
 */
public class FacetRemoteContent extends Facet {

  protected XPath fLocationXPath;

  public static final String PARAM_LOCATION = "location";

  public static final String PARAM_SCPORTAL_VIEW = "scPortalView"; // Vue du catalogue du SCDepot concerné

  public static final String PARAM_OUTPUT_TYPE = "outType"; // Type d'ouput souhaité

  public static final String OUTTYPE_CONTENT = "CONTENT"; // Contenu

  public static final String OUTTYPE_FILENAME = "FILENAME"; // Nom de fichier

  public static final String OUTTYPE_STATUS = "STATUS"; // Statut http

  public static final String OUTTYPE_LOCATION = "LOCATION"; // Adresse du contenu

  public static final String OUTTYPE_CONTENT_TYPE = "CONTENT_TYPE"; // Type mime du contenu

  public static final String OUTTYPE_PERMALINK = "PERMALINK"; // Permalink scenari

  public static final String OUTTYPE_LIVELINK = "LIVELINK"; // Livelink scenari

  public static final String SCPORTAL_INFO_VIEW = "info"; // Vue du catalogue donnant des informations

  public FacetRemoteContent(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    // A null from the lookup passes the cast and is reported below; a service of another class
    // fails here with a ClassCastException.
    ISvcRemoteContent vRemoteContentSvc = (SvcRemoteContent)pSrcItem.getWorkspace().hGetRepository().getUniverse().getService("remoteContent");
    if (vRemoteContentSvc == null) {
      throw LogMgr.newException("Le service remoteContent n'est pas disponible.");
    }

    // location :
    String vLocation = pParams.getParamValue(PARAM_LOCATION);
    // An explicit location parameter always takes priority; the XPath is evaluated only when it is
    // absent.
    if (vLocation == null) {
      // On est dans le cas où le paramètre location n'est pas renseigné, 
      // il s'agit alors d'aller le chercher dans le champ xml qui contient l'adresse à traiter.
      Document vDoc = TransformUtils.getDomFromSrc(pSrcItem);
      XObject vLocResult = fLocationXPath.execute(new XPathContext(), vDoc);
      // bool() is false for an empty node-set or empty string. A matched node with empty text
      // passes here and then returns a null node below.
      if (!vLocResult.bool()) {
        throw LogMgr.newException("Adresse introuvable.");
      }
      vLocation = vLocResult.str();
    }

    // Retourne un SrcNodeNull si l'adresse est une chaine vide.
    if (vLocation.length() == 0) return new SrcNodeNull();

    // Vérifie la validité de l'adresse.
    try {
      // Only the syntax and the protocol are checked; constructing a URL makes no connection.
      new URL(vLocation);
    } catch (MalformedURLException e) {
      throw LogMgr.newException("Adresse invalide - " + e.getLocalizedMessage() + ".");
    }

    // outType :
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    ISrcNode vResult = null;

    // Vue du catalogue SCPortal associée au SCDepot ?
    String vViewCode = pParams.getParamValue(PARAM_SCPORTAL_VIEW);
    Object vJsonContent = null;
    if (vViewCode != null) {
      // The info view is served as JSON only when outType is absent or CONTENT; otherwise the
      // location is replaced by the view's location.
      if (vViewCode.equals(SCPORTAL_INFO_VIEW) && (vOutType == null || vOutType.equals(OUTTYPE_CONTENT))) {
        vJsonContent = vRemoteContentSvc.getScDepotInfoViews(vLocation);
      }

      if (vJsonContent == null) {
        // The view location may be null, which is why every output branch below checks vLocation.
        vLocation = vRemoteContentSvc.getScDepotViewLocation(vLocation, vViewCode);
      }
    }

    // Gestion du vJsonContent
    if (vJsonContent != null) {
      OutputStreamBlob vBuf = new OutputStreamBlob();
      // Cré le sérialiseur
      Writer vWriter = new OutputStreamWriter(vBuf, "UTF-8");
      new JsonSerializer(vWriter).val(vJsonContent);
      vWriter.close();
      // The JSON node is stamped with the current time, so it never looks older than the call.
      vResult = new SrcNodeOneShot(vBuf.getInputStream(true), vBuf.getLength(), System.currentTimeMillis(), "application/json");

    }

    else if (vOutType != null && !vOutType.equals(OUTTYPE_CONTENT)) {
      if (vOutType.equals(OUTTYPE_FILENAME)) {
        if (vLocation != null) {
          String vFilename = vRemoteContentSvc.getFilename(vLocation);
          if (vFilename != null) {
            // Si on a un nom de fichier, on le renvoie.
            BlobBytes vBlob = new BlobBytes(vFilename.getBytes("UTF-8"));
            vResult = new SrcNodeFromBlob(vBlob);
          }
        }
      } else if (vOutType.equals(OUTTYPE_LOCATION)) {
        if (vLocation != null) {
          BlobBytes vBlob = new BlobBytes(vLocation.getBytes("UTF-8"));
          // On force le mimetype en text/plain pour le rendu.
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_CONTENT_TYPE)) {
        if (vLocation != null) {
          String vContentType = vRemoteContentSvc.getContentType(vLocation);
          if (vContentType != null) {
            BlobBytes vBlob = new BlobBytes(vContentType.getBytes("UTF-8"));
            // On force le mimetype en text/plain pour le rendu.
            vBlob.setContentType("text/plain");
            vResult = new SrcNodeFromBlob(vBlob);
          }
        }
      } else if (vOutType.equals(OUTTYPE_PERMALINK)) {
        if (vLocation != null) {
          // The service must return a non-null link here; filename and content type are checked,
          // links are not.
          String vPermaLink = vRemoteContentSvc.getPermaLink(vLocation);
          BlobBytes vBlob = new BlobBytes(vPermaLink.getBytes("UTF-8"));
          // On force le mimetype en text/plain pour le rendu.
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_LIVELINK)) {
        if (vLocation != null) {
          String vLiveLink = vRemoteContentSvc.getLiveLink(vLocation);
          BlobBytes vBlob = new BlobBytes(vLiveLink.getBytes("UTF-8"));
          // On force le mimetype en text/plain pour le rendu.
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_STATUS)) {
        // Si vLocation est nul, on renvoie 404.
        int vStatus = vLocation == null ? 404: vRemoteContentSvc.getStatus(vLocation);
        BlobBytes vBlob = new BlobBytes(Integer.toString(vStatus).getBytes("UTF-8"));
        // On force le mimetype en text/plain pour le rendu.
        vBlob.setContentType("text/plain");
        vResult = new SrcNodeFromBlob(vBlob);
      }
    } else if (vLocation != null) {
      // On a une adresse différente de null à traiter.
      return vRemoteContentSvc.getContent(vLocation, false, pParams.getNextTransform());
    }

    // A missing result becomes a null node so that the next transform still receives a node.
    if (vResult == null) {
      vResult = new SrcNodeNull();
    }

    TfmParams vNext = pParams.getNextTransform();
    if (vNext != null) {
      vResult = SrcFeatureTransform.transformAsNode(vResult, vNext, true);
    }

    return vResult;
  }

  /**
   * A null XPath leaves fLocationXPath unset, so the facet then depends on the location parameter.
   */
  public void setXPath(String pXpath, String pXPathNS) {
    if (pXpath != null) {
      try {
        PrefixResolverStatic vResolver = new PrefixResolverStatic();
        if (pXPathNS != null) vResolver.parseNsDecl(pXPathNS);
        // The sc prefix is always bound, in addition to the prefixes declared in pXPathNS.
        vResolver.addPrefix("sc", "http://www.utc.fr/ics/scenari/v3/core");
        fLocationXPath = XPath.createXPath(pXpath, null, vResolver, 0, null);
      } catch (TransformerException e) {
        throw TunneledException.wrap(e);
      }
    }
  }
}
