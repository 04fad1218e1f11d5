/*
 * Describes one workspace stored in a folder of FsWspProvider, with a fixed code and title and no
 * alias. Reading the meta parses the folder's wsp.xml with the given handler, while writing it is
 * delegated to the provider, which rewrites that file. The source root is the src sub-folder.
 */
package eu.velvevo.wsp.provider.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;

import java.io.File;

/** A workspace of a {@link FsWspProvider}: its folder holds wsp.xml (its meta) and src/ (its sources). */
public class FsWspDefinition implements IWspDefinition {

  protected FsWspProvider fProvider;
  protected File fFolder;
  protected String fCode;
  protected String fTitle;

  public FsWspDefinition(FsWspProvider pProvider, File pFolder, String pCode, String pTitle) {
    fProvider = pProvider;
    fFolder = pFolder;
    fCode = pCode;
    fTitle = pTitle;
  }

  @Override
  public String getWspCode() {
    return fCode;
  }

  @Override
  public String getWspAliasCode() {
    return null;
  }

  @Override
  public String getWspTitle() {
    return fTitle;
  }

  @Override
  public IWspProvider getWspProvider() {
    return fProvider;
  }

  @Override
  public boolean isIdAware() {
    return false;
  }

  @Override
  public void readWspMeta(WspTypeContentHandler pHandler) throws Exception {
    WspType.parse(pHandler, FsBasicFactory.newNodeFromCanonicalFile(new File(fFolder, FsWspProvider.META).getCanonicalFile()));
  }

  @Override
  public void writeWspMeta(WspType pWspType) throws Exception {
    fProvider.xWriteMeta(fFolder, fCode, fTitle, pWspType);
  }

  @Override
  public ISrcNode getSrcRootContent() throws Exception {
    File vSrc = new File(fFolder, "src");
    // Created if missing on each call, so a workspace whose src folder was removed still gets a
    // root.
    vSrc.mkdirs();
    return FsBasicFactory.newNodeFromCanonicalFile(vSrc.getCanonicalFile());
  }
}
