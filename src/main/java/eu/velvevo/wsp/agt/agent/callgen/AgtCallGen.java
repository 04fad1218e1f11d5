package eu.velvevo.wsp.agt.agent.callgen;

import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.ge.agent.AgtDialogNavigableBase;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.dyn.DynPage;

import eu.velvevo.wsp.agt.AgtWspBase;

/**
 * Agent calling another generator of its item (type AgtCallGenType): its dialog's action Generate
 * writes the result of that generator as a page of the calling generation.
 */
public class AgtCallGen extends AgtWspBase {

  /**
   * Valid only for agents made from an AgtCallGenType; any other type throws ClassCastException.
   */
  protected AgtCallGenType xType() {
    return (AgtCallGenType) fType;
  }

  public IAgtData getDataGenCode() {
    return xType().getGenCode();
  }

  public IAgtData getDynDataGenCode() {
    return xType().getDynGenCode();
  }

  public IAgtData getDataRootElement() {
    return xType().getRootElement();
  }

  public IAgtData getDataSkinPath() {
    return xType().getSkinPath();
  }

  public IAgtData getDataDestPath() {
    return xType().getDestPath();
  }

  public IAgtData getDataProperties() {
    return xType().getProperties();
  }

  /**
   * Gives pDialog its page: in the folder of its page url (default: the code of the agent type),
   * e.g. "/sub" + "/index.html" for a static caller; a DynPage "/sub" for a dynamic one.
   */
  public void setPageResOnDialog(AgtCallGenDialog pDialog) throws Exception {
    String vFolder = pDialog.getPageUrl();
    if (vFolder == null) vFolder = fType.getCode();
    while (vFolder.endsWith("/")) vFolder = vFolder.substring(0, vFolder.length() - 1);
    if (!vFolder.startsWith("/")) vFolder = "/".concat(vFolder);
    // A static generator gets a fixed uri, the folder plus the file name. Any other generator gets
    // a DynPage on the folder.
    if (pDialog.getGenerator() instanceof IGeneratorStatic) {
      String vDestUri = vFolder.concat(pDialog.getExtFileName(pDialog));
      pDialog.setPage(() -> vDestUri);
    } else {
      pDialog.setPage(new DynPage(vFolder));
    }
  }

  @Override
  public AgtDialogNavigableBase newDialog() {
    return new AgtCallGenDialog();
  }
}
