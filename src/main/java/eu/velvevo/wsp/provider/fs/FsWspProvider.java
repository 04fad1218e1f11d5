/*
 * Keeps the workspace definitions of one folder, loaded lazily. getWspDefinition looks in a cache;
 * if the code is not there, it reads wsp.xml in the sub-folder of that name, extracts the title
 * with a regex and caches the result. createWsp picks or checks a code, creates the folder with
 * src/, writes wsp.xml through xWriteMeta, then reloads the new definition and notifies each
 * listener with a created event. The title escaping done by xWriteMeta is undone on read.
 */
package eu.velvevo.wsp.provider.fs;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The workspaces of a folder: one sub-folder per workspace, named by its code, holding wsp.xml
 * (&lt;wsp code title&gt; and the reference of its workspace type) and its sources in src/.
 * Creation parameters: code (default: generated), title.
 */
public class FsWspProvider implements IWspProvider {

  public static final String META = "wsp.xml";

  /**
   * Finds code="..." and title="..." anywhere in wsp.xml; a value can hold no quote, which
   * xWriteMeta writes as &quot;.
   */
  protected static final Pattern sAtt = Pattern.compile("(code|title)=\"([^\"]*)\"");

  protected IRepository fRepository;
  protected File fFolder;
  protected Map<String, FsWspDefinition> fDefs = new HashMap<>();
  protected List<IWspDefListener> fListeners = new ArrayList<>();

  public FsWspProvider(IRepository pRepository, File pFolder) {
    fRepository = pRepository;
    fFolder = pFolder;
    pFolder.mkdirs();
  }

  @Override
  public IRepository getRepository() {
    return fRepository;
  }

  @Override
  public synchronized IWspDefinition getWspDefinition(String pWspCode) {
    FsWspDefinition vDef = fDefs.get(pWspCode);
    // Only codes made of word characters, dots and dashes are looked up on disk; any other
    // uncached code gives null.
    if (vDef == null && pWspCode.matches("[\\w.-]+")) {
      File vFolder = new File(fFolder, pWspCode);
      File vMeta = new File(vFolder, META);
      if (vMeta.isFile()) {
        try {
          String vTitle = null;
          // The last title match wins, and &amp; is undone last so escapes stay intact: a title
          // x&lt; is written as x&amp;lt; and reads back as x&lt;.
          Matcher vMatcher = sAtt.matcher(Files.readString(vMeta.toPath()));
          while (vMatcher.find()) if (vMatcher.group(1).equals("title")) vTitle = vMatcher.group(2).replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
          vDef = new FsWspDefinition(this, vFolder, pWspCode, vTitle);
          fDefs.put(pWspCode, vDef);
        } catch (Exception e) {
          // The failure is logged and null returned; nothing is cached, so the next call tries
          // again.
          LogMgr.publishException(e);
        }
      }
    }
    return vDef;
  }

  @Override
  public String getWspCodeOwnerFromSrcId(String pSrcId) {
    return null;
  }

  @Override
  public IWspDefinition createWsp(Map<String, Object> pParams, WspType pWspType) throws Exception {
    String vCode = pParams != null && pParams.get("code") != null ? pParams.get("code").toString() : null;
    String vTitle = pParams != null && pParams.get("title") != null ? pParams.get("title").toString() : null;
    File vFolder;
    // Choosing the code, checking the folder and creating it happen under the provider's lock, so
    // two creations through this provider cannot take the same folder.
    synchronized (this) {
      if (vCode == null) {
        // Example: with wsp1 and wsp2 present, the code becomes wsp3; any existing file or folder
        // of that name counts as taken.
        int i = 1;
        while (new File(fFolder, "wsp" + i).exists()) i++;
        vCode = "wsp" + i;
      }
      if (!vCode.matches("[\\w.-]+")) throw LogMgr.newException("Invalid workspace code '%s'.", vCode);
      vFolder = new File(fFolder, vCode);
      if (vFolder.exists()) throw LogMgr.newException("Workspace '%s' already exists.", vCode);
      new File(vFolder, "src").mkdirs();
      xWriteMeta(vFolder, vCode, vTitle, pWspType);
    }
    // Read back from disk, which also caches it; listeners are then called outside the lock.
    IWspDefinition vDef = getWspDefinition(vCode);
    // Listeners are called in registration order, each with order 0.
    for (IWspDefListener vListener : fListeners) vListener.onWspDefEvent(new WspDefEvent(WspDefEvent.TYPE_CREATED, vDef), 0);
    return vDef;
  }

  /** Writes the wsp.xml of the workspace pCode. */
  protected void xWriteMeta(File pFolder, String pCode, String pTitle, WspType pWspType) throws Exception {
    StringBuilder vBuf = new StringBuilder("<wsp code=\"").append(pCode).append('"');
    // & is replaced first so the entities added for quote and < are not escaped a second time.
    if (pTitle != null) vBuf.append(" title=\"").append(pTitle.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
    vBuf.append('>');
    pWspType.writeRef(vBuf);
    vBuf.append("</wsp>");
    // Overwrites any existing wsp.xml.
    Files.writeString(new File(pFolder, META).toPath(), vBuf, StandardCharsets.UTF_8);
  }

  @Override
  public void addWspDefListener(IWspDefListener pListener, int pOrder) {
    fListeners.add(pListener);
  }

  @Override
  public <T> T getAdapted(Class<T> pClass) {
    return pClass.isInstance(this) ? pClass.cast(this) : null;
  }
}
