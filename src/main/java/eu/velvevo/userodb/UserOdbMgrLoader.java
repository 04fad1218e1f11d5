package eu.velvevo.userodb;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UserMgrLoaderBase;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Loads a {@link UserOdbMgr}:
 *
 * <pre>
 * &lt;userMgr type="eu.velvevo.userodb.UserOdbMgrLoader" svcDbDriver="odb" defaultAuthMethod=""&gt;
 *   &lt;!-- Auth methods, by the loader of each (code attribute, "" by default): --&gt;
 *   &lt;authMethod type="eu.velvevo.userodb.authmethod.intern.AuthMethodInternLoader"/&gt;
 *   &lt;!-- Users created with the cluster of the users (values: ${...} replaced; grantedRoles:
 *        separated by spaces): --&gt;
 *   &lt;defaultUser account="admin" password="..." isSuperAdmin="true" lastName="" firstName=""
 *       email="" isAnonymous="false" isDisabled="false" grantedRoles=""/&gt;
 *   &lt;!-- Visitors of the records added to the renaming of accounts: --&gt;
 *   &lt;renameUserVisitor class="..."/&gt;
 * &lt;/userMgr&gt;
 * </pre>
 */
public class UserOdbMgrLoader extends UserMgrLoaderBase {

  /**
   * Splits on runs of whitespace, so "a  b " gives [a, b]; with limit 0 trailing empty strings are
   * dropped.
   */
  protected static final Pattern sSplitList = Pattern.compile("\\s+");

  /** Event dispatched to the universe by the administration of a database after its compression. */
  public static final String EVENT_odbCompress = "odb.compress";

  protected UserOdbMgr fUserMgr;

  @Override
  public IUserMgr getLoadedObject() {
    return fUserMgr;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element creates the manager, so the child elements below always find fUserMgr set.
    if(isRootElt()) {
      fUserMgr = new UserOdbMgr(fUniverse);
      fUserMgr.setSvcDbDriverCode(replaceSystemProps(pAttributes.getValue("svcDbDriver")));
      String vDefault = pAttributes.getValue("defaultAuthMethod");
      // An absent attribute keeps the manager's own default; an empty value is passed on as is.
      if(vDefault != null) fUserMgr.setDefaultAuthMethod(vDefault);
      // After a compression of a database (its records are written anew), the users are read again.
      final UserOdbMgr vUserMgr = fUserMgr;
      fUniverse.addUniverseEventListener(EVENT_odbCompress, (pCode, pContext, pUniverse, pParams) -> vUserMgr.reload());
    } else if(pLocalName == "authMethod") {
      IObjectLoader<IAuthMethod> vLoader = (IObjectLoader<IAuthMethod>) ClassLoading.forName(pAttributes.getValue("type")).getDeclaredConstructor().newInstance();
      vLoader.setContext(fContext);
      // The sub-loader takes over the SAX handling of this element, with the same context.
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fUserMgr.addAuthMethod(vLoader.getLoadedObject());
    } else if(pLocalName == "defaultUser") {
      Map<String, Object> vProps = new HashMap<>();
      // Absent attributes are left out of the map rather than stored as null.
      for(String vKey : new String[] {IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_email, IUser.PROP_password}) {
        String vValue = replaceSystemProps(pAttributes.getValue(vKey));
        if(vValue != null) vProps.put(vKey, vValue);
      }
      for(String vKey : new String[] {IUser.PROP_isAnonymous, IUser.PROP_isSuperAdmin, IUser.PROP_isDisabled}) {
        String vValue = replaceSystemProps(pAttributes.getValue(vKey));
        // Any value other than "true" (case ignored) gives false, "" included.
        if(vValue != null) vProps.put(vKey, Boolean.parseBoolean(vValue));
      }
      String vRoles = replaceSystemProps(pAttributes.getValue(IUserRolable.PROP_grantedRoles));
      // No role property is added when the attribute is absent or empty.
      if(vRoles != null && !vRoles.isEmpty()) vProps.put(IUserRolable.PROP_grantedRoles, Arrays.asList(sSplitList.split(vRoles, 0)));
      fUserMgr.addDefaultUser(replaceSystemProps(pAttributes.getValue("account")), vProps);
    } else if(pLocalName == "renameUserVisitor") {
      fUserMgr.addRenameUserVisitor((Class<? extends UsersRenaming.RenameUserVisitor>) ClassLoading.forName(pAttributes.getValue("class")));
    } else {
      // Returning false lets the base loader handle the other elements.
      return false;
    }
    return true;
  }
}
