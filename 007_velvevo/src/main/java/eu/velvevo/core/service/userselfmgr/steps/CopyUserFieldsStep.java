/*
 * Copies form parameters into user properties, renaming them by position from the names and to
 * attributes and skipping any parameter that is null.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

/**
 * Copie des champs du formulaire (paramètres) dans le modèle User
 */
public class CopyUserFieldsStep extends USMStepBase {
  protected String[] fFromNames;
  protected String[] fToNames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    // Copy fields
    for(int i = 0; i < fFromNames.length; i++) {
      Object vValue = pDialog.getParamProps().get(fFromNames[i]);
      // Names are paired by position, and a source with no entry in to keeps its own name.
      // Example: names a and b with to x copies a to x and b to b. A null parameter is skipped, so
      // an existing user property keeps its value.
      if(vValue != null) pDialog.getUserProps().put((fToNames.length > i) ? fToNames[i] : fFromNames[i], vValue);
    }
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fFromNames = ObjectConverter.getStringList(pAttributes.getValue("names"));
    fToNames = ObjectConverter.getStringList(pAttributes.getValue("to"));
  }
}
