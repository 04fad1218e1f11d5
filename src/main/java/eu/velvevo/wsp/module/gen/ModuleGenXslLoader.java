/*
 * Builds or updates a ModuleGenXsl from the SAX events of a module declaration. The root element
 * picks the module and its title, xsl sets the stylesheet uri and home path, and each callGen
 * appends an agent type code.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Loads a {@link ModuleGenXsl}:
 * <pre>
 * &lt;module type="eu.velvevo.wsp.module.gen.ModuleGenXslLoader" code="gen_html" title="HTML page"&gt;
 *   &lt;xsl sc:refUri="/~param/demo/note2html.xsl" homePath="index.html"/&gt;
 *   &lt;callGen agentType="(optional, repeatable: an agent type of the universe)"/&gt;
 * &lt;/module&gt;
 * </pre>
 */
public class ModuleGenXslLoader extends HModuleLoader {

  protected ModuleGenXsl fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      String vCode = pAtts.getValue("code");
      IHModule vModule = fType.getModule(vCode);
      // A module of that code already in the type is reused when it is a ModuleGenXsl, so
      // reloading updates it in place; otherwise a new one is made.
      fModule = vModule instanceof ModuleGenXsl ? (ModuleGenXsl) vModule : new ModuleGenXsl(fType, vCode);
      // When title is absent, the title of a reused module is kept.
      if (pAtts.getValue("title") != null) fModule.fTitle = pAtts.getValue("title");
      // Cleared so that reloading a reused module does not repeat its agent types.
      fModule.fCallGens.clear();
    } else if (pLocalName == "xsl") {
      fModule.fXslUri = pAtts.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
      // When homePath is absent, the previous value stays, "index.html" for a new module.
      if (pAtts.getValue("homePath") != null) fModule.fHomePath = pAtts.getValue("homePath");
    } else if (pLocalName == "callGen") {
      fModule.fCallGens.add(pAtts.getValue("agentType"));
    }
    return true;
  }
}
