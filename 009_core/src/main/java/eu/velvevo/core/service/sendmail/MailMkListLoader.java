/*
 * SAX fragment handler that builds a list of IMailMk objects from XML. Each element carrying a
 * "type" attribute names a class, which is loaded, created through its no-argument constructor,
 * initialized from the element's attributes with this handler, the data resolver and the owner,
 * and then appended. Namespace prefix mappings are forwarded to the resolver's prefix resolver
 * while they are in scope, so initFromXml can resolve prefixed names.
 */
package eu.velvevo.core.service.sendmail;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MailMkListLoader extends FragmentSaxHandlerBase implements IObjectLoader<List<IMailMk>>{
  protected Object fOwner;
  protected IDataResolver fDataResolver;
  protected List<IMailMk> fList;
  
  public MailMkListLoader(IDataResolver pDataResolver, Object pOwner) {
    fOwner = pOwner;
    fDataResolver = pDataResolver;
    fList = new ArrayList<>();
  }
  
  /**
   * The caller's list is filled in place and returned by getLoadedObject, so objects are appended
   * after any entries it already holds.
   */
  public MailMkListLoader(IDataResolver pDataResolver, Object pOwner, List<IMailMk> pList) {
    fOwner = pOwner;
    fDataResolver = pDataResolver;
    fList = pList;
  }
  
  @Override
  public List<IMailMk> getLoadedObject() {
    return fList;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    {
      // Elements without a "type" attribute create nothing, but parsing continues past them.
      String vType = pAttributes.getValue("type");
      if(vType != null) {
        // The cast is unchecked. A class that does not implement IMailMk fails at the assignment
        // below, and one without an accessible no-argument constructor makes newInstance throw.
        Class<IMailMk> vClass = ClassLoading.forName(vType);
        IMailMk vMailMk = vClass.getDeclaredConstructor().newInstance();
        vMailMk.initFromXml(this, fDataResolver, pAttributes, fOwner);
        fList.add(vMailMk);
      }
    }
    return true;
  }
  
  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fDataResolver.getNsPrefixResolver().addPrefix(pPrefix, pUri);
  }
  
  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fDataResolver.getNsPrefixResolver().removePrefix(pPrefix);
  }
}
