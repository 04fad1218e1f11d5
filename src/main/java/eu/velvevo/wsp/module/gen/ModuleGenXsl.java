package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.co.xpath.dom.XslTransformerFactory;
import com.velvevo.m.ge.agent.AgtDialogNavigableBase;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.agt.AgtWspBase;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/**
 * Generator module transforming the content of an item by an XSL of the workspace (e.g. to HTML)
 * into the home page of the destination. The stylesheet gets the parameter "title" (the generator
 * title) and the item uri as "srcUri". Then the dialogs of the agents of the types fCallGens (agent
 * types of the universe) on the item run (their default action) and produce their pages.
 */
public class ModuleGenXsl extends HModule implements IModuleGen {

  /** Context of a generation: the item to generate. */
  public static class GenContext extends Context {
    protected final IItemDef fItem;

    public GenContext(IItemDef pItem) {
      fItem = pItem;
    }

    public IItemDef getItem() {
      return fItem;
    }
  }

  protected String fTitle;
  /** Uri of the XSL in the workspace. */
  protected String fXslUri;
  protected String fHomePath = "index.html";
  /** Codes of the agent types whose pages this generator produces. */
  protected List<String> fCallGens = new ArrayList<>();

  public ModuleGenXsl(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public String getGeneratorTitle() {
    // Falls back to the module code when the loader gave no title.
    return fTitle != null ? fTitle : fCdModule;
  }

  @Override
  public IContext createContext(IItemDef pItem, Element pRootElement, IDialog pDialog) throws Exception {
    GenContext vCtx = new GenContext(pItem);
    // Without a dialog, the universe and the user stay unset in the context.
    if (pDialog != null) {
      vCtx.setUniverse(pDialog.getUniverse());
      vCtx.setContextUser(pDialog.getContextUser());
    }
    return vCtx;
  }

  @Override
  public IGeneratorStatic popStaticGenerator(IHWorkspace pWsp) throws Exception {
    // A new generator on each call, so freeGenerator has nothing to take back.
    GeneratorXsl vGen = new GeneratorXsl();
    vGen.setDestHomePath(fHomePath);
    return vGen;
  }

  @Override
  public void freeGenerator(IGenerator pGen) {
  }

  /** Writes the transformed item in the destination folder (on disk). */
  protected class GeneratorXsl extends GeneratorStatic {
    @Override
    public void generate(IContext pContext) throws Exception {
      IItemDef vItem = ((GenContext) pContext).getItem();
      // Looked up on each generation, so a changed or removed XSL is seen at once. A node whose
      // content status is not 1 counts as not found.
      ISrcNode vXsl = getType().getWorkspace().findNodeByUri(fXslUri);
      if (vXsl == null || vXsl.getContentStatus() != 1) throw new Exception("XSL '" + fXslUri + "' of the generator '" + fCdModule + "' not found.");
      // fDestRoot is used as a folder on disk. The parent folders of the home path are made first,
      // e.g. "sub/index.html" makes "sub".
      File vHome = new File((File) fDestRoot, fHomePath);
      vHome.getParentFile().mkdirs();
      try (InputStream vXslIn = vXsl.newInputStream(false); InputStream vIn = vItem.getSrcNode().newInputStream(false);
          OutputStream vOut = Files.newOutputStream(vHome.toPath())) {
        // The system id lets the stylesheet resolve relative includes and documents against its
        // place in the workspace.
        Transformer vTf = new XslTransformerFactory().newTransformer(new StreamSource(vXslIn, SrcFeaturePaths.getXmlSystemId(vXsl)));
        vTf.setParameter("title", getGeneratorTitle());
        vTf.setParameter("srcUri", vItem.getSrcUri());
        vTf.transform(new StreamSource(vIn), new StreamResult(vOut));
      }
      // Agents run after the home page is written, in the declared order. An unknown type stops
      // the generation at that point. This generator is passed to each dialog, so their pages go
      // to the same generation.
      for (String vAgtType : fCallGens) {
        AgtWspBase vAgent = AgtWspBase.newAgent(pContext.getUniverse(), vAgtType, vItem.getSrcNode());
        if (vAgent == null) throw new Exception("Agent type '" + vAgtType + "' of the generator '" + fCdModule + "' unknown.");
        AgtDialogNavigableBase vDialog = vAgent.newDialog();
        vDialog.initAgtDialog(vAgent, this, pContext);
        vDialog.executeDialog();
        // Only a dialog that is an ITemplatePage produces a page, and such a dialog must also be
        // an IAgtDialogPage.
        if (vDialog instanceof ITemplatePage) ((ITemplatePage) vDialog).producePage((IAgtDialogPage) vDialog);
      }
    }
  }
}
