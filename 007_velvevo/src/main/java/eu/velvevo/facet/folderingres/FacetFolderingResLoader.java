/*
 * Loads a FacetFolderingRes module from XML: a module element creates it from the code attribute
 * and sets its root tag qualified name and namespace from tagRootQName and tagRootNs.
 */
package eu.velvevo.facet.folderingres;

import eu.velvevo.facet.folderrenderer.FacetFolderRendererLoader;

import org.xml.sax.Attributes;

public class FacetFolderingResLoader extends FacetFolderRendererLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Matched by local name, so each later module element replaces the module built before.
    if ("module".equals(pLocalName)) {
      final String vCodeModule = pAttributes.getValue("code");
      fModule = new FacetFolderingRes(fType, vCodeModule);
      fModule.setQName(pAttributes.getValue("tagRootQName"));
      fModule.setNs(pAttributes.getValue("tagRootNs"));
    }
    return true;
  }
}
