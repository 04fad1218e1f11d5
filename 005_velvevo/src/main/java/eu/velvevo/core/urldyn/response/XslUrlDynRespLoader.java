/*
 * Builds an XslUrlDynResp from the start tags of its XML description. The root element wires in
 * the universe and compiles the stylesheet named by xslPath, a fragments element switches on
 * fragment listing, and each result element registers its refKey. getLoadedObject returns the same
 * response instance that these callbacks configure.
 */
package eu.velvevo.core.urldyn.response;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.core.urldyn.IUrlDynResponse;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XslUrlDynRespLoader extends UniverseSubLoaderBase implements IObjectLoader<IUrlDynResponse> {

  protected XslUrlDynResp    fResponse = new XslUrlDynResp();

  @Override
  public IUrlDynResponse getLoadedObject() {
    return fResponse;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element reads xslPath. When the attribute is absent or empty, no template is
    // set and respond serializes the raw XML.
    if(isRootElt()) {
      fResponse.setUniverse(fUniverse);

      String vXsl = pAttributes.getValue("xslPath");
      if(vXsl != null && !vXsl.isEmpty()) {
        // The xslPath is resolved against the data resolver's source tree. The resolver built from
        // that node then serves the reader's entity lookups and the factory's include or import
        // lookups, so relative references resolve next to the stylesheet.
        ISrcNode vSrc = SrcFeaturePaths.findNodeByPath(fDataResolver.getSrcNodeResolver(), vXsl, true);
        // Resoudre les include/import du xslt
        ISrcNodeResolver vXslNode = SrcFeaturePaths.newSrcNodeResolver(vSrc, null);
        // Creation du sax source depuis le xslt
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        try {
          vXmlReader.setEntityResolver(vXslNode);
          TransformerFactory vTransFact = new TransformerFactoryImpl();
          vTransFact.setURIResolver(vXslNode);
          try(InputStream vIn = vXslNode.newInputStream(false)) {
            InputSource vInputSource = new InputSource(vIn);
            // The system id gives relative URIs inside the stylesheet a base location to resolve
            // against.
            vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vXslNode));
            // Compile le xslt et creation du template
            fResponse.setTemplate(vTransFact.newTemplates(new SAXSource(vXmlReader, vInputSource)));
          }
        } catch(Exception e) {
          throw LogMgr.wrapMessage(e, "Xsl compilation failed from: " + pAttributes.getValue("xslPath") + " resolved as: " + vXsl);
        } finally {
          // The pooled reader is returned in every case, including after a failed compilation.
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
      }

    } else if(pLocalName == "fragments") {
      fResponse.setFragmentsInSrc(true);
    } else if(pLocalName == "result") {
      fResponse.addResultInSrc(pAttributes.getValue("refKey"));
    }
    return false;
  }

}
