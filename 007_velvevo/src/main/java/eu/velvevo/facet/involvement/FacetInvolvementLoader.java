/*
 * Creates a FacetInvolvement from the root element of a facet definition, using only its code
 * attribute; later elements are ignored, and the loaded object stays null until the root is read.
 */
package eu.velvevo.facet.involvement;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class FacetInvolvementLoader extends FacetLoader {

  protected FacetInvolvement fModule = null;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue("code");
      fModule = new FacetInvolvement(fType, vCodeModule);
    }
    return true;
  }
}
