package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Adds the values of form fields (params) to the nick names of the user:
 * <code>&lt;copyUserFieldsToNickNames names="email pseudo"/&gt;</code>. The nick names already in
 * the user props are kept first; a missing or empty field, or a value already there, is skipped.
 */
public class CopyUserFieldsToNickNamesStep extends USMStepBase {

  protected String[] fFromNames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    // A new list is built and put back below. It replaces the prop, so a read-only current list is
    // never changed.
    List<String> vNickNames = new ArrayList<>();
    Object vCurrent = pDialog.getUserProps().get(IUser.PROP_nickNames);
    if (vCurrent != null) {
      // The current nick names keep their order. Duplicates among them are not removed.
      for (String vNick : ObjectConverter.getStringList(vCurrent)) vNickNames.add(vNick);
    }
    for (String vName : fFromNames) {
      Object vValue = pDialog.getParamProps().get(vName);
      // Values are compared by toString. For example, current ["bob"] with email "b@x" and pseudo
      // "bob" gives ["bob", "b@x"].
      if (vValue != null && !vValue.toString().isEmpty() && !vNickNames.contains(vValue.toString())) vNickNames.add(vValue.toString());
    }
    // The list is always written, even when empty. The step never stops the chain.
    pDialog.getUserProps().put(IUser.PROP_nickNames, vNickNames);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fFromNames = ObjectConverter.getStringList(pAttributes.getValue("names"));
  }

}
