/*
 * Runs one action on the generation of a workspace item and keeps the outcome for the senders.
 * xExecuteDialog resolves the workspace, the item, the generator module and a static generator, in
 * that order. It then points the generator's destination at a folder under the workspace's
 * generation folder, named by refUri and generator code, and checks the action's permission before
 * acting. Failures are caught and kept as fError instead of propagating. Download and SendGenTo
 * leave an HttpRespGet in fResp, which getDialogResult returns in place of SvcWspGenSender; the
 * other actions let the sender describe InfoGen.
 */
package eu.velvevo.wsp.service.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.BlobFile;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.utils.FsSrcNodeInUniverse;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;

import java.io.File;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

/**
 * Dialog of SvcWspGen on the item refUri of the workspace "param", with the generator codeGenStack
 * (module "gen_" + code of its item type). The generation of an item is written to the folder
 * &lt;generations of the workspace&gt;/&lt;refUri&gt;/&lt;code&gt;.
 * <ul>
 * <li>GetGenInfo (default): the infos of the generation (SvcWspGenSender);</li>
 * <li>Generate: generates with the props (genProps) as generator properties, then answers the infos;</li>
 * <li>Download: the home page of the generation;</li>
 * <li>SendGenTo: sends the home page to the url of the props (url, method, headerProps), answers the
 * response of the url;</li>
 * <li>UpdateExtrasInfos: stores the props (genProps) as the extras infos of the generation.</li>
 * </ul>
 */
