/*
 * Lets an agent call a sub-generator from inside a running generation. The "Generate" action
 * attaches the result page to this dialog and writes its destination URI or URL as the script
 * entry. When the page is produced, the calling generator's kind picks the path. A static caller
 * gets a ThreadGen, cached in fThreadGen, that is pointed at the destination folder and run
 * synchronously. A dynamic caller gets a fresh DynGen that writes into the DynPage and then frees
 * its generator. Both paths read the generator code, root element, skin path and XML properties
 * from the agent, and fPageResultat must be set before either runs.
 */
package eu.velvevo.wsp.agt.agent.callgen;

import com.velvevo.m.ge.agent.AgtDialogNavigableBase;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IGeneratorDynamic;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.m.ge.generator.dyn.DynPage;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AgtCallGenDialog extends AgtDialogNavigableBase implements IAgtDialogPage, ITemplatePage, ThreadGen.ICallback {

  /**
   * Default command action, returned by getDefaultCdAction; with it the dialog generates instead
   * of running the base dialog flow.
   */
  public static final String CDACTION_GENERATE = "Generate";
  public static final String FAKE_SKIN_CODE = "-";

  /**
   * Static sub-generator run built lazily by getStaticGenToCall; it is cleared after producePage
   * or when building fails, so the next call builds a new one.
   */
  protected ThreadGen fThreadGen = null;
  /**
   * Result page returned by getPage and getDialogResult; its destination URI is what the script
   * entry writes and what producePage derives the output folder from.
   */
  protected IPage fPageResultat = null;

  /**
   * SAX handler that turns the properties XML into generator properties: an entry element sets its
   * key to its text, and a sources element sets its key to a list of source nodes resolved from
   * its semicolon-separated text.
   */
  public class PropertiesHandler extends DefaultHandler {
    public static final String TAG_ENTRY = "entry";
    public static final String TAG_SOURCES = "sources";
    public static final String ATT_KEY = "key";

    protected IGenerator fGen;
    protected String fCurrentKey = null;
    protected String fCurrentValue = null;

    public PropertiesHandler(IGenerator pGen) {
      fGen = pGen;
    }

    @Override
    public void characters(char[] pChars, int pStart, int pLen) throws SAXException {
      // Text can arrive in several chunks, so chunks are concatenated while a key is open; text
      // seen while no key is open is dropped.
      if (fCurrentKey != null) {
        if (fCurrentValue == null) {
          fCurrentValue = new String(pChars, pStart, pLen);
        } else {
          fCurrentValue = new StringBuilder(fCurrentValue.length() + pLen).append(fCurrentValue).append(pChars, pStart, pLen).toString();
        }
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // Tag names are compared by identity, which matches only when the parser passes the same
      // interned string as the constant; an entry with no text sets its property to null.
      if (TAG_ENTRY == pLocalName) {
        if (fCurrentKey != null) {
          try {
            fGen.setProperty(fCurrentKey, fCurrentValue);
          } catch (Exception e) {
            throw new SAXException(e);
          }
          fCurrentKey = null;
        }
        fCurrentValue = null;
      } else if (TAG_SOURCES == pLocalName) {
        // A sources element with no key or no text sets nothing. Example: text "a/x;b/y" gives
        // tokens "a/x" and "b/y", each resolved to a source node; tokens resolving to null are
        // skipped, so the list may be shorter or empty.
        if ((fCurrentKey != null) && (fCurrentValue != null)) {
          try {
            StringTokenizer vTok = new StringTokenizer(fCurrentValue, ";");
            List<ISrcNode> vList = new ArrayList<>();
            // Paths are resolved by this dialog's generator, not by fGen, which only receives the
            // property.
            IGenerator vGenFrom = getGenerator();
            while (vTok.hasMoreTokens()) {
              IXxxUri pXxxUri = vGenFrom.resolveXxxPath(vTok.nextToken(), AgtCallGenDialog.this, getAgent());
              ISrcNode vSrc = vGenFrom.getSourceFromXxxUri(pXxxUri, AgtCallGenDialog.this);
              if (vSrc != null) {
                vList.add(vSrc);
              }
            }
            fGen.setProperty(fCurrentKey, vList);
          } catch (Exception e) {
            throw new SAXException(e);
          }
        }
        fCurrentKey = null;
        fCurrentValue = null;
      }
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      if ((TAG_ENTRY == pLocalName) || (TAG_SOURCES == pLocalName)) {
        // A missing key attribute leaves the key null, so the element's content is ignored.
        fCurrentKey = pAttributes.getValue(ATT_KEY);
        fCurrentValue = null;
      }
    }
  }

  /**
   * Holds a dynamic generator with its context and source root; fModule is filled by
   * getDynGenToCall so producePage can return the generator to its module after call.
   */
  public static class DynGen {
    protected IContext fContext;
    protected IGeneratorDynamic fDynGen;
    protected ISrcNode fSrcRoot;
    protected IModuleGen fModule;

    public DynGen(IGeneratorDynamic pDynGen, IContext pContext, ISrcNode pSrcRoot) {
      super();
      fContext = pContext;
      fDynGen = pDynGen;
      fSrcRoot = pSrcRoot;
    }

    /**
     * producePage takes the ISrcNode aspect of the returned content as the page's destination
     * file.
     */
    public ISrcContent call() throws Exception {
      // Pas de source (pb pour getSrcContent...). On passe /co/
      return fDynGen.execute(fContext, fSrcRoot, "/co/", null);
    }
  }

  public AgtCallGenDialog() {
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GENERATE;
  }

  @Override
  protected void wWriteScriptEntree(StringBuilder pBuf) throws Exception {
    // The agent hands its result page to this dialog first, so fPageResultat is read only after
    // that call. In "destUrl" output mode the caller generator converts the URI to a URL; any
    // other mode writes the raw URI.
    if (CDACTION_GENERATE.equals(getCdAction())) {
      // Si l'agent a produit un ctx ou persist, on l'associe à la dialog
      ((AgtCallGen) fAgent).setPageResOnDialog(this);
      if ("destUrl".equals(fOutputMode)) {
        pBuf.append(getGenerator().resolveDestUri2DestUrl(fPageResultat.getDestUri()));
      } else {
        // Par default, c'est ici que l'on retourne la destUri.
        pBuf.append(fPageResultat.getDestUri());
      }
    } else {
      super.wWriteScriptEntree(pBuf);
    }
  }

  @Override
  public IPage getPage() {
    return fPageResultat;
  }

  /*
   * @deprecated remplacé par getPage()
   */
  @Deprecated
  public IPage getResultFile() {
    return getPage();
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fPageResultat;
  }

  protected void setPage(IPage pPageResultat) {
    fPageResultat = pPageResultat;
  }

  @Override
  public String getPageUrl() throws Exception {
    String vFolder = ((AgtCallGen) fAgent).getDataDestPath().getString(this, fAgent, null);
    // An empty destination path yields null rather than an empty URL.
    return (vFolder.length()) == 0 ? null : vFolder;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Generate skips the base execution: it builds the script entry into a discarded buffer, which
    // still attaches the result page, and returns this dialog.
    if (getCdAction().equals(CDACTION_GENERATE)) {
      hWriteScriptEntree(new StringBuilder());
      return this;
    }
    return super.xExecuteDialog();
  }

  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributs) throws Exception {
    // No template content handler is supplied, and the page step is always 0.
    return null;
  }

  @Override
  public int getPageStepFromTpl() {
    return 0;
  }

  @Override
  public int getPageStep() throws Exception {
    return getPageStepFromTpl();
  }

  @Override
  public void producePage(IAgtDialogPage pDialogPage) throws Exception {
    // Pages produced for any other kind of dialog are ignored without error.
    if (!(pDialogPage instanceof AgtCallGenDialog)) {
      return;
    }
    IGenerator vGeneratorCaller = getGenerator();
    if (vGeneratorCaller instanceof IGeneratorStatic) {
      ThreadGen vGenToCall = getStaticGenToCall();
      try {
        // Je pourrais sinon sans doute mettre l'url du dossier par défaut
        String vExt = getExtFileName(this);
        // The output folder is the destination URI minus the extension from getExtFileName.
        // Example: "/site/part/index.html" with destHomePath "index.html" gives extension
        // "/index.html" and folder "/site/part".
        String vFolderDest = fPageResultat.getDestUri().substring(0, fPageResultat.getDestUri().length() - vExt.length());
        vGenToCall.getGen().setDestRoot(((IGeneratorStatic) vGeneratorCaller).getDestRoot().findNodeByUri(vFolderDest));
        // il faut bien faire la génération en directe, et donc pas avec l'état ThreadGen.EXEC
        // puisque dans un état on execute la page de validation -> ResultDialogPage, ce qui n'est pas interressant
        if (!vGenToCall.synchRun()) {
          vGeneratorCaller.addTrace("Echec à la génération du sous-generator '%s'.", ILogMsg.LogType.Warning, fPageResultat.getDestUri());
        }
      } finally {
        fThreadGen = null;
      }
    } else { // IGeneratorDynamic
      // Dynamic path: a new DynGen is built on each call, and its generator is freed in the
      // finally block even when execution throws.
      DynPage vPage = (DynPage) getPage();
      DynGen vDynGen = getDynGenToCall();
      try {
        vPage.setDestFile(vDynGen.call().getAspect(ISrcNode.TYPE));
      } finally {
        if (vDynGen.fModule != null) {
          vDynGen.fModule.freeGenerator(vDynGen.fDynGen);
        }
      }
      // TODO que faire si null : Exception ou Trace ?
    }
  }

  @Override
  public String getTplName() {
    return "callGen";
  }

  @Override
  public void buildPageIdentity(List<Serializable> pPageIdentity) throws Exception {
    AgtCallGen vAgent = (AgtCallGen) fAgent;
    if (vAgent.getDataGenCode().getLevel() == 3) {
      pPageIdentity.add("&genCode=");
      pPageIdentity.add(vAgent.getDataGenCode().getString(this, fAgent, null));
    }
    if (vAgent.getDataSkinPath().getLevel() == 3) {
      pPageIdentity.add("&skinPath=");
      pPageIdentity.add(vAgent.getDataSkinPath().getString(this, fAgent, null));
    }
    if (vAgent.getDataProperties().getLevel() == 3) {
      pPageIdentity.add("&genProps=");
      pPageIdentity.add(vAgent.getDataProperties().getString(this, fAgent, null));
    }
  }

  @Override
  public void buildPageIdentity(IAgtDialogPage pDialog, List<Serializable> pPageIdentity) throws Exception {
  }

  @Override
  public String getExtFileName(IAgtDialogPage pDialog) throws Exception {
    IGenerator vGeneratorCaller = getGenerator();
    if (vGeneratorCaller instanceof IGeneratorStatic) {
      String vExt = getStaticGenToCall().getGen().getDestHomePath();
      if (vExt == null) {
        return "/";
      } else {
        return !vExt.startsWith("/") ? ("/".concat(vExt)) : vExt;
      }
    }
    return null;
  }

  /**
   * Builds the ThreadGen once: resolve module "gen_" plus the generator code (code "site" gives
   * "gen_site"), compute the root element, create the context, pop a static generator, then set
   * callerDialog, skin and properties. On failure the generator is freed and the cache cleared
   * before rethrowing.
   */
  protected ThreadGen getStaticGenToCall() throws Exception {
    if (fThreadGen == null) {
      // Récupérer le code du générateur, le générateur...
      AgtCallGen vAgent = (AgtCallGen) fAgent;
      String vGenCode = vAgent.getDataGenCode().getString(this, vAgent, null);
      if (vGenCode == null) {
        throw new ScException("No static generator declared");
      }
      IItemType vItemType = fAgent.getSrc().getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      String vModuleCode = "gen_".concat(vGenCode);
      IModuleGen vModule = (IModuleGen) vItemType.getSgnModule(vModuleCode, null);
      // Calcul du rootElement
      Element vRootElement = fAgent.getSrcElement();
      String vRootEltPath = vAgent.getDataRootElement().getString(this, vAgent, null);
      // An empty root element path keeps the agent's source element and ".." takes its parent; any
      // other value throws.
      if (vRootEltPath.length() > 0) {
        if (!vRootEltPath.equals("..")) {
          throw new ScException("Root element Xpath not implemented.");
        }
        vRootElement = (Element) vRootElement.getParentNode();
      }
      IContext vContext = vModule.createContext(fAgent.getSrc(), vRootElement, this);
      IGeneratorStatic vGen = vModule.popStaticGenerator(fAgent.getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE));
      try {
        vGen.setProperty("callerDialog", this);
        fThreadGen = new ThreadGen();
        fThreadGen.setProps(vModule, vGen, vContext);
        fThreadGen.setCallback(this);

        // si skinPath définit, déclarer un skin custom
        String vSkinPath = vAgent.getDataSkinPath().getString(this, fAgent, null);
        // The skin path is resolved through the agent's aliases from the agent's source and
        // registered as a custom skin under that node's URI.
        if ((vSkinPath != null) && (vSkinPath.length() > 0)) {
          ISrcNode vSkinSrc = SrcFeaturePaths.findNodeByPath(fAgent.getSrc(), fAgent.resolveAlias(vSkinPath), false);
          fThreadGen.setCustomSkin(vSkinSrc.getSrcUri(), vSkinSrc);
        }

        String vProps = vAgent.getDataProperties().getString(this, fAgent, null);
        if (vProps.length() > 0) {
          // The properties string is parsed as XML by a reader taken from the shared pool and
          // handed back after parsing.
          XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
          vXmlReader.setContentHandler(new PropertiesHandler(fThreadGen.getGen()));
          vXmlReader.parse(new InputSource(new StringReader(vProps)));
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
      } catch (Exception e) {
        vModule.freeGenerator(vGen);
        fThreadGen = null;
        throw e;
      }
    }
    return fThreadGen;
  }

  /**
   * Same resolution as getStaticGenToCall, but for the dynamic generator code and without caching;
   * each call pops a generator that producePage frees. A skin goes into a one-entry map under code
   * "custom".
   */
  protected DynGen getDynGenToCall() throws Exception {
    // Rq, ici, on n'utilise pas le cache ThreadGen
    // Récupérer le code du générateur, le générateur...
    AgtCallGen vAgent = (AgtCallGen) fAgent;
    String vGenCode = vAgent.getDynDataGenCode().getString(this, vAgent, null);
    if (vGenCode == null) {
      throw new ScException("No dynamic generator declared");
    }
    IItemType vItemType = fAgent.getSrc().getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
    String vModuleCode = "gen_".concat(vGenCode);
    IModuleGen vModule = (IModuleGen) vItemType.getSgnModule(vModuleCode, null);
    // Calcul du rootElement
    Element vRootElement = fAgent.getSrcElement();
    String vRootEltPath = vAgent.getDataRootElement().getString(this, vAgent, null);
    if (vRootEltPath.length() > 0) {
      if (!vRootEltPath.equals("..")) {
        throw new ScException("Root element Xpath not implemented.");
      }
      vRootElement = (Element) vRootElement.getParentNode();
    }
    IContext vContext = vModule.createContext(fAgent.getSrc(), vRootElement, this);
    IGeneratorDynamic vGen = vModule.popDynamicGenerator(fAgent.getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE));
    try {
      vGen.setProperty("callerDialog", this);

      // si skinPath définit, déclarer un skin custom
      String vSkinPath = vAgent.getDataSkinPath().getString(this, fAgent, null);
      if ((vSkinPath != null) && (vSkinPath.length() > 0)) {
        ISrcNode vSkinSrc = SrcFeaturePaths.findNodeByPath(fAgent.getSrc(), fAgent.resolveAlias(vSkinPath), false);
        String vSkinCode = "custom";
        vGen.setMapSkins(Collections.singletonMap(vSkinCode, new ThreadGen.CustomSkin(vSkinCode, vSkinSrc)));
      }

      String vProps = vAgent.getDataProperties().getString(this, fAgent, null);
      if (vProps.length() > 0) {
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        vXmlReader.setContentHandler(new PropertiesHandler(vGen));
        vXmlReader.parse(new InputSource(new StringReader(vProps)));
        PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      }
    } catch (Exception e) {
      vModule.freeGenerator(vGen);
      throw e;
    }
    // The source root is the agent source's node for the empty URI; fModule is filled after
    // construction so producePage can free the generator.
    DynGen vDynGen = new DynGen(vGen, vContext, fAgent.getSrc().findNodeByUri(""));
    vDynGen.fModule = vModule;
    return vDynGen;
  }

  @Override
  public void onProgressGen(ThreadGen pThreadGen, ThreadGen.ICallback.StepGen pStep) {
    // Gérer les erreurs du générateur si besoin
    if (pStep == ThreadGen.ICallback.StepGen.afterCloseDest) {
      try {
        int vStatus = pThreadGen.getGen().getDestStatus();
        switch (vStatus) {
        case 4:
        case 5:
          getGenerator().addTrace("Echec à la génération du sous-generator '%s'.", ILogMsg.LogType.Warning, fPageResultat.getDestUri());
          break;
        default:
          break;
        }
      } catch (Exception e) {
        getGenerator().addTrace("Echec à la génération du sous-generator '%s'.", ILogMsg.LogType.Warning, fPageResultat.getDestUri());
      }
    }
  }
}
