/*
 * Turns the outcome of a user-administration dialog into the HTTP response body, picking a branch
 * by the dialog's action code. A dialog error short-circuits to a 500 before any branch runs. Each
 * branch sets the content type and opens a UTF-8 writer. It writes users through
 * UserUtils.fillUserProps with a datas collector that the dialog's service builds from the
 * request's "fields" parameter, producing JSON, XON or CSV. Failures inside a branch's try block
 * set status 500 and are published to LogMgr, and the writer is still closed; an unknown action
 * code yields a 500 error message.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.csv.CsvSerializer;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminUserSender extends SenderHttpResponseBase {

  /**
   * Shared instance; the class declares no per-request fields, so all request data travels through
   * the method parameters.
   */
  public static final SvcAdminUserSender SINGLETON = new SvcAdminUserSender();

  /**
   * Accepted values of the "format" request parameter for list actions; Enum.valueOf is
   * case-sensitive, so "JSON" would throw IllegalArgumentException.
   */
  protected enum EUsersListFormat {
    json, xon, csv
  }

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast assumes the dialog was built by the admin-user service; any other IDialog type
    // throws ClassCastException here.
    SvcAdminUserDialog vDialog = (SvcAdminUserDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    String vCdAction = pDialog.getCdAction();
    if ("CurrentUser".equals(vCdAction)) {
      pResp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
      Writer vWriter = getWriterUTF8(pResp);
      try {
        // Writes the current user's properties as the top-level JSON value, with no wrapper
        // object, unlike Display.
        UserUtils.fillUserProps(vDialog.getCurrentUser(), new JsonSerializer(vWriter),
          vDialog.getService().buildDatasCollectorCurrentUser(pReq.getParameter("fields"))); //$NON-NLS-1$
      } catch (Exception e) {
        pResp.setStatus(500);
        LogMgr.publishException(e);
      } finally {
        vWriter.close();
      }
    } else if ("Display".equals(vCdAction)) { //$NON-NLS-1$
      pResp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
      Writer vWriter = getWriterUTF8(pResp);
      try {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        vJsonWriter.startObject();
        IUser vUser = vDialog.getCurrentUser();
        // A missing or deleted user leaves the response as an empty object {} instead of an error.
        if (vUser != null && !vUser.isDeleted()) {
          vJsonWriter.key("user"); //$NON-NLS-1$
          UserUtils.fillUserProps(vUser, vJsonWriter, vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields"))); //$NON-NLS-1$
        }
        vJsonWriter.endObject();
      } catch (Exception e) {
        pResp.setStatus(500);
        LogMgr.publishException(e);
      } finally {
        vWriter.close();
      }
    } else if ("DisplaySet".equals(vCdAction)) { //$NON-NLS-1$ 
      pResp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
      Writer vWriter = getWriterUTF8(pResp);
      try {
        // One collector is built once and reset before each user, so each user starts from a fresh
        // collector state.
        IDatasCollector vCollector = vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields")); //$NON-NLS-1$
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        vJsonWriter.startObject();
        // Each map key becomes a JSON property, in the map's iteration order; a null or deleted
        // user is written as null so the caller still sees every requested key.
        for (Map.Entry<String, IUser> vEntry : vDialog.getUsers().entrySet()) {
          vJsonWriter.key(vEntry.getKey());
          IUser vUser = vEntry.getValue();
          if (vUser == null || vUser.isDeleted()) {
            vJsonWriter.valNull();
          } else {
            vCollector.resetDatas();
            UserUtils.fillUserProps(vUser, vJsonWriter, vCollector);
          }
        }
        vJsonWriter.endObject();
      } catch (Exception e) {
        pResp.setStatus(500);
        LogMgr.publishException(e);
      } finally {
        vWriter.close();
      }
    } else if ("List".equals(vCdAction) || "DropUser".equals(vCdAction) || "DropGroup".equals(vCdAction)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // Parsed outside the try block, so an unknown format value propagates out of the method
      // instead of producing the 500 written by the catch below; an absent parameter defaults to
      // json.
      EUsersListFormat vFormat = pReq.getParameter("format") != null ? EUsersListFormat.valueOf(pReq.getParameter("format")) : EUsersListFormat.json; //$NON-NLS-1$ //$NON-NLS-2$
      switch (vFormat) {
        case xon:
        case json:
          pResp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
          break;
        case csv:
          pResp.setContentType("text/csv; charset=UTF-8"); //$NON-NLS-1$
          break;
        default:
          break;
      }
      Writer vWriter = getWriterUTF8(pResp);
      try {
        Map<String, Object> vOptions = null;
        String vOptionsStr = pReq.getParameter("options"); //$NON-NLS-1$
        if (vOptionsStr != null) {
          // The options string is parsed as a CDM map; each recognised key is removed as it is
          // read, so the map keeps only options not yet consumed.
          vOptions = (Map<String, Object>) CdmObjectBuilder.parseCdm(vOptionsStr);
        }
        Iterator<IUser> vList = null;
        // If the user manager cannot be adapted to IUsersBrowser, vList stays null, so json/xon
        // output is just {} and csv output is empty.
        IUsersBrowser vUsersBrowser = (IUsersBrowser) vDialog.getService().getUserMgr().getAdapted(IUsersBrowser.class);
        if (vUsersBrowser != null) {
          // The listing method is chosen by precedence: a field regexp first, then a name prefix,
          // then role or disabled filters, then type, group or hidden filters; when no branch
          // applies, all users are listed. Example: options {firstChars:"a", filterRoles:[...]} go
          // to listUsersStartWith, which still receives the role filter.
          if (vOptions != null) {
            String vFirstChars = (String) vOptions.remove("firstChars"); //$NON-NLS-1$
            IUser.EUserType vFilterType = null;
            if (vOptions.containsKey("filterType")) { //$NON-NLS-1$
              vFilterType = IUser.EUserType.valueOf((String) vOptions.remove("filterType")); //$NON-NLS-1$
            }
            Boolean vFilterHidden = null;
            if (vOptions.containsKey("filterHidden")) { //$NON-NLS-1$
              vFilterHidden = Boolean.valueOf(Options.isTrue(vOptions.remove("filterHidden"))); //$NON-NLS-1$
            }
            IUsersBrowser.EUserDisabledFilters vFilterDisabled = null;
            if (vOptions.containsKey("filterDisabled")) { //$NON-NLS-1$
              vFilterDisabled = IUsersBrowser.EUserDisabledFilters.valueOf((String) vOptions.remove("filterDisabled")); //$NON-NLS-1$
            }
            String[] vFilterGroupsMembers = null;
            if (vOptions.containsKey("filterGroupsMembers")) { //$NON-NLS-1$
              vFilterGroupsMembers = ObjectConverter.getStringList(vOptions.remove("filterGroupsMembers")); //$NON-NLS-1$
            }
            String[] vFilterRoles = null;
            if (vOptions.containsKey("filterRoles")) { //$NON-NLS-1$
              vFilterRoles = ObjectConverter.getStringList(vOptions.remove("filterRoles")); //$NON-NLS-1$
            }
            String vFieldMatchRegExp = (String) vOptions.remove("fieldMatchRegExp"); //$NON-NLS-1$
            if (vFieldMatchRegExp != null) {
              // The collector passed with the regexp is built from the "fieldMatchList" request
              // parameter, separate from the "fields" used for output.
              IDatasCollector vFieldsMatchCollector = vDialog.getService().buildDatasCollectorSearchDisplay(pReq.getParameter("fieldMatchList")); //$NON-NLS-1$
              vList = vUsersBrowser.listFilteredUsers(Pattern.compile(vFieldMatchRegExp), vFilterType, vFilterGroupsMembers, true, vFieldsMatchCollector,
                vFilterHidden, vFilterRoles, true, vFilterDisabled);
            } else if (vFirstChars != null) {
              vList = vUsersBrowser.listUsersStartWith(vFirstChars, vFilterType, vFilterGroupsMembers, true, vFilterHidden, vFilterRoles, true, vFilterDisabled);
            } else if (vFilterRoles != null || vFilterDisabled != null) {
              vList = vUsersBrowser.listFilteredUsers(null, vFilterType, vFilterGroupsMembers, true, null, vFilterHidden, vFilterRoles, true, vFilterDisabled);
            } else if (vFilterType != null || vFilterGroupsMembers != null || vFilterHidden != null) {
              vList = vUsersBrowser.listUsers(vFilterType, vFilterGroupsMembers, true, vFilterHidden);
            }
          }
          if (vList == null) {
            vList = vUsersBrowser.listAllUsers();
          }
        }
        if (EUsersListFormat.json.equals(vFormat) || EUsersListFormat.xon.equals(vFormat)) {
          // xon only swaps the serializer; the content type stays application/json.
          IJsonSerializer vJsonOut = EUsersListFormat.xon.equals(vFormat) ? new XonSerializer(vWriter) : new JsonSerializer(vWriter);
          vJsonOut.startObject();
          if (vList != null) {
            // A value of 0 or below takes the unlimited branch; with no options at all the limit
            // is 0.
            int vMaxResults = vOptions != null ? ObjectConverter.getInt(vOptions.remove("maxResults")) : 0; //$NON-NLS-1$
            IDatasCollector vCollector = vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields")); //$NON-NLS-1$
            vJsonOut.key("userList"); //$NON-NLS-1$
            // The limit check runs before next(), so the "more" flag means the iterator still had
            // an element once the limit was reached. Example: maxResults 2 with three live users
            // writes two, sets the count to -1 and adds "more": true; with exactly two users the
            // loop ends on hasNext and no flag is written. Deleted users are skipped without
            // counting.
            if (vMaxResults > 0) {
              vJsonOut.startArray();
              int vCount = 0;
              for (IUser vUser; vList.hasNext();) {
                if (vMaxResults == vCount) {
                  vCount = -1;
                  break;
                }
                vUser = vList.next();
                if (vUser.isDeleted()) {
                  continue;
                }
                vCollector.resetDatas();
                UserUtils.fillUserProps(vUser, vJsonOut, vCollector);
                vCount++;
              }
              vJsonOut.endArray();
              if (vCount == -1) {
                // The flag is written after the array closes, as a sibling of "userList" in the
                // outer object.
                vJsonOut.key("more").valBoolean(true); //$NON-NLS-1$
              }
            } else {
              vJsonOut.startArray();
              // The unlimited path skips deleted users, like the limited path.
              while (vList.hasNext()) {
                IUser vUser = vList.next();
                if (vUser.isDeleted()) {
                  continue;
                }
                vCollector.resetDatas();
                UserUtils.fillUserProps(vUser, vJsonOut, vCollector);
              }
              vJsonOut.endArray();
            }
          }
          vJsonOut.endObject();
        } else if (EUsersListFormat.csv.equals(vFormat)) {
          CsvSerializer vSerializer = new CsvSerializer(vWriter);
          if (vList != null) {
            int vMaxResults = vOptions != null ? ObjectConverter.getInt(vOptions.remove("maxResults")) : 0; //$NON-NLS-1$
            IDatasCollector vCollector = vDialog.getService().buildDatasCollectorDisplay(pReq.getParameter("fields")); //$NON-NLS-1$
            // The header row lists the collector's data keys in order; each user row then starts
            // with newLine, so the header stays the first row.
            for (String vKey = vCollector.nextDataKey(); vKey != null; vKey = vCollector.nextDataKey()) {
              vSerializer.val(vKey);            
            }
            // CSV applies the same limit, but a truncated result carries no "more" marker.
            if (vMaxResults > 0) {
              int vCount = 0;
              for (IUser vUser; vList.hasNext();) {
                if (vMaxResults == vCount) {
                  vCount = -1;
                  break;
                }
                vUser = vList.next();
                if (vUser.isDeleted()) {
                  continue;
                }
                vSerializer.newLine();
                vCollector.resetDatas();
                UserUtils.fillUserProps(vUser, vSerializer, vCollector);
                vCount++;
              }
            } else {
              while (vList.hasNext()) {
                IUser vUser = vList.next();
                if (vUser.isDeleted()) {
                  continue;
                }
                vSerializer.newLine();
                vCollector.resetDatas();
                UserUtils.fillUserProps(vUser, vSerializer, vCollector);              
              }
            }
          }
        }
      } catch (Exception e) {
        // The catch also covers failures in option parsing, such as an unknown filterType or
        // filterDisabled enum name or a non-string value cast to String.
        pResp.setStatus(500);
        LogMgr.publishException(e);
      } finally {
        vWriter.close();
      }
    } else if ("UpdateCurrentUser".equals(vCdAction) || "CreateUser".equals(vCdAction) || "CreateGroup".equals(vCdAction) || "UpdateUser".equals(vCdAction) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
      || "UpdateGroup".equals(vCdAction)) { //$NON-NLS-1$
      pResp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
      Writer vWriter = getWriterUTF8(pResp);
      try {
        JsonSerializer vJson = new JsonSerializer(vWriter);
        vJson.startObject();
        // A null update exception means success and the response carries the current user;
        // otherwise it carries the error and, when present, the dialog's update message, with no
        // user.
        IUsersUpdater.UserException vExc = vDialog.getUserUpdateException();
        if (vExc == null) {
          vJson.key("user"); //$NON-NLS-1$
          UserUtils.fillUserProps(vDialog.getCurrentUser(), vJson, vDialog.getService().buildDatasCollectorCurrentUser(pReq.getParameter("fields"))); //$NON-NLS-1$
        } else {
          vJson.key("error"); //$NON-NLS-1$
          vExc.writeJson(vJson);
          if (vDialog.getUserUpdateMsg() != null) {
            vJson.key("msg"); //$NON-NLS-1$
            vDialog.getUserUpdateMsg().writeJson(vJson);
          }
        }
        vJson.endObject();
      } catch (Exception e) {
        pResp.setStatus(500);
        LogMgr.publishException(e);
      } finally {
        vWriter.close();
      }
    } else if ("ResolveRoles".equals(vCdAction)) { //$NON-NLS-1$
      pResp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
      // Unlike the other branches there is no catch here: try-with-resources closes the writer and
      // any exception propagates to the caller instead of setting status 500.
      try (Writer vWriter = getWriterUTF8(pResp)) {
        new JsonSerializer(vWriter).valArray(vDialog.buildInheritedRoles());
      }
    } else {
      // Reached for any action code not listed above, including null.
      sendError500(new LogMsg("Dialog unknown : " + vCdAction), pResp); //$NON-NLS-1$
    }
  }

}
