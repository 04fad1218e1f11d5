/*
 * Validates one field of the submitted user properties against an optional regular expression,
 * length bounds and a required flag, all read from the step's XML attributes. Collections are
 * checked item by item, and the first invalid item stops the dialog with invalid data. The rules
 * live in validateValue, which CheckProcessedUserFieldStep also uses for the processed user's
 * properties.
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

/**
 * Etape permettant de vérifier un champs saisi.
 */
public class CheckUserFieldStep extends USMStepBase {

  public static final TracePoint sTrace = TraceMgr.register(CheckUserFieldStep.class.getName(), null, true);

  protected String fName;
  protected Pattern fPattern;
  protected boolean fRequired;
  /**
   * -1 means no bound. Unlike in CheckPasswordFieldStep, 0 is a real bound here, so maxLength 0
   * accepts only the empty string.
   */
  protected int fMinLength = -1;
  protected int fMaxLength = -1;

  @SuppressWarnings("unchecked")
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vValue = pDialog.getUserProps().get(fName);
    // An empty collection passes without looking at the required flag.
    if (vValue instanceof Collection<?>) {
      for (Object vItem : (Collection<Object>) vValue) {
        if (!validateValue(vItem)) {
          if (sTrace.isEnabled()) sTrace.publishDebug("Invalid value for field %s : %s", fName, vItem);
          return stopInvalidDatas(pDialog);
        }
      }
    } else {
      if (!validateValue(vValue)) {
        if (sTrace.isEnabled()) sTrace.publishDebug("Invalid value for field %s : %s", fName, vValue);
        return stopInvalidDatas(pDialog);
      }
    }
    return true;
  }


  public boolean validateValue(Object pVal) {
    // A null value passes only when the field is not required; any other value is checked through
    // its toString. Example: minLength 3 and maxLength 5 reject "ab" and "abcdef" and accept
    // "abcd", which must then match the whole pattern if one is set.
    if (pVal == null) { return !fRequired; }
    String vVal = pVal.toString();
    if (fMinLength >= 0 && vVal.length() < fMinLength) return false;
    if (fMaxLength >= 0 && vVal.length() > fMaxLength) return false;
    if (fPattern != null && !fPattern.matcher(vVal).matches()) return false;
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fName = pAttributes.getValue("name");
    fPattern = ObjectConverter.getPattern(pAttributes.getValue("pattern"));
    fRequired = !Options.isFalse(pAttributes.getValue("required"));
    // Missing bounds default to -1, which disables them.
    fMinLength = ObjectConverter.getInt(pAttributes.getValue("minLength"), -1);
    fMaxLength = ObjectConverter.getInt(pAttributes.getValue("maxLength"), -1);
  }

}
