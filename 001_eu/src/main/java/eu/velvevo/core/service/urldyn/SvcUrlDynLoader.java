/*
 * Builds or refreshes a SvcUrlDyn from XML configuration through SAX start-element callbacks. The
 * root element takes the universe's service with the same code and exact class, or declares a new
 * one, and sets its extra permission. Each model, rootFragmentModel and response element
 * instantiates a class named in the XML, either a custom loader given by "type" or a bean given by
 * "class" that a BeanLoader fills from child elements, and registers the resulting object on the
 * service. Any other element returns true.
 */
package eu.velvevo.core.service.urldyn;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.BeanLoader;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.core.urldyn.IUrlDynModel;
import eu.velvevo.core.urldyn.IUrlDynResponse;

import org.xml.sax.Attributes;

public class SvcUrlDynLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // Le service urlDyn est déclaré à demeure dans l'universe -> soit on le réécupère, s'il existe déjà et qu'il est du même type.
      // Soit on l'initialise et on le déclare dans l'universe.
      IService vSvc = fUniverse.getService(vCode);
      // Exact class comparison: a service of a subclass under the same code is replaced by a new
      // SvcUrlDyn, while a reused one keeps the models and responses already added.
      if (vSvc != null && vSvc.getClass() == SvcUrlDyn.class) {
        fCurrentService = (SvcUrlDyn) vSvc;
      } else {
        fCurrentService = new SvcUrlDyn().declareInUniverse(fUniverse, vCode);
      }
      ((SvcUrlDyn) fCurrentService).setPerm(pAttributes.getValue("perm"));

    } else if (pLocalName == "model" || pLocalName == "rootFragmentModel") {
      String vKey = pAttributes.getValue("key");
      String vTypeLoader = pAttributes.getValue("type");
      IObjectLoader<IUrlDynModel> vLoader;
      // When both are present, the "type" attribute wins over "class".
      if (vTypeLoader != null) {
        // Un handler spécifique pour charger le modèle.
        vLoader = (IObjectLoader<IUrlDynModel>) ClassLoading.forName(vTypeLoader).getDeclaredConstructor().newInstance();
        vLoader.setContext(getContext());
        // Loaders deriving from UniverseSubLoaderBase also receive the universe and data resolver
        // before they take over the element.
        if (vLoader instanceof UniverseSubLoaderBase) {
          ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase) vLoader).setCurrentDataResolver(fDataResolver);
        }
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      } else {
        // Un BeanLoader.
        String vClass = pAttributes.getValue("class");
        IUrlDynModel vObj = (IUrlDynModel) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
        // The model's key is handed to the BeanLoader together with the new instance; responses
        // get null there.
        vLoader = (IObjectLoader) new BeanLoader().setRootObject(vObj, vKey);
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForChildren(fXMLReader);
      }
      ((SvcUrlDyn) fCurrentService).addModel(vLoader.getLoadedObject(), vKey, pLocalName == "rootFragmentModel");

    } else if (pLocalName == "response") {
      String vTypeLoader = pAttributes.getValue("type");
      IObjectLoader<IUrlDynResponse> vLoader;
      if (vTypeLoader != null) {
        // Un handler spécifique du type de réaction.
        vLoader = (IObjectLoader<IUrlDynResponse>) ClassLoading.forName(vTypeLoader).getDeclaredConstructor().newInstance();
        vLoader.setContext(getContext());
        if (vLoader instanceof UniverseSubLoaderBase) {
          ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase) vLoader).setCurrentDataResolver(fDataResolver);
        }
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      } else {
        // On cherche à charger une réaction qui est un bean.
        String vClass = pAttributes.getValue("class");
        IUrlDynResponse vObj = (IUrlDynResponse) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
        vLoader = (IObjectLoader) new BeanLoader().setRootObject(vObj, null);
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForChildren(fXMLReader);
      }
      ((SvcUrlDyn) fCurrentService).addResponse(vLoader.getLoadedObject());
    } else
      // On sort
      return true;

    // False means the element was handled here.
    return false;
  }

}
