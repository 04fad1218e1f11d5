/*
 * Builds the wspTask service from its XML declaration. The root element creates a SvcWspTask and
 * declares it in the universe under its code attribute.
 */
package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcWspTask}: <code>&lt;service type="eu.velvevo.wsp.service.wsptask.SvcWspTaskLoader"
 * code="wspTask"&gt;&lt;repository svcCode="reposOdb"/&gt;&lt;/service&gt;</code>.
 */
public class SvcWspTaskLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is handled here; nested elements such as repository go to
    // SvcWspBaseLoader.
    if (isRootElt()) {
      fCurrentService = new SvcWspTask();
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
