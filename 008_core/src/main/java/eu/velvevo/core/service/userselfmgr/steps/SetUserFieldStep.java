/*
 * Sets a named user property to a fixed value that is parsed once from the configuration into a
 * string, boolean, Double or JSON value. The onlyIfNotNull and override flags decide whether an
 * existing or null value is written.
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

/**
 * Affecte à un champ de l'utilisateur une valeur fixe, lue dans la configuration
 * selon le format indiqué.
 * 
 */
public class SetUserFieldStep extends USMStepBase {

  public static enum EValueFormat {
    string, bool, number, json;

    /**
     * A null input stays null for every format. Example: number with "3" gives Double 3.0.
     */
    public Object fromString(String pValue) {
      if(pValue == null) return null;
      switch (this) {
      case bool:
        return Options.isTrue(pValue);
      case number:
        return Double.parseDouble(pValue);
      case json:
        return new JsonParser().parseValue(pValue);
      case string:
      default:
        return pValue;
      }
    }
  }

  protected String fName;
  protected Object fValue;
  protected EValueFormat fFormat = EValueFormat.string;
  protected boolean fOnlyIfNotNull = false;
  protected boolean fOverride = true;
  
  public SetUserFieldStep() {
  }

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vValue = getValue(pDialog);
    // With onlyIfNotNull, a null value is skipped. Without override, a key that is already
    // present, even with a null value, is left unchanged.
    if(!fOnlyIfNotNull || vValue != null) {
      if(fOverride || !pDialog.getUserProps().containsKey(fName)) {
        pDialog.getUserProps().put(fName, vValue);
      }
    }
    return true;
  }
  
  /**
   * Returns the configured constant. A subclass can override it to compute the value from the
   * dialog.
   */
  protected Object getValue(SvcUserSelfMgrDialog pDialog) {
    return fValue;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fName = pAttributes.getValue("name");
    // The format must be set before "value" is parsed, because fromString depends on it; an
    // unknown name makes valueOf throw IllegalArgumentException.
    if(pAttributes.getValue("format") != null) {
      fFormat = EValueFormat.valueOf(pAttributes.getValue("format"));
    }
    fOnlyIfNotNull = Options.isTrue(pAttributes.getValue("onlyIfNotNull"));
    // Overriding stays on unless the attribute reads as false.
    fOverride = !Options.isFalse(pAttributes.getValue("override"));
    fValue = fFormat.fromString(pAttributes.getValue("value"));
  }
  
}
