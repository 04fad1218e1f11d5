/*
 * Builds a UserMgrFs from SAX events. The root element creates the manager, and every other branch
 * uses it, so the root must come first. defaultUser and forcedUser elements become property maps
 * keyed by attribute name, and a usersMigrator element attaches a migrator. A source element hands
 * its subtree to a nested source loader whose system is attached when that element ends.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.universe.UserMgrLoaderBase;
import eu.velvevo.core.users.UsersMigrator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class UserMgrFsLoader extends UserMgrLoaderBase {

  /**
   * Splits on runs of whitespace: "admin  editor" gives [admin, editor].
   */
  protected Pattern sSplitList = Pattern.compile("\\s+");

  /**
   * L'objet en cours de chargement
   */
  protected UserMgrFs fCurrentUserMgr = null;

  /**
   * Non-null only between the start and end of a source element.
   */
  protected ISrcSystemLoader fSrcSystemLoader;

  @Override
  public IUserMgr getLoadedObject() {
    return fCurrentUserMgr;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      fCurrentUserMgr = new UserMgrFs(fUniverse);
      // Optional attribute, applied after system-property replacement.
      String vVolatilsAccountsUserCategPattern = replaceSystemProps(pAttributes.getValue("volatilsAccountsUserCategPattern"));
      if (vVolatilsAccountsUserCategPattern != null)
        fCurrentUserMgr.setVolatilesAccountsUserCategPattern(ObjectConverter.getPattern(vVolatilsAccountsUserCategPattern));
    } else if (pLocalName == "defaultUser" // Acteur par defaut
        || pLocalName == "forcedUser") { // Acteur force.
      // Absent attributes leave their keys out, so updateUser's containsKey checks skip those
      // settings.
      String vAccount = pAttributes.getValue("account");
      Map<String, Object> vProps = new HashMap<>();
      addString(IUser.PROP_lastName, vProps, pAttributes);
      addString(IUser.PROP_firstName, vProps, pAttributes);
      addString(IUser.PROP_email, vProps, pAttributes);
      addString(IUser.PROP_password, vProps, pAttributes);
      addBoolean(IUser.PROP_isAnonymous, vProps, pAttributes);
      addBoolean(IUser.PROP_isSuperAdmin, vProps, pAttributes);
      addBoolean(IUser.PROP_isDisabled, vProps, pAttributes);
      addList(IUserRolable.PROP_grantedRoles, vProps, pAttributes);
      addBoolean("pwdOnCreateOnly", vProps, pAttributes);
      addString(UserAbstract.PROP_digestPwd, vProps, pAttributes);
      if (pLocalName == "defaultUser") {
        fCurrentUserMgr.addDefaultUser(vAccount, vProps);
      } else {
        fCurrentUserMgr.addForcedUser(vAccount, vProps);
      }
    } else if ("source" == pLocalName) {
      fSrcSystemLoader = SrcSystemFactory.newGenericSourceSystemLoader(fUniverse, getCurrentSrcNode(), fContext);
      fSrcSystemLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else if (pLocalName == "usersMigrator") {
      UsersMigrator migrator = new UsersMigrator();
      migrator.initFromXml(getContext(), getCurrentSrcNode(), fDataResolver)
              .initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fCurrentUserMgr.setMigrator(migrator);
    }
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Clearing the loader lets a later source element start from scratch.
    if ("source" == pLocalName && fSrcSystemLoader != null) {
      fCurrentUserMgr.setSrcSystemUsers(fSrcSystemLoader.getSrcSystem());
      fSrcSystemLoader = null;
    }
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  protected void addString(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null)
      pProps.put(pKey, vValue);
  }

  /**
   * Empty values are skipped. A leading space gives a leading empty entry: " a b" becomes ["",
   * "a", "b"].
   */
  protected void addList(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null && vValue.length() > 0)
      pProps.put(pKey, Arrays.asList(sSplitList.split(vValue, 0)));
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any case, so "yes" still stores false
   * under the key.
   */
  protected void addBoolean(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null)
      pProps.put(pKey, Boolean.parseBoolean(vValue));
  }
}
