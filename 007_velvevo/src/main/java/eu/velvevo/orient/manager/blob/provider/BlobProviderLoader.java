/*
 * Builds the blob provider from the root element of an XML configuration, taking its id, root
 * folder, metas file and two allow flags from attributes after system property substitution. When
 * the optional addAutoOldBlobsPath names an existing folder that holds a "~blobsMeta" file, the
 * result is a BlobProviderSet combining the new provider with a BlobProviderOld over that folder.
 * getLoadedObject returns whichever was built.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.orient.init.ManagerLoaderBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.xml.sax.Attributes;

public class BlobProviderLoader extends ManagerLoaderBase implements IObjectLoader<IBlobProvider> {
  
  protected IBlobProvider fBlobProvider;
  
  @Override
  public IBlobProvider getLoadedObject() {
    return fBlobProvider;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      BlobProvider vBlobProvider = new BlobProvider();
      vBlobProvider.setProviderId(replaceSystemProps(pAttributes.getValue("providerId")));
      vBlobProvider.setBlobRoot(Paths.get(replaceSystemProps(pAttributes.getValue("rootPath"))));
      vBlobProvider.setMetasFile(Paths.get(replaceSystemProps(pAttributes.getValue("metasPath"))));
      // Each flag stays true unless Options.isFalse reports the substituted attribute value as
      // false.
      vBlobProvider.setAllowCheckSumDb(!Options.isFalse(replaceSystemProps(pAttributes.getValue("allowCheckSumDb"))));
      vBlobProvider.setAllowConsumption(!Options.isFalse(replaceSystemProps(pAttributes.getValue("allowConsumption"))));
      fBlobProvider = vBlobProvider;
      // Support des anciens blobs s'ils existent
      String vAddAutoOldBlobsPaths = pAttributes.getValue("addAutoOldBlobsPath");
      // An absent or empty attribute, a missing folder, or a folder without "~blobsMeta" leaves
      // the plain BlobProvider as the result.
      if (vAddAutoOldBlobsPaths != null && vAddAutoOldBlobsPaths.length() > 0) {
        Path vOldBlobsRoot = Paths.get(replaceSystemProps(vAddAutoOldBlobsPaths));
        if (Files.exists(vOldBlobsRoot)) {
          Path vOldMetas = vOldBlobsRoot.resolve("~blobsMeta");
          if (Files.exists(vOldMetas)) {
            BlobProviderOld vProviderOld = new BlobProviderOld();
            vProviderOld.setBlobRoot(vOldBlobsRoot);
            BlobProviderSet vSet = new BlobProviderSet();
            vSet.addSubProvider(vBlobProvider, true);
            vSet.addSubProvider(vProviderOld, false);
            fBlobProvider = vSet;
          }
        }
      }
    }
    return true;
  }
}
