package eu.velvevo.core.service.usersyncc;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcUserSyncC}, which synchronizes the users of a user manager from another one:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.usersyncc.SvcUserSyncCLoader" code="userSyncC"
 *     withAccount="…" svcActLog="…" dropOnRemove="false" onUserType="user|group" listenIncrSyncDelayInS="0"&gt;
 *   &lt;userMgr svcCd="…"/&gt;                      (the users to update; default: the universe's)
 *   &lt;config&gt;                                    (required: the incremental synchronization, see {@link IncrSyncUsers})
 *     &lt;remoteUsers userSyncServerUrl="http://…/u/userSyncS"/&gt;   or   &lt;localUsers universeCd="…" userMgrSvcCd="…"/&gt;
 *     &lt;storage folder="…"/&gt;                    (the files of the cursor, required)
 *     &lt;onStartup delayIncrSyncInMS="…"/&gt;  &lt;scheduling repeat="1m"/&gt;
 *   &lt;/config&gt;
 *   &lt;listenWs execFrame="…" wsServerId="…"/&gt;   (the changes pushed by a WebSocket server)
 *   &lt;listenChanges universeCd="…" svcCd="…"/&gt; (the changes of a user manager of this or a sibling universe)
 *   &lt;excludeFromSync jsonExp="…"/&gt;            (only the users matching it are synchronized; or class="…")
 *   the adapters before the filter, then:
 *   &lt;userFilter jsonExp="…"/&gt;                 (the others are removed; or class="…")
 *   the adapters after the filter:
 *   &lt;removeField field/&gt;, &lt;ignoreUserIf field value/&gt;, &lt;setField field value format/&gt;,
 *   &lt;setFieldIf field&gt;&lt;if condJsonExp value format/&gt;…&lt;else value format/&gt;&lt;/setFieldIf&gt;,
 *   &lt;setFieldListIf field&gt;&lt;if condJsonExp adds|set position format/&gt;…&lt;else …/&gt;&lt;/setFieldListIf&gt;,
 *   &lt;userAdapter class="…"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcUserSyncCLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element creates the service. An exception there is logged and not thrown, and the
    // element still counts as handled, so the loading of the file goes on.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcUserSyncC vSvc = new SvcUserSyncC();
        // Declared before fCurrentService is set, so if the declaration throws, the child elements
        // are not applied to this service.
        vSvc.declareInUniverse(fUniverse, vCode);
        fCurrentService = vSvc;
        vSvc.setWithAccount(replaceSystemProps(pAttributes.getValue("withAccount")));
        vSvc.setSvcActLogCd(pAttributes.getValue("svcActLog"));
        vSvc.setDropOnRemove(Options.isTrue(pAttributes.getValue("dropOnRemove")));
        String vType = pAttributes.getValue("onUserType");
        // Without onUserType the service keeps its own default. valueOf throws on a name that is
        // not a constant of EUserType, and the catch below logs it.
        if (vType != null) vSvc.setOnUserType(IUser.EUserType.valueOf(vType));
        // 0 is the default passed to getInt when the attribute is absent.
        vSvc.setListenIncrSyncDelayInS(ObjectConverter.getInt(pAttributes.getValue("listenIncrSyncDelayInS"), 0));
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
      return true;
    }
    SvcUserSyncC vSvc = (SvcUserSyncC) fCurrentService;
    // The == tests match only when the SAX reader passes interned local names.
    if (pLocalName == "userMgr") {
      vSvc.setSvcUserMgrCode(pAttributes.getValue("svcCd"));
    } else if (pLocalName == "config") {
      // The incremental sync is set on the service before the children of config are read into it.
      IncrSyncUsers vIncrSync = new IncrSyncUsers();
      vSvc.setIncrSync(vIncrSync);
      xSubHandler(vIncrSync.initFromXml(vSvc, fDataResolver, getContext(), pAttributes));
    } else if (pLocalName == "listenWs") {
      vSvc.listenWs(pAttributes.getValue("execFrame"), pAttributes.getValue("wsServerId"));
    } else if (pLocalName == "listenChanges") {
      vSvc.listenSvc(pAttributes.getValue("universeCd"), pAttributes.getValue("svcCd"));
    } else if (pLocalName == "excludeFromSync") {
      // Built by xNewPredicate: a class named by the class attribute, or else a JSON expression
      // filter.
      vSvc.setExcludeFromSync(xNewPredicate(vSvc, pAttributes));
    } else if (pLocalName == "userFilter") {
      vSvc.setUserFilter(xNewPredicate(vSvc, pAttributes));
    } else if (pLocalName == "removeField") {
      // Adapters are added in document order, so their order in the file is the order in which
      // they are registered.
      xAddAdapter(vSvc, new SvcUserSyncC.RemoveField(), pAttributes);
    } else if (pLocalName == "ignoreUserIf") {
      xAddAdapter(vSvc, new SvcUserSyncC.IgnoreUserIf(), pAttributes);
    } else if (pLocalName == "setField") {
      xAddAdapter(vSvc, new SvcUserSyncC.SetField(), pAttributes);
    } else if (pLocalName == "setFieldIf") {
      xAddAdapter(vSvc, new SvcUserSyncC.SetFieldIf(), pAttributes);
    } else if (pLocalName == "setFieldListIf") {
      xAddAdapter(vSvc, new SvcUserSyncC.SetFieldListIf(), pAttributes);
    } else if (pLocalName == "userAdapter") {
      // The class must have a no-argument constructor and be a UserAdapter, otherwise the cast
      // throws.
      xAddAdapter(vSvc, (SvcUserSyncC.UserAdapter) ClassLoading.forName(pAttributes.getValue("class")).getDeclaredConstructor().newInstance(), pAttributes);
    } else {
      // Any other element is left to the base loader.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  /**
   * With a class attribute, that class is instantiated through its no-argument constructor and
   * must be a UserPredicate. Otherwise a UserJsonExpFilter reads the attributes. Either way its
   * initFromXml may return a handler for the child elements.
   */
  protected SvcUserSyncC.UserPredicate xNewPredicate(SvcUserSyncC pSvc, Attributes pAttributes) throws Exception {
    String vClass = pAttributes.getValue("class");
    SvcUserSyncC.UserPredicate vPredicate = vClass != null ? (SvcUserSyncC.UserPredicate) ClassLoading.forName(vClass).getDeclaredConstructor().newInstance()
        : new SvcUserSyncC.UserJsonExpFilter();
    xSubHandler(vPredicate.initFromXml(pSvc, fDataResolver, getContext(), pAttributes));
    return vPredicate;
  }

  /**
   * The adapter is registered at its start element. Its child elements, such as the if and else of
   * setFieldIf, are read into it afterwards by the sub handler.
   */
  protected void xAddAdapter(SvcUserSyncC pSvc, SvcUserSyncC.UserAdapter pAdapter, Attributes pAttributes) {
    xSubHandler(pAdapter.initFromXml(pSvc, fDataResolver, getContext(), pAttributes));
    pSvc.addUserAdapter(pAdapter);
  }

  /** The children of the current element are read by pHandler (if not null). */
  protected void xSubHandler(IFragmentSaxHandler pHandler) {
    // A null handler means initFromXml wants no child elements.
    if (pHandler == null) return;
    // A context already set by initFromXml is kept. Only a missing one is filled with the
    // loader's.
    if (pHandler.getContext() == null) pHandler.setContext(getContext());
    pHandler.initSaxHandlerForChildren(fXMLReader);
  }

}
