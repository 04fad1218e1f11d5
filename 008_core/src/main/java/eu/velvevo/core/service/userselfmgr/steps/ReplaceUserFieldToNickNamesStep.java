/*
 * Writes a request parameter into one slot of the user's nickNames list, creating the list or
 * padding it as needed, and always stores the list back.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Ajoute/remplace la valeur d'un paramètre dans un attribut valeur nickNames de l'utilisateur.
 * 
 */
public class ReplaceUserFieldToNickNamesStep extends USMStepBase {

  protected String  fFromName;
  protected int fIdx;

  public ReplaceUserFieldToNickNamesStep() {
  }

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    List<String> vNickNames = (List<String>) pDialog.getUserProps().get(IUser.PROP_nickNames);
    if (vNickNames == null) {
      vNickNames =  new LinkedList<String>();
    }
    String vValue = (String) pDialog.getParamProps().get(fFromName);
    if (vValue != null) {
      // Pads with empty strings so that fIdx becomes a valid slot. Example: ["a"] with fIdx 3
      // becomes ["a","",""], then the value is appended as the fourth entry.
      while (vNickNames.size() < fIdx) {
        vNickNames.add("");
      }
      if (vNickNames.size() == fIdx) {
        vNickNames.add(vValue);
      } else {
        vNickNames.set(fIdx, vValue);
      }
    }
    // Written back even when the parameter is missing, so the user properties end up with at least
    // an empty list.
    pDialog.getUserProps().put(IUser.PROP_nickNames, vNickNames);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fFromName = pAttributes.getValue("names");
    // A missing or non-numeric "idx" makes parseInt throw NumberFormatException during
    // configuration.
    fIdx = Integer.parseInt(pAttributes.getValue("idx"));
  }  

}
