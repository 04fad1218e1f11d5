/*
 * Scans the direct sub-folders of one folder once, in initPackMgr, and keeps a Pack for each one
 * holding a readable wsptype.xml. Each Pack takes key, lang and version from the root element's
 * attributes and is an option when that element is wspOption. findWspTypeDef picks the highest
 * version among packs matching key, language and range. findRes calls it with no range and returns
 * the pack's folder as a resource node. Listeners are only collected, and setResMgr does nothing.
 */
package eu.velvevo.wsp.pack.fs;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IResListerner;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * The packs of a folder: each sub-folder holding a wsptype.xml is a pack, known (as a resource)
 * by the key, version and language of its root element (wspType, or wspOption for an option).
 */
public class PackFolderMgr implements IPackMgr, IResMgr {

  protected static class Pack implements IWspTypeDef {
    protected String fKey;
    protected String fLang;
    protected ScVersion fVersion;
    protected boolean fOption;
    protected ISrcNode fFolder;

    @Override
    public String getKey() {
      return fKey;
    }

    @Override
    public String getLang() {
      return fLang;
    }

    @Override
    public ScVersion getVersion() {
      return fVersion;
    }

    @Override
    public boolean isOption() {
      return fOption;
    }

    @Override
    public ISrcContent getWspTypeContent() {
      // The definition is looked up in the pack folder on each call rather than kept.
      return fFolder.findNodeByUri("/wsptype.xml");
    }
  }

  protected File fFolder;
  protected List<Pack> fPacks = new ArrayList<>();
  protected List<IResListerner> fListeners = new ArrayList<>();

  public PackFolderMgr(File pFolder) {
    fFolder = pFolder;
  }

  @Override
  public void setResMgr(IResMgr pResMgr) {
  }

  @Override
  public void initPackMgr() throws Exception {
    File[] vDirs = fFolder.listFiles(File::isDirectory);
    // listFiles gives null when the folder is missing or unreadable; then no pack is known.
    if (vDirs == null) return;
    for (File vDir : vDirs) {
      File vDef = new File(vDir, "wsptype.xml");
      if (!vDef.isFile()) continue;
      try (java.io.InputStream vIn = new java.io.FileInputStream(vDef)) {
        XMLStreamReader vReader = XMLInputFactory.newFactory().createXMLStreamReader(vIn);
        // Moves to the root element, so only its name and attributes are read here.
        vReader.nextTag();
        Pack vPack = new Pack();
        vPack.fOption = vReader.getLocalName().equals("wspOption");
        vPack.fKey = vReader.getAttributeValue(null, "key");
        vPack.fLang = vReader.getAttributeValue(null, "lang");
        vPack.fVersion = new ScVersion(vReader.getAttributeValue(null, "version"));
        vPack.fFolder = FsBasicFactory.newNodeFromCanonicalFile(vDir.getCanonicalFile());
        fPacks.add(vPack);
      } catch (Exception e) {
        // A pack that fails to read is logged and skipped; the other packs still load.
        LogMgr.publishException(e, "Reading pack '%s' failed.", vDir);
      }
    }
  }

  @Override
  public IWspTypeDef findWspTypeDef(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion, boolean pOnlyInstalled) {
    Pack vResult = null;
    for (Pack vPack : fPacks) {
      // A null pLang accepts any language; on equal versions the first pack found, in listFiles
      // order, is kept.
      if (vPack.fKey.equals(pKey) && (pLang == null || pLang.equals(vPack.fLang)) && vPack.fVersion.isContainedIn(pMaxVersion, pMinVersion)) {
        if (vResult == null || vPack.fVersion.compareTo(vResult.fVersion) > 0) vResult = vPack;
      }
    }
    return vResult;
  }

  @Override
  public void addLocalResListener(IResListerner pListener) {
    fListeners.add(pListener);
  }

  @Override
  public ISrcNode findRes(String pKey, String pLang) {
    IWspTypeDef vDef = findWspTypeDef(pKey, pLang, null, null, false);
    // The cast holds because findWspTypeDef only returns entries of fPacks.
    return vDef != null ? ((Pack) vDef).fFolder : null;
  }
}
