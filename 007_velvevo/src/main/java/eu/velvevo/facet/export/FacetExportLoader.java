/*
 * Builds a FacetExport module while parsing its XML definition: the root element's code attribute
 * names it, and getLoadedObject returns it, or null before the root element is read.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class FacetExportLoader extends FacetLoader {

  protected FacetExport fModule = null;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      final String vCodeModule = pAttributes.getValue("code");
      fModule = new FacetExport(fType, vCodeModule);
    }
    return true;
  }
}
