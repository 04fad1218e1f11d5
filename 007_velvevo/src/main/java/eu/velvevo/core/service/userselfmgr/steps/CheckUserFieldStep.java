/*
 * Validates one user property, named by the name attribute, against optional length bounds and a
 * regular expression. A collection value is checked item by item, and the first bad item stops the
 * dialog with invalid data.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.Collection;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class CheckUserFieldStep extends USMStepBase {

  public static TracePoint sTrace = TraceMgr.register(CheckUserFieldStep.class.getName(), null, true);

  protected String fName;
  protected Pattern fPattern;
  protected boolean fRequired;
  /**
   * -1 means no bound, and initFromXml also passes -1 as the default for both bounds.
   */
  protected int fMinLength = -1;
  protected int fMaxLength = -1;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vValue = pDialog.getUserProps().get(fName);
    // An empty collection passes even when the field is required, because no item is validated.
    if(vValue instanceof Collection) {
      for(Object vItem : (Collection<?>) vValue) {
        if(!validateValue(vItem)) {
          if(sTrace.isEnabled()) sTrace.publishDebug("Invalid value for field %s : %s", fName, vItem);
          return stopInvalidDatas(pDialog);
        }
      }
    } else if(!validateValue(vValue)) {
      if(sTrace.isEnabled()) sTrace.publishDebug("Invalid value for field %s : %s", fName, vValue);
      return stopInvalidDatas(pDialog);
    }
    return true;
  }

  /**
   * Null passes only when the field is not required, and other values are checked through
   * toString(). Example with minLength 2 and maxLength 4: "a" fails, "abc" passes, "abcde" fails.
   * A pattern, when set, must then match the whole string.
   */
  public boolean validateValue(Object pVal) {
    if(pVal == null) return !fRequired;
    String vVal = pVal.toString();
    if(fMinLength >= 0 && vVal.length() < fMinLength) return false;
    if(fMaxLength >= 0 && vVal.length() > fMaxLength) return false;
    if(fPattern != null && !fPattern.matcher(vVal).matches()) return false;
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fName = pAttributes.getValue("name");
    fPattern = ObjectConverter.getPattern(pAttributes.getValue("pattern"));
    // Only an explicit false makes the field optional.
    fRequired = !Options.isFalse(pAttributes.getValue("required")); // Si non spécifié, le champ est obligatoire
    fMinLength = ObjectConverter.getInt(pAttributes.getValue("minLength"), -1);
    fMaxLength = ObjectConverter.getInt(pAttributes.getValue("maxLength"), -1);
  }

}
