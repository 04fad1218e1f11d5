package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Facette de la bdp permettant de charger le contenu et obtenir les informations sur un contenu distant.
 */
public class FacetRemoteContent extends Facet {

  /**
   * L'adresse du distant.<br>
   * Si pas précisé, l'xpath de la facette est évalué sur le contenu de l'item.
   */
  public static final String PARAM_LOCATION = "location";
  
  /**
   * Si le distant est un objet de ScDepôt, spécifie la vue à charger.
   */
  public static final String PARAM_SCPORTAL_VIEW = "scPortalView";
  
  /**
   * Paramètres décrivant une queryString (au format cdm) à ajouter à l'url du distant.<br>
   * Les valeurs ne doivent pas être encodées, cela sera fait ad.hoc.
   */
  public static final String PARAM_QUERY_STRING = "queryString";
  
  /**
   * Paramètre donnant le type de sortie.
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";

  /**
   * Le contenu chargé sera renvoyé (mode par défaut).
   */
  public static final String OUTTYPE_CONTENT = "CONTENT";
 
  /**
   * Renvoie le nom du fichier du distant, s'il a pu être déterminé.
   */
  public static final String OUTTYPE_FILENAME = "FILENAME";

  /**
   * Renvoie le statut de la requête http vers le distant (ex: ok 200, not found 404...)
   */
  public static final String OUTTYPE_STATUS = "STATUS";

  /**
   * Renvoie l'adresse effective du distant.
   */
  public static final String OUTTYPE_LOCATION = "LOCATION";

  /**
   * Renvoie le type mime retourné par le distant, si connu.
   */
  public static final String OUTTYPE_CONTENT_TYPE = "CONTENT_TYPE";

  /**
   * Donne un permalien pour accéder au distant.
   */
  public static final String OUTTYPE_PERMALINK = "PERMALINK";
  
  /**
   * Donne un LiveLink pour accéder au distant.
   */
  public static final String OUTTYPE_LIVELINK = "LIVELINK";
  
  
  /**
   * Options xpath optionnelle permettant de déterminer/calculer l'url du distant.
   */
  protected XPath fLocationXPath;

  /**
   * Nom de la vue 'infoViews'.
   */
  public static final String CODEVIEW_infoViews = "infoViews";

  /**
   * Constructeur.
   * 
   * @param pType Le type d'objet associé à la facette.
   * @param pCdModule Module cd.
   */
  public FacetRemoteContent(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);    
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    // The service is looked up by name and its absence fails the whole facet.
    ISvcRemoteContent vRemoteContentSvc = (SvcRemoteContent)pSrcItem.getWorkspace().hGetRepository().getUniverse().getService("remoteContent");
    if (vRemoteContentSvc == null) {
      throw LogMgr.newException("Le service remoteContent n'est pas disponible.");
    }
    
    // Location : Détermine l'adresse du distant (soit paramètre, soit xpath).
    String vLocation = pParams.getParamValue(PARAM_LOCATION);
    // The location parameter takes precedence; otherwise the XPath from setXPath is evaluated on
    // the item content and must have been set.
    if (vLocation == null) {
      // Si la location n'est pas en paramètre, on va la chercher dans le xml de contenu
      Document vDoc = TransformUtils.getDomFromSrc(pSrcItem);
      XObject vLocResult = fLocationXPath.execute(new XPathContext(), vDoc);
      // A false result, such as an empty node set or an empty string, is an error rather than an
      // empty result.
      if (!vLocResult.bool()) {
        throw LogMgr.newException("Adresse introuvable.");
      }
      vLocation = vLocResult.str();
    }
    // An empty location gives an empty node, not an error.
    if (vLocation.length() == 0) return new SrcNodeNull();

    // L'url du distant.
    URL vLocationUrl;
    try {
      vLocationUrl = new URL(vLocation);
    } catch (MalformedURLException e) {
      throw LogMgr.newException("Adresse invalide - " + e.getLocalizedMessage() + ".");
    }
        
    // Le type de sortie.
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    ISrcNode vResult = null;
    
    // Contenu Json à produire ?
    Object vJsonContent = null;
    
