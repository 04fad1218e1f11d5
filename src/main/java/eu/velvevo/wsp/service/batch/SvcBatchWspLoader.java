/*
 * Builds a SvcBatchWsp from the root element, registering it in the universe under its code
 * attribute, and leaves every other element to SvcBatchLoader.
 */
package eu.velvevo.wsp.service.batch;

import eu.velvevo.core.service.batch.SvcBatchLoader;

import org.xml.sax.Attributes;

/** Loads a {@link SvcBatchWsp}: the attributes and children of SvcBatchLoader, plus codeServiceRepos. */
public class SvcBatchWspLoader extends SvcBatchLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcBatchWsp();
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      // Only a present attribute overrides the default "repos".
      if (pAttributes.getValue("codeServiceRepos") != null) ((SvcBatchWsp) fCurrentService).setCodeServiceRepos(pAttributes.getValue("codeServiceRepos"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
