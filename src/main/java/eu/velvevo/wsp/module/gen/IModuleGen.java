package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IGeneratorDynamic;
import com.velvevo.m.ge.generator.IGeneratorStatic;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;

import org.w3c.dom.Element;

/**
 * A generator module of an item type, of code "gen_" + the code of the generator: it gives the
 * generators of the items of its type.
 */
public interface IModuleGen extends IHModule {

  /** The title of the generator, for the users. */
  String getGeneratorTitle();

  /**
   * The context of a generation of pItem, asked by pDialog.
   *
   * @param pRootElement the element of the item to generate from, null for the whole item.
   */
  IContext createContext(IItemDef pItem, Element pRootElement, IDialog pDialog) throws Exception;

  /** The context of a generation of the item pSrc. */
  default IContext createContext(IWspSrc pSrc, Element pRootElement, IDialog pDialog) throws Exception {
    // Reads the item def aspect of pSrc, then the IItemDef overload does the rest.
    return createContext(pSrc.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE), pRootElement, pDialog);
  }

  /** A generator writing to a destination, to give back by freeGenerator. */
  IGeneratorStatic popStaticGenerator(IHWorkspace pWsp) throws Exception;

  /** A generator computing its contents on demand, to give back by freeGenerator. */
  default IGeneratorDynamic popDynamicGenerator(IHWorkspace pWsp) throws Exception {
    // By default only static generation is offered; a module with dynamic generation overrides
    // this.
    throw new ScException("The generator '" + hGetCodeModule() + "' has no dynamic generation.");
  }

  /**
   * Takes back generators from either pop method. ThreadGen calls it once per generator, also when
   * the destination was refused.
   */
  void freeGenerator(IGenerator pGen);
}
