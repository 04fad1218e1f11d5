package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.repos.wsptype.IWspType;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An installed skin pack: a zip (.skinpack) unzipped in a work folder, described by its manifest
 * skinpack.xml:
 * <pre>
 * &lt;skinPack code="plain" version="1" title="Plain" icon="icon.png"&gt;
 *   &lt;wspType key="demo"/&gt;           (the workspace types it serves; none: all)
 *   &lt;skin code="plain" title="Plain" path="plain"/&gt;   (path: file or folder of the pack)
 * &lt;/skinPack&gt;
 * </pre>
 */
public class SkinPack implements ISkinSet {

  /**
   * Looked for at the root of the unzipped folder.
   */
  public static final String MANIFEST = "skinpack.xml";

  /** A workspace type known by its key, language and version only. */
  public static class WspTypeFake implements IWspType {
    /**
     * Only key, language and version are held.
     */
    protected final String fKey;
    protected final String fLang;
    protected final ScVersion fVersion;

    public WspTypeFake(String pKey, String pLang, ScVersion pVersion) {
      fKey = pKey;
      fLang = pLang;
      fVersion = pVersion;
    }

    @Override
    public String getKey() {
      return fKey;
    }

    @Override
    public String getLang() {
      return fLang;
    }

    @Override
    public ScVersion getWspVersion() {
      return fVersion;
    }
  }

  /** A skin of the pack. */
  protected class Skin implements ISkin {
    protected String fCode;
    protected String fTitle;
    protected String fPath;

    @Override
    public String getCode() {
      return fCode;
    }

    @Override
    public String getOwner() {
      // The owner is the pack id, so code "plain" with version 1 gives "plain_1".
      return getSkinPackId();
    }

    @Override
    public String getTitle() {
      return fTitle;
    }

    @Override
    public ISrcNode getIcon() {
      return null;
    }

    @Override
    public ISrcNode getSkinSrc() {
      // A new node is made on each call. The path is resolved under the canonical folder of the
      // pack, and checkSecurityPath tests it against that folder.
      return FsMiniFactory.newNodeFromCanonicalFile(new File(fDirPack, fPath), true);
    }
  }

  protected File fFilePack;
  protected File fDirPack;
  protected String fCode;
  protected int fVersion;
  protected String fTitle;
  protected String fIcon;
  protected List<String> fWspTypes = new ArrayList<>();
  protected Map<String, Skin> fSkins = new LinkedHashMap<>();

  /** Reads the manifest of the pack pFilePack unzipped in pDirPack. */
  public static SkinPack parseSkinPack(File pFilePack, File pDirPack) {
    try {
      return xParse(pFilePack, pDirPack);
    } catch (Exception e) {
      // Checked exceptions are wrapped so that parseSkinPack declares none.
      throw TunneledException.wrap(e);
    }
  }

  protected static SkinPack xParse(File pFilePack, File pDirPack) throws Exception {
    File vManifest = new File(pDirPack, MANIFEST);
    if (!vManifest.isFile()) throw new ScException("No " + MANIFEST + " in skinPack '" + pFilePack.getName() + "'.");
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setExpandEntityReferences(false);
    // A manifest with a DOCTYPE fails to parse, so no DTD is read and no entity is expanded.
    vFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element vRoot = vFactory.newDocumentBuilder().parse(vManifest).getDocumentElement();
    SkinPack vPack = new SkinPack();
    vPack.fFilePack = pFilePack;
    // The folder is made canonical so the prefix test in checkSecurityPath compares it with
    // canonical child paths.
    vPack.fDirPack = pDirPack.getCanonicalFile();
    vPack.fCode = vRoot.getAttribute("code");
    // getAttribute returns "" for a missing attribute, so a missing code and an empty code are
    // both refused.
    if (vPack.fCode.isEmpty()) throw new ScException("No code in the manifest of skinPack '" + pFilePack.getName() + "'.");
    // A missing version gives 0. A version that is not a number throws NumberFormatException,
    // which parseSkinPack wraps.
    vPack.fVersion = vRoot.getAttribute("version").isEmpty() ? 0 : Integer.parseInt(vRoot.getAttribute("version"));
    vPack.fTitle = vRoot.getAttribute("title");
    vPack.fIcon = vRoot.getAttribute("icon").isEmpty() ? null : vRoot.getAttribute("icon");
    // getElementsByTagName searches every descendant, not only the direct children.
    NodeList vTypes = vRoot.getElementsByTagName("wspType");
    for (int i = 0; i < vTypes.getLength(); i++) vPack.fWspTypes.add(((Element) vTypes.item(i)).getAttribute("key"));
    NodeList vSkins = vRoot.getElementsByTagName("skin");
    for (int i = 0; i < vSkins.getLength(); i++) {
      Element vElt = (Element) vSkins.item(i);
      Skin vSkin = vPack.new Skin();
      vSkin.fCode = vElt.getAttribute("code");
      vSkin.fTitle = vElt.getAttribute("title");
      vSkin.fPath = vElt.getAttribute("path");
      // If two skins share a code, the last one wins but keeps the position of the first in the
      // order.
      vPack.fSkins.put(vSkin.fCode, vSkin);
    }
    return vPack;
  }

  /** Refuses a pack whose skins or icon are outside its folder. */
  public void checkSecurityPath() throws Exception {
    // The separator is appended so that folder "/x/pack" does not accept "/x/pack2/a". It also
    // refuses a path that resolves to the folder itself, such as "" or ".".
    String vDir = fDirPack.getPath() + File.separator;
    List<String> vPaths = new ArrayList<>();
    for (Skin vSkin : fSkins.values()) vPaths.add(vSkin.fPath);
    if (fIcon != null) vPaths.add(fIcon);
    for (String vPath : vPaths) {
      // getCanonicalPath resolves ".." and symbolic links before the prefix test.
      if (!new File(fDirPack, vPath).getCanonicalPath().startsWith(vDir)) throw new ScException("Path outside the skinPack: " + vPath);
    }
  }

  public String getSkinPackId() {
    return fCode + "_" + fVersion;
  }

  public String getSkinSetCode() {
    return fCode;
  }

  public int getSkinSetVersion() {
    return fVersion;
  }

  public String getTitle() {
    return fTitle;
  }

  /** The icon of the pack, null if none. */
  public File getIcon() {
    return fIcon != null ? new File(fDirPack, fIcon) : null;
  }

  /** Serves the workspace types listed by its manifest (all if none is listed). */
  public boolean isAvailableFor(IWspType pWspType) {
    // An empty list serves every workspace type.
    return fWspTypes.isEmpty() || fWspTypes.contains(pWspType.getKey());
  }

  /** The skin pCode (any language), null if none. */
  public ISkin getSkin(String pCode, String pLang) {
    // pLang is ignored; skins have no language.
    return fSkins.get(pCode);
  }

  @Override
  public List<String> getSkinCodes() {
    // A copy, in manifest order.
    return new ArrayList<>(fSkins.keySet());
  }

  /** Same code and version. */
  @Override
  public boolean equals(Object pOther) {
    // Two packs read from different files are equal when their code and version match. hashCode
    // follows the same id.
    return pOther instanceof SkinPack && ((SkinPack) pOther).getSkinPackId().equals(getSkinPackId());
  }

  @Override
  public int hashCode() {
    return getSkinPackId().hashCode();
  }
}
