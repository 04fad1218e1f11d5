/*
 * Chooses which named child branch to run from a request parameter of the dialog. With propExist,
 * it runs the "true" or "false" branch depending on whether the parameter is present. With
 * propValue, it runs the branch named by the parameter's text, or "" when the parameter is absent.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import org.xml.sax.Attributes;

public class IfStep extends USMStepParent {

  protected String fPropExist;
  protected String fPropValue;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    // propExist is checked first, so when both attributes are set propValue is ignored.
    if (fPropExist != null) {
      Object vValue = pDialog.getParamProps().get(fPropExist);
      if (vValue != null) {
        return executeChildrenStep("true", pDialog);
      } else {
        return executeChildrenStep("false", pDialog);
      }
    }
    if (fPropValue != null) {
      Object vValue = pDialog.getParamProps().get(fPropValue);
      if (vValue != null) {
        return executeChildrenStep(vValue.toString(), pDialog);
      } else {
        return executeChildrenStep("", pDialog);
      }
    }
    // Reached only when neither attribute was configured.
    throw new ScException("IfStep testing prop not defined.");
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fPropExist = pAttributes.getValue("propExist");
    fPropValue = pAttributes.getValue("propValue");
    // The attributes are read here, and the parent class handles the rest of the element.
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
  }

}
