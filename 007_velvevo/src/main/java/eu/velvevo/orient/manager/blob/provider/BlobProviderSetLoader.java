/*
 * Builds a BlobProviderSet from SAX-parsed XML. The root element creates the set, and each
 * subBlobProvider child is parsed by a loader class named in its type attribute, whose result
 * joins the set. When the root closes, a legacy provider may be appended for an old blobs folder.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.orient.init.ManagerLoaderBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.xml.sax.Attributes;

public class BlobProviderSetLoader extends ManagerLoaderBase implements IObjectLoader<BlobProviderSet> {

  protected BlobProviderSet fBlobProvider;
  protected String fAddAutoOldBlobsPaths;
  
  @Override
  public BlobProviderSet getLoadedObject() {
    return fBlobProvider;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fBlobProvider = new BlobProviderSet();
      fAddAutoOldBlobsPaths = pAttributes.getValue("addAutoOldBlobsPath");
    } else if(pLocalName == "subBlobProvider") {
      String vType = pAttributes.getValue("type");
      Class vClass = Class.forName(vType);
      IObjectLoader<IBlobProvider> vSubLoader = (IObjectLoader)vClass.newInstance();
      vSubLoader.setContext(fContext);
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // If several children set useForBlobCreation, the last one becomes the creation provider,
      // since addSubProvider overwrites that field each time.
      fBlobProvider.addSubProvider(vSubLoader.getLoadedObject(), Options.isTrue(pAttributes.getValue("useForBlobCreation")));
    } 
    return true;
  }
  
  @Override
  protected void xEndElement (String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (isRootElt() && fAddAutoOldBlobsPaths != null && fAddAutoOldBlobsPaths.length() > 0 ) {
      Path vOldBlobsRoot = Paths.get(replaceSystemProps(fAddAutoOldBlobsPaths));
      // Both the folder and its ~blobsMeta entry must exist. The legacy provider is added last and
      // never for creation, so lookups and deletes try it only after the configured providers.
      if (Files.exists(vOldBlobsRoot)) {
        Path vOldMetas = vOldBlobsRoot.resolve("~blobsMeta");
        if (Files.exists(vOldMetas)) {
          BlobProviderOld vProviderOld = new BlobProviderOld();
          vProviderOld.setBlobRoot(vOldBlobsRoot);
          fBlobProvider.addSubProvider(vProviderOld,false);
        }
      }
    }
  }
  
}
