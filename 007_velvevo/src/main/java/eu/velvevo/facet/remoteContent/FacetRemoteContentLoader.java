/*
 * Creates a FacetRemoteContent from the root element of a facet definition, taking its module code
 * and the XPath that locates an address inside the item.
 */
package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class FacetRemoteContentLoader extends FacetLoader {

  public static final String ATT_LOCATION_XPATH = "locationXPath";

  public static final String ATT_XPATHNS = "xpathNs";

  protected FacetRemoteContent fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue("code"); //$NON-NLS-1$
      fModule = new FacetRemoteContent(fType, vCodeModule);
      // The XPath is compiled only when locationXPath is present, resolving the prefixes declared
      // in xpathNs plus the sc prefix.
      fModule.setXPath(pAttributes.getValue(ATT_LOCATION_XPATH), pAttributes.getValue(ATT_XPATHNS));
    }
    return true;
  }

}
