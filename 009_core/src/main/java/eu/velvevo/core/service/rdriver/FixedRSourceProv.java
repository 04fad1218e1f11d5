/*
 * Keeps a fixed table of R source ids and their parameters read from configuration XML, and hands
 * those parameters to an R process on request. initFromXml registers a SAX handler on the source
 * elements. For each one it turns the nested params element into a JSON string, stores it under
 * the source id and asks the service to declare the source. That declaration comes back to this
 * provider through isHandlingSource and declareSource, so the map entry must exist before
 * addGlobalSource runs.
 */
package eu.velvevo.core.service.rdriver;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class FixedRSourceProv implements IRSourceProvider {

  /**
   * Source id to JSON params. A null value means the source had no params element: the id still
   * counts as handled, but declareSource adds nothing to the process.
   */
  protected Map<String, String> fSources = new HashMap<>();

  @Override
  public boolean isHandlingSource(String pId) {
    return fSources.containsKey(pId);
  }

  @Override
  public void declareSource(String pIdSource, IRProcess pProces) {
    String vParams = fSources.get(pIdSource);
    if (vParams != null) {
      pProces.addSource(pIdSource, vParams);
    }
  }

  @Override
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, SvcRDriver pSvc) {
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      String fId;
      XonParser.XonSaxHandler fXonParser;

      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if (pLocalName == "source") {
          fId = pAtts.getValue("id");
          // The parser is reset at each source start so that params from the previous source are
          // never reused.
          fXonParser = null;
        } else if (pLocalName == "params") {
          fXonParser = new XonParser.XonReplacePropsSaxHandler().startObject(pAtts);
          fXonParser.setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
        }
        return false;
      }

      protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
        if (pLocalName == "source") {
          // Uses the parser of this source's own params element; a source without one gets no params.
          String vParams = fXonParser != null ? JsonSerializer.stringify(fXonParser.getLoadedObject()) : null;
          // Must be stored before addGlobalSource, which finds this provider through
          // isHandlingSource.
          FixedRSourceProv.this.fSources.put(fId, vParams);
          pSvc.addGlobalSource(fId);
        }
      };
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
