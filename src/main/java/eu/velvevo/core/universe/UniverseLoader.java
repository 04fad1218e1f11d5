package eu.velvevo.core.universe;

import com.velvevo.src.feature.paths.ISrcNodeResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

/**
 * Reads a universe file and builds its universe. Format:
 *
 * <pre>
 * &lt;universe code="main"&gt;
 *   &lt;!-- Any element with a "type" attribute is handed to a new instance of that loader class,
 *        e.g. the services and the exec frames: --&gt;
 *   &lt;service type="eu.velvevo.core.service.ping.SvcPingLoader" code="ping"/&gt;
 *   &lt;executionFrame type="eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServletLoader" code="web" .../&gt;
 *   &lt;!-- The user manager of the universe (default: an anonymous user "anonymous"): --&gt;
 *   &lt;userMgr type="...Loader" .../&gt;
 *   &lt;!-- Preferences (e.g. buildId): --&gt;
 *   &lt;pref key="buildId" value="20250101"/&gt;
 *   &lt;!-- Permissions of a role, setPerm: permission needed to give or take this role: --&gt;
 *   &lt;role code="main:~fallback" setPerm="admin"&gt;
 *     &lt;grant perm="use"/&gt;
 *     &lt;refuse perm="admin"/&gt;
 *   &lt;/role&gt;
 * &lt;/universe&gt;
 * </pre>
 *
 * Attribute values of pref and role go through replaceSystemProps. The loaders named by "type"
 * get the universe, the source node of the file, the data resolver and the context of this
 * loader. At the end of the file the services are initialized and linked
 * ({@link Universe#initAndLinkServices()}).
 */
public class UniverseLoader extends UniverseSubLoaderBase implements IObjectLoader<IUniverse.IUniverseInternal> {

  public static final String TAG_universe = "universe";
  public static final String TAG_userMgr = "userMgr";
  public static final String TAG_pref = "pref";
  public static final String TAG_role = "role";
  public static final String TAG_grant = "grant";
  public static final String TAG_refuse = "refuse";
  public static final String ATT_type = "type";

  protected Universe fLoadedUniverse;

  /** Role whose permissions are being read. */
  protected String fCurrentRole;

  /**
   * @param pContext context of the boot group this universe belongs to; null for a universe alone.
   */
  public UniverseLoader(UniverseLoaderContext pContext) {
    super();
    setContext(pContext != null ? pContext : new UniverseLoaderContext());
  }

  @Override
  public UniverseLoaderContext getContext() {
    return (UniverseLoaderContext) fContext;
  }

  @Override
  public IUniverse.IUniverseInternal getLoadedObject() {
    return fLoadedUniverse;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      if (pLocalName != TAG_universe)
        throw new ScException("Universe file '" + fCurrentSrc + "': root element '" + pLocalName + "' found, '" + TAG_universe + "' expected.");
      String vCode = pAttributes.getValue("code");
      if (vCode == null || vCode.isEmpty())
        throw new ScException("Universe file '" + fCurrentSrc + "': attribute 'code' missing.");
      fLoadedUniverse = new Universe(vCode, getContext());
      fUniverse = fLoadedUniverse;
      if (fDataResolver == null && fCurrentSrc != null) {
        // The data definitions of the file resolve their paths from the file.
        ISrcNodeResolver vSrc = fCurrentSrc;
        fDataResolver = () -> vSrc;
      }
    } else if (getDepthTag() == 2 && pAttributes.getValue(ATT_type) != null) {
      String vType = pAttributes.getValue(ATT_type);
      IFragmentSaxHandler vLoader;
      try {
        vLoader = (IFragmentSaxHandler) ClassLoading.forName(vType).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "Loader '%s' of element '%s' can not be created in universe '%s'.", vType, pLocalName, fLoadedUniverse.getUniverseCode());
      }
      if (vLoader instanceof UniverseSubLoaderBase)
        initSubLoader((UniverseSubLoaderBase) vLoader);
      else
        vLoader.setContext(fContext);
      vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      if (pLocalName == TAG_userMgr) {
        // The loader builds its user manager on its root element.
        @SuppressWarnings("unchecked")
        IUserMgr vUserMgr = ((IObjectLoader<IUserMgr>) vLoader).getLoadedObject();
        fLoadedUniverse.setUserMgr(vUserMgr);
      }
    } else if (pLocalName == TAG_pref) {
      fLoadedUniverse.getExtPoints().setPref(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("value")));
    } else if (pLocalName == TAG_role) {
      fCurrentRole = replaceSystemProps(pAttributes.getValue("code"));
      String vSetPerm = pAttributes.getValue("setPerm");
      if (vSetPerm != null)
        fLoadedUniverse.getExtPoints().setRoleSetPerm(fCurrentRole, replaceSystemProps(vSetPerm));
    } else if ((pLocalName == TAG_grant || pLocalName == TAG_refuse) && fCurrentRole != null) {
      fLoadedUniverse.getExtPoints().setRolePermission(fCurrentRole, replaceSystemProps(pAttributes.getValue("perm")), pLocalName == TAG_grant);
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (isRootElt()) {
      fLoadedUniverse.initAndLinkServices();
    } else if (pLocalName == TAG_role) {
      fCurrentRole = null;
    }
  }

}
