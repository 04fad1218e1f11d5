/*
 * Writes one fixed property into the user properties of the dialog each time it runs. The name and
 * value come from attributes. The value is parsed once, at configuration time, according to an
 * optional format.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

public class SetUserFieldStep extends USMStepBase {

  public static enum EValueFormat {
    string, bool, number, json;

    /**
     * A null value stays null in every format. A bad number text throws NumberFormatException from
     * parseDouble. For example, "3" becomes 3.0 and "abc" fails.
     */
    public Object fromString(String pValue) {
      if (pValue == null)
        return null;
      switch (this) {
        case json:
          return new JsonParser().parseValue(pValue);
        case bool:
          return Options.isTrue(pValue);
        case number:
          return Double.parseDouble(pValue);
        case string:
        default:
          return pValue;
      }
    }
  }

  protected String fName;
  /**
   * The value is already converted, so the same object is put into the user properties on every
   * execution.
   */
  protected Object fValue;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    pDialog.getUserProps().put(fName, fValue);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fName = pAttributes.getValue("name");
    String vFormat = pAttributes.getValue("format");
    if (vFormat == null) {
      fValue = pAttributes.getValue("value");
    } else {
      // An unknown format name makes valueOf throw IllegalArgumentException during configuration.
      fValue = EValueFormat.valueOf(vFormat).fromString(pAttributes.getValue("value"));
    }
  }

}
