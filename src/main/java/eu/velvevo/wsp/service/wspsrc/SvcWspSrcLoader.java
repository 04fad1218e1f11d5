/*
 * Builds the wspSrc service from its XML declaration. The root element creates a SvcWspSrc and
 * declares it in the universe under its code attribute.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcWspSrc}: <code>&lt;service type="eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader"
 * code="wspSrc"&gt;&lt;repository svcCode="repos"/&gt;&lt;/service&gt;</code> (repository: "repos" by default).
 */
public class SvcWspSrcLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is handled here; nested elements such as repository go to
    // SvcWspBaseLoader.
    if (isRootElt()) {
      fCurrentService = new SvcWspSrc();
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
