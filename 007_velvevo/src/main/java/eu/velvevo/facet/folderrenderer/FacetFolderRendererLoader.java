/*
 * Builds a FacetFolderRenderer from the root element of a facet definition, taking its module
 * code, root tag qualified name and root tag namespace from attributes.
 */
package eu.velvevo.facet.folderrenderer;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class FacetFolderRendererLoader extends FacetLoader {
  public static final String ATT_TAGROOTQNAME = "tagRootQName";
  public static final String ATT_TAGROOTNS = "tagRootNs";

  protected FacetFolderRenderer fModule = null;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is read; later elements are accepted without effect, and
    // getLoadedObject returns null until the root is seen.
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue("code"); //$NON-NLS-1$
      fModule = new FacetFolderRenderer(fType, vCodeModule);
      // tagRootQName must be present, since setQName searches the value for a colon.
      fModule.setQName(pAttributes.getValue(ATT_TAGROOTQNAME));
      fModule.setNs(pAttributes.getValue(ATT_TAGROOTNS));
    }
    return true;
  }
}