    // Application des éventuels queryString.
    String[] vQueryStringParams = pParams.getParamValues(PARAM_QUERY_STRING);
    if (vQueryStringParams != null) {
      StringBuilder vSb = new StringBuilder();
      for (String vQueryStringParam : vQueryStringParams) {
        String vCurrentQS = null;
        // On teste si nous avons un appel à un service.
        Matcher vMatcher = sServiceQSParamRE.matcher(vQueryStringParam);
        // Any value of the form "name:rest" is taken as a service call; only scDepot on a scDepot
        // location keeps its rest, and every other name drops the whole value.
        if (vMatcher.matches()) {
          // On a l'appel d'un service
          String vServiceName = vMatcher.group(1);
          if (vServiceName.equals("scDepot") && vRemoteContentSvc.isFromScDepot(vLocation)) {
            // scDepôt est utilisé, et nous avons un scdepot.
            // On se contente de récupérer les paramètres à ajouter à la querystring.
            vCurrentQS = vMatcher.group(2);
          }
        }
        else {
          // Syntaxe non reconnu, on utilise tel quel le queryString.
          vCurrentQS = vQueryStringParam;
        }
        
        if (vCurrentQS != null) {
          // On peut utiliser ce queryString. Il est donc décrit à l'aide d'un modèle cd.
          @SuppressWarnings("unchecked")
          Map<String, String> vCdmParams = (Map<String, String>)CdmObjectBuilder.parseCdm(vCurrentQS);
          // On ajoute chaque paramètre avec une valeur encodé (ad. hoc) aux paramètres de la querystring.
          for (Map.Entry<String, String> vParam : vCdmParams.entrySet()) {
            if (vSb.length() > 1) {
              vSb.append('&');
            }
            vSb.append(vParam.getKey());
            vSb.append('=');
            // Only values are encoded; keys are appended as written in the cdm.
            vSb.append(HUrl.hEncodeParam(vParam.getValue(), "utf-8"));
          }
        }
      }
      if (vSb.length() > 0) {
        // On a des paramètres de querystring à ajouter, on construit l'uri correspondant.
        URI vUri = vLocationUrl.toURI();
        String vQueryString = vUri.getRawQuery();
        if (vQueryString != null) {
          vSb.insert(0, '&');
          vSb.insert(0, vQueryString);
        }
        vSb.insert(0, '?');
        String vSsp = vUri.getRawSchemeSpecificPart();
        vSb.insert(0, vQueryString != null ? vSsp.substring(0, vSsp.length() - vQueryString.length() - 1) : vSsp);
        
        // The fragment is carried over unchanged to the rebuilt URI.
        vUri = new URI(vUri.getScheme() + ":" + vSb + (vUri.getRawFragment() != null ? "#" + vUri.getRawFragment() : ""));
        vLocationUrl = vUri.toURL();
        // vLocation is replaced too, so every later service call sees the extended address.
        vLocation = vUri.toASCIIString();
      }
    }
    
    // On gère la vue.
    String vViewCode = pParams.getParamValue(PARAM_SCPORTAL_VIEW);
    if (vViewCode != null) {
      // On veut charger le contenu d'une vue scDepôt du distant.
      // on vérifie si distant ScDépôt.
      if (!vRemoteContentSvc.isFromScDepot(vLocation)) {
        // A view asked of a location that is not scDepot clears the location, which leads to an
        // empty result, or 404 in STATUS mode.
        vLocation = null;
      }
      else if (vViewCode.equals(CODEVIEW_infoViews) && (vOutType == null || vOutType.equals(OUTTYPE_CONTENT))) {
        // La vue est codé en dur infoViews (et le mode out est vers le contenu), on va spécifiquement produire un contenu Json déjà dans le format souhaité.
        vJsonContent = vRemoteContentSvc.getScDepotInfoViews(vLocation);
      }
      else {
        // Cas normal, on charge le contenu de la vue.
        vLocation = vRemoteContentSvc.getScDepotViewLocation(vLocation, vViewCode);
      }
    }
    
