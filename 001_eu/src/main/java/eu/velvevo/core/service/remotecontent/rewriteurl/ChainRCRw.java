/*
 * Passes a URL through an ordered list of rewriters, each one receiving the previous one's output.
 * initFromXml fills the list from child elements: each local name found in IRewriteUrl.REGISTER is
 * instantiated, appended and then initialised from its own element, so the element order sets the
 * rewrite order.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ChainRCRw extends ArrayList<IRewriteUrl> implements IRewriteUrl {

  @Override
  public URL rewrite(URL pUrl) {
    // An empty chain returns the input URL unchanged.
    URL vResult = pUrl;
    for(IRewriteUrl vRw : this) {
      vResult = vRw.rewrite(vResult);
    }
    return vResult;
  }
  
  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, final FragmentSaxHandlerBase pParentLoader) {
    new FragmentSaxHandlerBase(pParentLoader.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        Class<? extends IRewriteUrl> vRewriteUrl = IRewriteUrl.REGISTER.get(pLocalName);
        if(vRewriteUrl != null) {
          IRewriteUrl vCh = vRewriteUrl.getDeclaredConstructor().newInstance();
          ChainRCRw.this.add(vCh);
          vCh.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
          return true ;
        }
        // Elements whose name is not registered are not consumed here.
        return false;
      }
    }.initSaxHandlerForChildren(pParentLoader.getXMLReader());
  }
  
}
