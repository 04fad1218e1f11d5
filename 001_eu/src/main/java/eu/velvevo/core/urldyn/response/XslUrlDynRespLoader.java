/*
 * Fills one XslUrlDynResp while a SAX parse walks its definition. On the root element it attaches
 * the universe. When an xslPath attribute is present and non-empty, it resolves that path through
 * the data resolver's source tree and compiles the stylesheet into templates on the response.
 * Later fragments and result elements only record a flag and append refKeys on the same object.
 * getLoadedObject hands that object back as filled so far.
 */
package eu.velvevo.core.urldyn.response;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.core.urldyn.IUrlDynResponse;
import eu.velvevo.xml.parser.PoolXmlReader;
import org.apache.xalan.processor.TransformerFactoryImpl;

import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XslUrlDynRespLoader extends UniverseSubLoaderBase implements IObjectLoader<IUrlDynResponse>{

  /**
   * One instance per loader and never reassigned, so every callback mutates the same response.
   */
  protected XslUrlDynResp fResponse = new XslUrlDynResp();

  @Override
  public IUrlDynResponse getLoadedObject() {
    return fResponse;
  }

  @SuppressWarnings("resource")
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fResponse.setUniverse(fUniverse);
      String vXsl = pAttributes.getValue("xslPath");
      if (vXsl != null && !vXsl.isEmpty() ) {
        ISrcNode vSrc = SrcFeaturePaths.findNodeByPath(fDataResolver.getSrcNodeResolver(), vXsl, true);
        ISrcNodeResolver vXslNode = SrcFeaturePaths.newSrcNodeResolver(vSrc, null);
        // The reader is borrowed from a shared pool and handed back in the finally block, whether
        // compilation succeeds or throws.
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
        try {
          // The resolver built on the XSL node serves both as entity resolver and as URI resolver,
          // so entities, includes and imports met while compiling are looked up through it.
          vXmlReader.setEntityResolver(vXslNode);
          TransformerFactory vTransFact = new TransformerFactoryImpl();
          vTransFact.setURIResolver(vXslNode);
          try (InputStream vIn = vXslNode.newInputStream(false)) {
            InputSource vInputSource = new InputSource(vIn);
            // Giving the input a system id provides the base against which relative references in
            // the stylesheet are taken.
            vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vXslNode));
            fResponse.setTemplate(vTransFact.newTemplates(new SAXSource(vXmlReader, vInputSource)));
          }
        } catch (Exception e) {
          // Any failure, including resolution or I/O errors, is rethrown with the attribute value
          // and the path used; here both come from the same attribute.
          throw LogMgr.wrapMessage(e, "Xsl compilation failed from: " + pAttributes.getValue("xslPath") + " resolved as: "+vXsl  );
        } finally {
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }

      }
    } else if(pLocalName == "fragments"){
      fResponse.setFragmentsInSrc(true);
    } else if(pLocalName == "result"){
      // Each result element appends its refKey attribute; an absent attribute passes null.
      fResponse.addResultInSrc(pAttributes.getValue("refKey"));
    }
    return false;
  }
}
