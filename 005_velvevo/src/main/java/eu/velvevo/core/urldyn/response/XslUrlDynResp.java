/*
 * Answers a dynamic-URL request by building an in-memory XML document that describes the request,
 * then either runs it through a compiled XSLT template or writes it out as plain UTF-8 XML. The
 * document has a urlDyn root carrying the url, an optional fragments section listing each URL
 * fragment, and an optional results section holding selected entries of the shared transversal
 * data map. XslUrlDynRespLoader calls the setters while it reads its XML description. That
 * configuration must be complete before respond is called, because respond only reads these
 * fields.
 */
package eu.velvevo.core.urldyn.response;

import com.velvevo.xerces.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.urldyn.IUrlDynFragment;
import eu.velvevo.core.urldyn.IUrlDynResponse;
import eu.velvevo.core.urldyn.base.IDomisable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XslUrlDynResp implements IUrlDynResponse {

  public static final String OUTPUTFORMAT_json  = "json";
  public static final String OUTPUTFORMAT_xhtml = "xhtml";
  public static final String OUTPUTFORMAT_xml = "xml";

  protected IUniverse                  fUniverse;
  protected boolean                         fFragmentsInSrc;
  /**
   * Keys into the transversal data map whose values go under results, kept in insertion order. The
   * list stays null until the first addResultInSrc, and while it is null no results element is
   * emitted.
   */
  protected List<String>                fResultsInSrc;
  /**
   * Derived from the template's output method in setTemplate. It stays null when no template is
   * set or when the method is not one of the four handled ones.
   */
  protected String                      fContentType;
  protected Templates                   fTemplate;


  public XslUrlDynResp() {
  }

  @Override
  public boolean respond(IDialog pDialog, String pUrlDyn, List<IUrlDynFragment> pFragments, Map<String, Object> pTransversalDatas, HttpServletRequest pReq, HttpServletResponse pResp) {
    // Serialisation
    try {
      pResp.setStatus(HttpServletResponse.SC_OK);
      pResp.setContentType(fContentType);
      DocumentImpl vDoc = new DocumentImpl();
      // Building mode is switched on for the construction phase and switched off again before the
      // tree is handed to the transformer or serializer.
      vDoc.setBuildingDocument(true);
      Element vRoot = (Element)vDoc.appendChild(vDoc.createElement("urlDyn"));
      vRoot.setAttribute("url", pUrlDyn);
      if(fFragmentsInSrc) {
        Element vFragments = (Element)vRoot.appendChild(vDoc.createElement("fragments"));
        for(int i = 0; i < pFragments.size(); i++) {
          IUrlDynFragment vFragment = pFragments.get(i);
          IDomisable vDomFrag = vFragment.getAdapted(IDomisable.class);
          // A fragment that adapts to IDomisable renders itself. Any other fragment falls back to
          // an empty fragment element whose fragment attribute holds its raw URL fragment, so each
          // fragment yields one child.
          if(vDomFrag != null) {
            vFragments.appendChild(vDomFrag.asDomElement(vDoc, null));
          } else {
            Element vElt = vDoc.createElement("fragment");
            vElt.setAttribute("fragment", vFragment.getUrlFragment());
            vFragments.appendChild(vElt);
          }
        }
      }
      if(fResultsInSrc != null) {
        Element vResults = (Element)vRoot.appendChild(vDoc.createElement("results"));
        for(String vKey : fResultsInSrc) {
          Object vData = pTransversalDatas.get(vKey);
          // Keys missing from the map, values that are not IAdaptable and values that do not adapt
          // to IDomisable are skipped with no placeholder, unlike fragments. A key listed twice is
          // rendered twice.
          if(vData instanceof IAdaptable) {
            IDomisable vDomFrag = ((IAdaptable)vData).getAdapted(IDomisable.class);
            if(vDomFrag != null) {
              vResults.appendChild(vDomFrag.asDomElement(vDoc, null));
            }
          }
        }
      }
      vDoc.setBuildingDocument(false);
      if(fTemplate != null) {
        Transformer vTransformer = fTemplate.newTransformer();
        // The dialog object itself is handed to the stylesheet as the parameter vDialog.
        vTransformer.setParameter("vDialog", pDialog);
        // Envoi du document à la sortie
        vTransformer.transform(new DOMSource(vDoc), new StreamResult(pResp.getOutputStream()));
      } else {
        // Without a template, the raw document is written as non-indented UTF-8 XML.
        Serializer vSerializer = SerializerFactory.getSerializerFactory("xml").makeSerializer(new OutputFormat("xml", "UTF-8", false));
        vSerializer.setOutputByteStream(pResp.getOutputStream());
        vSerializer.asDOMSerializer().serialize((Document)vDoc);
      }
      return true;
    } catch(Exception e) {
      // Any failure, including transformation and I/O errors, is rethrown wrapped as a
      // TunneledException, so respond returns true whenever it returns normally.
      throw TunneledException.wrap(e);
    }
  }

  public void setUniverse(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  public void setTemplate(Templates pTemplate) {
    fTemplate = pTemplate;
    // For example, a stylesheet declaring method html yields text/html; charset=UTF-8, while any
    // other method leaves fContentType as it was.
    String vMethod = fTemplate.getOutputProperties().getProperty(OutputKeys.METHOD);
    if(vMethod.equals("html")) {
      fContentType = "text/html; charset=UTF-8";
    } else if(vMethod.equals("xml")) {
      fContentType = "text/xml; charset=UTF-8";
    } else if(vMethod.equals("xhtml")) {
      fContentType = "application/xhtml+xml; charset=UTF-8";
    } else if(vMethod.equals("text")) {
      fContentType = "text/plain; charset=UTF-8";
    }
  }

  public void setFragmentsInSrc(boolean pFragmentsInSrc) {
    fFragmentsInSrc = pFragmentsInSrc;
  }

  /**
   * The list is created lazily, so a single call is what turns on the results section.
   */
  public void addResultInSrc(String pKey) {
    if(fResultsInSrc == null) {
      fResultsInSrc = new ArrayList<>();
    }
    fResultsInSrc.add(pKey);
  }

}