public class SvcWspGenDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_GetGenInfo = "GetGenInfo";
  public static final String CDACTION_Generate = "Generate";
  @SafeCdAction
  public static final String CDACTION_Download = "Download";
  public static final String CDACTION_SendGenTo = "SendGenTo";
  public static final String CDACTION_UpdateExtrasInfos = "UpdateExtrasInfos";

  /** What the sender tells of a generation. */
  public class InfoGen {
    /**
     * Both fields are filled by xExecuteDialog; the getters that read fGen throw a
     * NullPointerException when fGen was never set.
     */
    protected IModuleGen fModuleGen;
    protected GeneratorStatic fGen;

    public IModuleGen getModuleGen() {
      return fModuleGen;
    }

    /**
     * Always returns null, as do getUriPublication, getUriFileTrace, getDestMode, getDestSkin and
     * getDestLang.
     */
    public String getUriSubInst() {
      return null;
    }

    public int getDestStatus() throws Exception {
      return fGen.getDestStatus();
    }

    public Date getLastGen() {
      return fGen.getLastGen();
    }

    public String getUriPublication() {
      return null;
    }

    public ISrcNode getDestRoot() {
      return fGen.getDestRoot();
    }

    public String getDestHomePath() {
      return fGen.getDestHomePath();
    }

    public String getUriFileTrace() {
      return null;
    }

    public String getMimeDownload() {
      // The type is guessed from the home path's file name only, so index.html gives text/html; an
      // unknown extension falls back to application/octet-stream.
      String vMime = java.net.URLConnection.guessContentTypeFromName(fGen.getDestHomePath());
      return vMime != null ? vMime : "application/octet-stream";
    }

    public String getDestMode() {
      return null;
    }

    public String getDestSkin() {
      return null;
    }

    public String getDestUser() throws Exception {
      return fGen.getDestUser();
    }

    public String getDestLang() {
      return null;
    }

    public Map<String, String> getStoredGenProps() throws Exception {
      return fGen.getStoredGenProps();
    }

    public Map<String, ? extends ISkin> getMapSkins() {
      return fGen.getMapSkins();
    }

    /** The extras infos stored by UpdateExtrasInfos, when asked (addExtraInfos). */
    public CharBuffer getExtrasInfosAsJson() throws Exception {
      File vFile = xExtrasFile(fGen);
      // Reads the file only when addExtraInfos was asked and the file exists. Otherwise it returns
      // null, as for a generation never given extras.
      return fParamAddExtraInfos && vFile.isFile() ? CharBuffer.wrap(Files.readString(vFile.toPath())) : null;
    }
  }

  protected String fParamRefUri;
  protected String fParamCodeGenStack;
  protected String fParamCustomDestPath;
  protected Map<String, Object> fParamProps;
  /**
   * Defaults to false, so extras are omitted unless the reader sets this.
   */
  protected boolean fParamAddExtraInfos;

  protected IHWorkspace fWorkspace;
  /**
   * Null if the dialog fails before the item is found. If it fails later, this is set but may lack
   * its module or generator.
   */
  protected InfoGen fInfoGen;
  protected ILogMsg fError;
  protected HttpRespGet fResp;

  public SvcWspGenDialog(SvcWspGen pService) {
    super(pService);
  }

  @Override
  public SvcWspGen getService() {
    return (SvcWspGen) fService;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetGenInfo;
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public void setParamCodeGenStack(String pCode) {
    fParamCodeGenStack = pCode;
  }

  public void setParamCustomDestPath(String pPath) {
    fParamCustomDestPath = pPath;
  }

  public void setParamProps(Map<String, Object> pProps) {
    fParamProps = pProps;
  }

  public void setParamAddExtraInfos(boolean pAdd) {
    fParamAddExtraInfos = pAdd;
  }

  /** The workspace of the code given as "param". */
  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public InfoGen getInfoGen() {
    return fInfoGen;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return SvcWspGenReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // When an action built a response, that response is the result itself and SvcWspGenSender is
    // not used.
    return fResp != null ? fResp : SvcWspGenSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    try {
      // This is checked before any lookup, so a custom destination stops the dialog before the
      // workspace is touched.
      if (fParamCustomDestPath != null) throw LogMgr.newException("Custom destinations are not supported.");
      fWorkspace = getService().getRepository(this).getWsp(getParam(), true);
      if (fWorkspace == null) throw LogMgr.newException("Workspace '%s' not found.", getParam());
      IItemDef vItem = fWorkspace.hGetItemDef(fParamRefUri);
      if (vItem == null) throw LogMgr.newException("Item '%s' not found.", fParamRefUri);
      fInfoGen = new InfoGen();
      // The module code is "gen_" plus the requested code, so codeGenStack "web" looks up
      // "gen_web" on the item's type.
      fInfoGen.fModuleGen = (IModuleGen) vItem.getItemType().getModule("gen_" + fParamCodeGenStack);
      if (fInfoGen.fModuleGen == null) throw LogMgr.newException("Generator '%s' unknown for item '%s'.", fParamCodeGenStack, fParamRefUri);
      fInfoGen.fGen = (GeneratorStatic) fInfoGen.fModuleGen.popStaticGenerator(fWorkspace);
      // The destination is <generation folder>/<refUri>/<code>, made canonical; refUri "a/b.xml"
      // with code "web" gives <generation folder>/a/b.xml/web.
      File vDest = new File((File) ((HWorkspaceFs) fWorkspace).getFolderGeneration(), fParamRefUri + "/" + fParamCodeGenStack).getCanonicalFile();
      // Every action, GetGenInfo included, sets the destination root first, because InfoGen and
      // xExtrasFile read it back from the generator.
      fInfoGen.fGen.setDestRoot(FsSrcNodeInUniverse.newNodeFromCanonicalFile(getUniverse(), vDest, true));
      ISrcNode vSrc = vItem.getSrcNode();
      switch (vCdAction) {
      case CDACTION_Generate:
        // Each action checks its own permission against the item's source node; a refusal throws
        // ScSecurityError.
        xCheckPerm(SvcWspGen_Perms.Generate, vSrc);
        // Generation runs only when initDestination returns true; otherwise the action ends with
        // no error and no generation.
        if (fInfoGen.fGen.initDestination()) {
          // Each prop is turned into a string before being set, so the number 3 becomes "3" and a
          // null value becomes "null".
          if (fParamProps != null) fParamProps.forEach((pKey, pValue) -> fInfoGen.fGen.setProperty(pKey, String.valueOf(pValue)));
          ThreadGen vThreadGen = new ThreadGen();
          vThreadGen.setProps(fInfoGen.fModuleGen, fInfoGen.fGen, fInfoGen.fModuleGen.createContext(vItem, null, this));
          // run() is called directly, so generation happens on the request's thread and finishes
          // before the answer is built.
          vThreadGen.run();
        }
        break;
      case CDACTION_Download:
        xCheckPerm(SvcWspGen_Perms.Download, vSrc);
        File vHome = new File(vDest, fInfoGen.fGen.getDestHomePath());
        // The home file must already exist under the destination, or the action fails with this
        // message.
        if (!vHome.isFile()) throw LogMgr.newException("Item '%s' is not generated by '%s'.", fParamRefUri, fParamCodeGenStack);
        fResp = new HttpRespGet();
        fResp.setStatus(200);
        fResp.setContentType(fInfoGen.getMimeDownload());
        fResp.setDownloadNameFile(vHome.getName());
        fResp.setLength(vHome.length());
        // The stream is opened here and left for the response to read.
        fResp.setInputStream(Files.newInputStream(vHome.toPath()));
        break;
      case CDACTION_SendGenTo:
        // SendGenTo is guarded by the Download permission, the same permission that hands out the
        // home page.
        xCheckPerm(SvcWspGen_Perms.Download, vSrc);
        if (getService().getSendContent() == null) throw LogMgr.newException("No remoteContent service to send with.");
        File vSent = new File(vDest, fInfoGen.fGen.getDestHomePath());
        // Here the props carry the send settings (url, method, headerProps) rather than generator
        // properties.
        fResp = getService().getSendContent().sendContent(fParamProps, new BlobFile(vSent), fInfoGen.getMimeDownload(), vSent.length(), this);
        break;
      case CDACTION_UpdateExtrasInfos:
        xCheckPerm(SvcWspGen_Perms.UpdateExtrasInfos, vSrc);
        // The whole props map is stored as JSON, overwriting any earlier extras file.
        String vJson = JsonSerializer.stringify(fParamProps);
        File vExtras = xExtrasFile(fInfoGen.fGen);
        // Parent folders are created because the extras file sits beside a destination folder that
        // may not exist yet.
        vExtras.getParentFile().mkdirs();
        Files.writeString(vExtras.toPath(), vJson, StandardCharsets.UTF_8);
        break;
      default:
        // This branch takes GetGenInfo and any unknown action code; both only check the GetGenInfo
        // permission.
        xCheckPerm(SvcWspGen_Perms.GetGenInfo, vSrc);
      }
    } catch (Exception e) {
      // The exception becomes a message kept for the sender, so the dialog still returns itself
      // normally.
      fError = LogMgr.getMessage(e);
      LogMgr.removeException(e);
    }
    return this;
  }

  /** Refused when the universe (enhanced security) or the roles of the user on pSrc refuse pPerm. */
  protected void xCheckPerm(IPermission pPerm, ISrcNode pSrc) {
    // Under enhanced security the universe check runs first, without reference to the node.
    if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(pPerm);
    // Only an explicit FALSE refuses; a null answer from the extension points lets the action go
    // on.
    if (Boolean.FALSE.equals(fWorkspace.getExtPoints().hasPermission(pPerm, SrcFeatureRoles.getRoles(pSrc))))
      throw new ScSecurityError("Permission '" + pPerm + "' refused on '" + pSrc.getSrcUri() + "'.");
  }

  /** Beside the destination "x", "x.extras.json". */
  protected File xExtrasFile(GeneratorStatic pGen) {
    // The destination root is cast to File. A destination .../a.xml/web gives
    // .../a.xml/web.extras.json.
    File vDest = (File) pGen.getDestRoot();
    return new File(vDest.getParentFile(), vDest.getName() + ".extras.json");
  }
}
