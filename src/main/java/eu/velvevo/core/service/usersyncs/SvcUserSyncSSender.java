/*
 * Writes the result of the Sync action as a JSON response. It is the default sender that
 * SvcUserSyncSDialog.getDialogResult returns, and it reads the changes through
 * ISvcUserSyncSDialog.getSyncData.
 */
package eu.velvevo.core.service.usersyncs;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersSyncS;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the changes read by the action Sync:
 * <code>{"hasMore":false, "nextCursor":"…", "users":[{user}, …]}</code> (each user written with
 * {@link ISvcUserSyncSDialog#SERIALIZE_USER_OPTIONS}).
 */
public class SvcUserSyncSSender extends SenderHttpResponseBase {

  /**
   * The class has no fields, so this one instance serves every dialog.
   */
  public static final SvcUserSyncSSender SINGLETON = new SvcUserSyncSSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    IUsersSyncS.UserSyncData vData = ((ISvcUserSyncSDialog) pDialog).getSyncData();
    // Null data means Sync did not run on this dialog, for example because another action was
    // requested. The answer is then a 404 status.
    if (vData == null) {
      sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp);
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    // try-with-resources closes the UTF-8 writer even when writing a user throws.
    try (Writer vWriter = getWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
      vJson.key("hasMore").valBoolean(vData.hasMore);
      vJson.key("nextCursor").valString(vData.nextCursor);
      vJson.key("users").startArray();
      // The users are streamed from the iterator one by one, so no list of all of them is built.
      // The iterator is consumed by this loop.
      while (vData.users.hasNext()) {
        IUser vUser = vData.users.next();
        // With these options each user carries its password digest and its creation date.
        vUser.writeToJson(vJson, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
      }
      // The array and the object are closed before the writer is closed.
      vJson.endArray();
      vJson.endObject();
    }
  }

}
