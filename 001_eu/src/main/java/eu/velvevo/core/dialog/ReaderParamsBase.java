/*
 * Default reader for a dialog's GET and POST parameters, combined with a guard on the GET method.
 * Query strings are parsed into a map and handed to initDialogFromMap, which does nothing here, so
 * subclasses override it to copy values into the dialog. Servlet initialisation is refused unless
 * a subclass overrides it. On GET, restrictOnGetMethod allows only the cdAction values held by
 * static fields annotated @SafeCdAction on the dialog class or its superclasses, computed once per
 * class and cached in a shared concurrent map.
 */
package eu.velvevo.core.dialog;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.service.ISvcDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;

/**
 * Permet de lire les params GET/POST d'un dialog.
 */
public abstract class ReaderParamsBase implements IReaderParamsQS, IReaderHttpRequest {
  
  /**
   * A cache, per dialog class, of the cdAction values allowed on GET; a set stored here is not
   * modified after it is inserted.
   */
  protected static Map<Class, Set<String>> sSafeCdActions = new ConcurrentHashMap<>();

  /**
   * Recurses into the superclass first, stopping below Object, then adds the values of annotated
   * fields. Because get(null) reads static fields, each annotated field must be a static String
   * constant that is accessible here.
   */
  protected static void initActFields(Set<String> pListToAppend, Class pClass) throws Exception {
    if(pClass.getSuperclass()!=Object.class) {
      initActFields(pListToAppend, pClass.getSuperclass());
    }
    for (Field vField : pClass.getDeclaredFields()) {
      final SafeCdAction vAnn = vField.getAnnotation(SafeCdAction.class);
      if (vAnn != null) {
        pListToAppend.add((String) vField.get(null));
      }
    }
  }

  public static Set<String> getSafeCdActionsFor(Class<? extends IDialog> pClass) {
    Set<String> vSafeCdActions = sSafeCdActions.get(pClass);
    if (vSafeCdActions == null) {
      vSafeCdActions = new HashSet<>();
      // A reflection failure is logged and whatever was collected so far is still cached, so the
      // class is never scanned again.
      try {
        initActFields(vSafeCdActions, pClass);
      } catch (final Exception e) {
        LogMgr.publishException(e);
      }
      if (vSafeCdActions.isEmpty()) {
        // Classes with no annotated fields share one immutable empty set, which means every GET
        // cdAction is rejected for them.
        vSafeCdActions = Collections.EMPTY_SET;
      }
      sSafeCdActions.put(pClass, vSafeCdActions);
    }
    return vSafeCdActions;
  }

  public static void checkCdActionOnGetMethod(IDialog pDialog) {
    // A null or unlisted cdAction fails the contains check and raises ScSecurityError; for
    // example, with the safe set {"view"}, a GET with cdAction "save" is rejected.
    if (!getSafeCdActionsFor(pDialog.getClass()).contains(pDialog.getCdAction())) {
      throw new ScSecurityError("GET method not allowed for cdaction '" + pDialog.getCdAction() + "' in " + pDialog.getClass().getName());
    }
  }


  @Override
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
  }

  @Override
  public void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
    // Only the map overload needs overriding to support query strings.
    initDialogFromMap(pDialog, HParamsQueryString.hParseQueryString(pQueryString));
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, @Nullable String pResidualPath) throws Exception {
    throw LogMgr.newException("Dialog '" + pDialog + "' does not implement initDialogFromServlet().");
  }

  @Override
  public boolean isInitFromServletFullyHandled() {
    return false;
  }
  
  @Override
  public boolean isOptionsMethodHandled() {
    return false;
  }

  @Override
  public boolean isCsrfGuardNeeded(IDialog pDialog) {
    return false;
  }

  /**
   * A whitelist check: only cdAction values marked safe pass on GET.
   */
  @Override
  public void restrictOnGetMethod(ISvcDialog pDialog) {
    // On ne spécifie rien, les cdaction en GET sont vérifiées
    checkCdActionOnGetMethod(pDialog);
  }

  /**
   * Interdit en GET les cdAction indiquées.
   */
  protected void forbidCdAction(ISvcDialog pDialog, String... pCdAction) {
    // The blacklist counterpart of the whitelist check, intended for subclasses. The dialog's
    // cdAction must be non-null, because equals is called on it.
    final String vCdAction = pDialog.getCdAction();
    for (int i = 0; i < pCdAction.length; i++) {
      if (vCdAction.equals(pCdAction[i])) {
        throw new ScSecurityError("GET method not allowed for cdaction '" + vCdAction + "' in " + getClass().getName());
      }
    }
  }


  /**
   * Retourne true si le ContentType est application/x-www-form-urlencoded.
   */
  protected boolean isContentTypeUrlEncoded(HttpServletRequest pRequest) {
    final String vContentType = pRequest.getContentType();
    if (vContentType == null) {
      return false;
    } else if (vContentType.startsWith("application/x-www-form-urlencoded")) {
      return true;
    }
    return false;
  }

  /**
   * Retourne true si la request est de type multipart/form-data
   */
  protected boolean isMultipartRequest(HttpServletRequest pRequest) {
    // The method name is compared case-sensitively with "POST".
    return pRequest.getMethod().equals("POST") && isContentTypeMultipartFormData(pRequest);
  }


  /**
   * Retourne true si le ContentType est multipart/form-data
   */
  protected boolean isContentTypeMultipartFormData(HttpServletRequest pRequest) {
    final String vContentType = pRequest.getContentType();
    if (vContentType == null) {
      return false;
    } else if (vContentType.startsWith("multipart/form-data")) {
      return true;
    }
    return false;
  }


}
