package eu.velvevo.core.service.sendmail;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Charge une liste d'éléments IMailMk par la lecture d'un flux sax.
 */
public class MailMkListLoader extends FragmentSaxHandlerBase implements IObjectLoader<List<IMailMk>> {

  /**
   * L'objet concerné par le chargement, transmis à chaque IMailMk créé.
   */
  protected Object fOwner;

  protected IDataResolver fDataResolver;

  /**
   * La liste des IMailMk construits en cours de chargement. La liste resterait vide si son chargement ne conduit pas à la création d'un IMailMk.
   */
  protected List<IMailMk> fList;

  public MailMkListLoader(IDataResolver pDataResolver, Object pOwner) {
    fOwner = pOwner;
    fDataResolver = pDataResolver;
    fList = new ArrayList<IMailMk>();
  }

  /**
   * The given list is used as is, so loaded items are appended to the caller's list.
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
    // Un élément portant un attribut type instancie un IMailMk de cette classe
    String vType = pAttributes.getValue("type");
    if (vType != null) {
      // The type attribute must name a class by its fully qualified name, and that class needs a
      // public no-argument constructor for newInstance.
      Class<IMailMk> vClass = (Class<IMailMk>) Class.forName(vType);
      IMailMk vMailMk = vClass.newInstance();
      vMailMk.initFromXml(this, fDataResolver, pAttributes, fOwner);
      fList.add(vMailMk);
    }
    // True is returned for every element, whether or not it carries a type.
    return true;
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    // Prefix mappings from the stream are added to the resolver here and removed at the end of
    // their scope, so initFromXml sees the mappings in scope.
    fDataResolver.getNsPrefixResolver().addPrefix(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fDataResolver.getNsPrefixResolver().removePrefix(pPrefix);
  }
}
