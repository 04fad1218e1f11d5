/*
 * Builds an SvcAvatar from its XML declaration as SAX events arrive. The root element creates the
 * service and registers it in the universe under its code. Child elements then set its data root,
 * default avatar file, user manager code, avatar creator and avatar normalizer on that same
 * service. Creator and normalizer come either from a loader class named by type, which handles the
 * element itself, or from a class named by class, whose child elements are bound onto the new
 * object as bean properties. All other elements go to the base loader.
 */
package eu.velvevo.core.service.avatar;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.BeanLoader;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

public class SvcAvatarLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // True for every element handled here; only the fallback branch can return another value.
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // A failed creation or registration is logged with the source URI instead of thrown, so
      // parsing goes on and later child elements still run against fCurrentService.
      try {
        fCurrentService = new SvcAvatar();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if(pLocalName ==  "datas") {
      // System properties are substituted into the path first; when the result is null the data
      // root is left as it was.
      String vRootPath = replaceSystemProps(pAttributes.getValue("rootPath"));
      if(vRootPath != null) {
        getService().setRootDatas(Paths.get(vRootPath));
      }
      String vDefaultAvatarPath = replaceSystemProps(pAttributes.getValue("defaultAvatarPath"));
      if(vDefaultAvatarPath != null) {
        // The default avatar path is resolved against the current source node and then turned into
        // a file path through that node's alternate URL.
        ISrcNode vDefaultAvatarSrc = SrcFeaturePaths.findNodeByPath(getCurrentSrcNode(), vDefaultAvatarPath, true);
        getService().setDefaultAvatar(Paths.get(SrcFeatureAlternateUrl.getFilePath(vDefaultAvatarSrc)));
      }
    } else if(pLocalName ==  "userMgr") {
      getService().setSvcUserMgrCode(pAttributes.getValue("svcCd"));
    } else if(pLocalName ==  "avatarCreator") {
      String vTypeLoader = pAttributes.getValue("type");
      if(vTypeLoader != null) {
        // type names a loader class; it gets the context, plus the universe and data resolver when
        // it is a UniverseSubLoaderBase, before it takes over SAX handling for this element.
        IObjectLoader<IAvatarCreator> vLoader = (IObjectLoader) ClassLoading.forName(vTypeLoader).getDeclaredConstructor().newInstance();
        vLoader.setContext(getContext());
        if(vLoader instanceof UniverseSubLoaderBase) {
          ((UniverseSubLoaderBase)vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase)vLoader).setCurrentDataResolver(fDataResolver);
        }
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        // The object is read right after setup, while the element's children are still to come, so
        // it is the object the loader goes on to fill.
        getService().setAvatarCreator(vLoader.getLoadedObject());
      } else {
        // Without type, class names the creator itself, built through its no-argument constructor;
        // a BeanLoader then reads this element's children as its properties.
        String vClass = pAttributes.getValue("class");
        IAvatarCreator vObj = (IAvatarCreator) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
        IObjectLoader<IAvatarCreator> vLoader = (IObjectLoader) new BeanLoader().setRootObject(vObj, null);
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForChildren(fXMLReader);
        // vObj is stored at once, and the BeanLoader fills it in place as the children arrive.
        getService().setAvatarCreator(vObj);
      }
    } else if(pLocalName ==  "avatarNormalizer") {
      String vTypeLoader = pAttributes.getValue("type");
      if(vTypeLoader != null) {
        // Same two ways as the avatarCreator branch, here building the normalizer.
        IObjectLoader<IAvatarNormalizer> vLoader = (IObjectLoader) ClassLoading.forName(vTypeLoader).getDeclaredConstructor().newInstance();
        vLoader.setContext(getContext());
        if(vLoader instanceof UniverseSubLoaderBase) {
          ((UniverseSubLoaderBase)vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase)vLoader).setCurrentDataResolver(fDataResolver);
        }
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        getService().setAvatarNormalizer(vLoader.getLoadedObject());
      } else {
        String vClass = pAttributes.getValue("class");
        IAvatarNormalizer vObj = (IAvatarNormalizer) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
        IObjectLoader<IAvatarNormalizer> vLoader = (IObjectLoader) new BeanLoader().setRootObject(vObj, null);
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForChildren(fXMLReader);
        getService().setAvatarNormalizer(vObj);
      }
    } else {
      vResult =  super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  protected SvcAvatar getService() {
    return (SvcAvatar) fCurrentService;
  }
  
}
