package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.m.bdp.item.fs.HSystemSpaceDef;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A workspace type, read from a wsptype.xml by {@link WspTypeContentHandler}: its key, version and
 * language, the system spaces mounted in its workspaces (item types, schemas...), the options
 * added to it.
 */
public class WspType implements IWspType {

  /** A content overlaid on a system space item (uri of the item, overlay). */
  public static class SsOverlay {
    public String fSsUri;
    public String fContentOverlay;
  }

  protected String fKey;
  protected String fLang;
  /**
   * Starts as ScVersion(null) rather than null, so isSameMaster and writeRef can use it before a
   * version is read.
   */
  protected ScVersion fWspVersion = new ScVersion(null);
  protected String fTitle;
  /** none (default), minor, medium, major or always. */
  protected String fLocalAutoUpdate = "none";
  /**
   * null when the type has no options; the getters below treat null as empty.
   */
  protected List<WspOption> fOptions;
  /**
   * The own system spaces only; getSystemSpaces adds those of the options.
   */
  protected List<HSystemSpaceDef> fSystemSpaces = new ArrayList<>();
  protected List<SsOverlay> fSsOverlays;
  protected List<IWspService.IWspServiceInternal> fServices;

  /** Loads the wsptype.xml of pDef. */
  public static WspType loadWspType(IRepository pRepos, IWspTypeDef pDef) throws Exception {
    return parse(new WspTypeContentHandler(pRepos.getResMgr(), pRepos.getWspServiceLoaders()), pDef.getWspTypeContent());
  }

  /** Parses pContent with pHandler. */
  public static WspType parse(WspTypeContentHandler pHandler, ISrcContent pContent) throws Exception {
    // A null stream is reported as a type not found.
    InputStream vIn = pContent.newInputStream(false);
    if (vIn == null) throw LogMgr.newException("WspType not found : " + pContent);
    // Borrowed from the shared pool; the finally block returns it even when parsing fails.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    // Closes the stream however the parse ends.
    try (vIn) {
      // Done before parse, so the root element goes to the handler.
      pHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vIn));
      return pHandler.getWspType();
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  public String getKey() {
    return fKey;
  }

  public String getLang() {
    return fLang;
  }

  public ScVersion getWspVersion() {
    return fWspVersion;
  }

  public String getTitle() {
    return fTitle;
  }

  public String getLocalAutoUpdate() {
    return fLocalAutoUpdate;
  }

  /** The resource the workspace type is updated from: its own pack. */
  public WspType getWspUpdateRes() {
    // null for an unknown type, which has no key and so no pack to update from.
    return fKey != null ? this : null;
  }

  /** A workspace whose type is not found. */
  public boolean isUnknown() {
    return fKey == null;
  }

  public List<WspOption> getOptions() {
    return fOptions;
  }

  public void setOptions(List<WspOption> pOptions) {
    fOptions = pOptions;
  }

  /** System spaces of the type then of its options. */
  public List<HSystemSpaceDef> getSystemSpaces() {
    // Without options, the own list itself is returned and callers must not change it. With
    // options, a new list is built.
    if (fOptions == null) return fSystemSpaces;
    List<HSystemSpaceDef> vResult = new ArrayList<>(fSystemSpaces);
    // The options come after the type, in option order. An option's own options are included,
    // since WspOption is a WspType.
    for (WspOption vOpt : fOptions) vResult.addAll(vOpt.getSystemSpaces());
    return vResult;
  }

  /** The workspace services declared by the type and its options (may be empty). */
  public List<IWspService.IWspServiceInternal> getWspServices() {
    // Always a new list, so callers may change it.
    List<IWspService.IWspServiceInternal> vResult = new ArrayList<>();
    if (fServices != null) vResult.addAll(fServices);
    if (fOptions != null) for (WspOption vOpt : fOptions) vResult.addAll(vOpt.getWspServices());
    return vResult;
  }

  public List<SsOverlay> getSsOverlays() {
    return fSsOverlays;
  }

  /** Workspaces of both types can share their master (same item types). */
  public boolean isSameMaster(WspType pOther) {
    // Key, language and version must all match; a null key or language only matches null.
    if (!Objects.equals(fKey, pOther.fKey) || !Objects.equals(fLang, pOther.fLang) || !fWspVersion.equals(pOther.fWspVersion)) return false;
    int vNb = fOptions == null ? 0 : fOptions.size();
    if (vNb != (pOther.fOptions == null ? 0 : pOther.fOptions.size())) return false;
    // Options are compared by position: the same options in another order do not share a master.
    for (int i = 0; i < vNb; i++) {
      if (!fOptions.get(i).isSameMaster(pOther.fOptions.get(i))) return false;
    }
    return true;
  }

  /** Writes the reference of this type (and options) read back by the workspace providers. */
  public void writeRef(StringBuilder pBuf) {
    // An option writes wspOption, the root element name of an option's wsptype.xml.
    pBuf.append('<').append(this instanceof WspOption ? "wspOption" : "wspType");
    pBuf.append(" key=\"").append(fKey).append("\" version=\"").append(fWspVersion).append('"');
    // The lang attribute is left out when the type has no language.
    if (fLang != null) pBuf.append(" lang=\"").append(fLang).append('"');
    pBuf.append("/>");
    // Options follow as sibling elements, each followed by its own options; e.g. type T with
    // options A and B gives <wspType T/><wspOption A/><wspOption B/>.
    if (fOptions != null) for (WspOption vOpt : fOptions) vOpt.writeRef(pBuf);
  }
}
