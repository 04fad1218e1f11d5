package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;

import org.xml.sax.Attributes;

/**
 * Instances are created by LifeCycleLoader.buildLcAction from the class name in "type" through a
 * public no-argument constructor, then initFromXml is called.
 */
public interface ILcAction {
  /**
   * Lors de la déclaration :<br/>
   * la valeur présente dans l'attribut "type" du tag &lt;postAction&gt; est un nom de classe java<br/>
   * Une fois le tag portant l'attribut démarré, ILcAction.initFromXml y est invoqué.
   */
  void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner);
  /**
   * Une fois instancié, executer l'action en y transmettant le currentDlg
   */
  public boolean execAction(IDialog pCurrDlg);

  public static String KEYVAR_lcTransition = "lcTransition";
  public static String KEYVAR_itemSrcNode = "itemSrcNode";

}