    // On utilise le json produit si besoin.
    if (vJsonContent != null) {
      OutputStreamBlob vBuf = new OutputStreamBlob();
      Writer vWriter = new OutputStreamWriter(vBuf, "UTF-8");
      JsonSerializer vJsonSerializer = new JsonSerializer(vWriter);
      vJsonSerializer.val(vJsonContent);
      // The writer is closed before the buffer is read so that all encoded bytes reach it.
      vWriter.close();
      vResult = new SrcNodeOneShot(vBuf.getInputStream(true), vBuf.getLength(), System.currentTimeMillis(), "application/json");
    }
    else if (vOutType == null || vOutType.equals(OUTTYPE_CONTENT)) {
      // Selon les modes de sortie (par défaut ou non), nous produisons le résultat.
      // Mode de sortie vers le contenu du distant.
      if (vLocation != null) {
        // In content mode the next transform is handed to the service and the result returns at
        // once, so the chain at the end of this method is not applied a second time.
        return vRemoteContentSvc.getContent(vLocation, false, pParams.getNextTransform());
      }
    }
    else if (vOutType.equals(OUTTYPE_FILENAME)) {
      if (vLocation != null) {
        // Nom du fichier déduit du distant.
        String vFilename = vRemoteContentSvc.getFilename(vLocation);
        if (vFilename != null) {
          BlobBytes vBlob = new BlobBytes(vFilename.getBytes("UTF-8"));
          vResult = new SrcNodeFromBlob(vBlob);
        }
      }
    }
    else if (vOutType.equals(OUTTYPE_LOCATION)) {
      if (vLocation != null) {
        // Le contenu du distant est un texte qui donne l'adresse effective du distant.
        BlobBytes vBlob = new BlobBytes(vLocation.getBytes("UTF-8"));
        vBlob.setContentType("text/plain");
        vResult = new SrcNodeFromBlob(vBlob);
      }
    }
    else if (vOutType.equals(OUTTYPE_CONTENT_TYPE)) {
      if (vLocation != null) {
        // Type mime du distant si Connu.
        String vContentType = vRemoteContentSvc.getContentType(vLocation);
        if (vContentType != null) {
          BlobBytes vBlob = new BlobBytes(vContentType.getBytes("UTF-8"));
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      }
    }
    else if (vOutType.equals(OUTTYPE_PERMALINK)) {
      if (vLocation != null) {
        // Construit le permalink.
        String vPermaLink = vRemoteContentSvc.getPermaLink(vLocation);
        // Le résultat sera le permalink.
        BlobBytes vBlob = new BlobBytes(vPermaLink.getBytes("UTF-8"));
        vBlob.setContentType("text/plain");
        vResult = new SrcNodeFromBlob(vBlob);
      }
    }
    else if (vOutType.equals(OUTTYPE_LIVELINK)) {
      if (vLocation != null) {
        // Construit le livelink.
        String vLiveLink = vRemoteContentSvc.getLiveLink(vLocation);
        // Le résultat sera le live link.
        BlobBytes vBlob = new BlobBytes(vLiveLink.getBytes("UTF-8"));
        vBlob.setContentType("text/plain");
        vResult = new SrcNodeFromBlob(vBlob);
      }
    }
    else if (vOutType.equals(OUTTYPE_STATUS)) {
      // Interroge le distant pour récupérer le statut de la requête vers ce distant.
      int vStatus = vLocation == null ? HttpURLConnection.HTTP_NOT_FOUND : vRemoteContentSvc.getStatus(vLocation);
      BlobBytes vBlob = new BlobBytes(Integer.toString(vStatus).getBytes("UTF-8"));
      vBlob.setContentType("text/plain");
      vResult = new SrcNodeFromBlob(vBlob);
    }
    
    // An unknown output type, a cleared location or an unknown filename or content type all end as
    // an empty node.
    if (vResult == null) {
      // Si on a pas de contenu, on le signal avec un SrcNull
      vResult = new SrcNodeNull();
    }
    // On applique la suite des transformations de la chaine.
    TfmParams vNext = pParams.getNextTransform();
    if (vNext != null) {
      // Every result except direct content passes through the rest of the transform chain here.
      vResult = SrcFeatureTransform.transformAsNode(vResult, vNext, true);
    }
    return vResult;
  }

  /**
   * Word characters, a colon, then a non-empty remainder; group 1 is the service name and group 2
   * its cdm parameters.
   */
  protected static final Pattern sServiceQSParamRE = Pattern.compile("^(\\w+):(.+)$"); 
  
    
  /**
   * Déclaration du xPath optionnel permettant de déterminer l'url du distant.
   * @param pXpath Le xpath qui permet de récupérer l'url dans le contenu XML de l'item
   * @param pXPathNS Les préfixes associés aux namespace pour l'xpath
   * 
   */
  public void setXPath(String pXpath, String pXPathNS) {
    // A null expression leaves any previously set XPath in place.
    if (pXpath != null) {
      try {
        PrefixResolverStatic vResolver = new PrefixResolverStatic();
        if (pXPathNS != null) {
          vResolver.parseNsDecl(pXPathNS);
        }
        // The "sc" prefix is always bound, whatever pXPathNS declares.
        vResolver.addPrefix("sc", "http://www.utc.fr/ics/scenari/v3/core"); //$NON-NLS-1$ //$NON-NLS-2$
        fLocationXPath = XPath.createXPath(pXpath, null, vResolver, XPath.SELECT, null);
      } catch (TransformerException e) {
        // The parse error is rethrown unchecked because this setter declares no exception.
        throw TunneledException.wrap(e);
      }
    }
  }

}
