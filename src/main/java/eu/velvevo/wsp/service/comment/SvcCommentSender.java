/*
 * Turns a finished comment dialog into the HTTP answer. An error or a refused permission ends with
 * a bare status; otherwise the dialog's threads are streamed as XML, grouped by document. For each
 * document the writer emits its time stamp, then the permissions found for it, then each thread
 * with its comments in iteration order. The comment map and the permission map are both keyed by
 * refUri, which is how a document finds its permissions.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the threads found, by document: <code>&lt;comments synchronized="true|false"&gt;&lt;doc
 * refUri timeStamp&gt;&lt;perms Create="true" .../&gt;&lt;thread oriPath statut closed excluded&gt;&lt;comment
 * user creationTime updateTime updateUser&gt;text&lt;/comment&gt;...&lt;/thread&gt;...&lt;/doc&gt;&lt;/comments&gt;</code>
 * (synchronized: built from the recorded actions since the client's time stamps, statut saying
 * what changed; else from a full read). 500 with the message on an error, 403 when a permission
 * was refused.
 */
public class SvcCommentSender extends SenderHttpResponseBase {

  public static final SvcCommentSender SINGLETON = new SvcCommentSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
    // The error is checked before the permission, so a failed dialog answers 500 even when a
    // permission was also refused.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    if (!vDialog.getHasPerm()) {
      sendSimpleStatus(HttpServletResponse.SC_FORBIDDEN, pResp);
      return;
    }
    pResp.setContentType("text/xml; charset=UTF-8");
    IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
    try {
      vWriter.writeStartTag("comments");
      // The flag sits on the root element, so one value tells the client how to read every statut
      // below it.
      vWriter.writeAttribute("synchronized", String.valueOf(vDialog.getSynchronizedReponse()));
      vWriter.writeEndOpenTag();
      Map<String, CommentThreadList> vComments = vDialog.getComments();
      Map<String, Map<String, Boolean>> vPerms = vDialog.getPermissions();
      // A null comment map still gives a well-formed, empty comments element.
      if (vComments != null) {
        for (Map.Entry<String, CommentThreadList> vDoc : vComments.entrySet()) {
          vWriter.writeStartTag("doc");
          vWriter.writeAttribute("refUri", vDoc.getKey());
          vWriter.writeAttribute("timeStamp", String.valueOf(vDoc.getValue().fTimeStamp));
          vWriter.writeEndOpenTag();
          // A document with no entry in the permission map, or a dialog with no map at all, gets
          // no perms element.
          Map<String, Boolean> vDocPerms = vPerms != null ? vPerms.get(vDoc.getKey()) : null;
          if (vDocPerms != null) {
            vWriter.writeStartTag("perms");
            for (Map.Entry<String, Boolean> vPerm : vDocPerms.entrySet())
              vWriter.writeAttribute(vPerm.getKey().substring(vPerm.getKey().indexOf('#') + 1), String.valueOf(vPerm.getValue()));
            vWriter.writeEndEmptyTag();
          }
          for (CommentThread vThread : vDoc.getValue()) {
            vWriter.writeStartTag("thread");
            vWriter.writeAttribute("oriPath", vThread.getOriPath());
            vWriter.writeAttribute("statut", vThread.getStatut());
            vWriter.writeAttribute("closed", String.valueOf(vThread.isClosed()));
            vWriter.writeAttribute("excluded", String.valueOf(vThread.isExcludedThread()));
            vWriter.writeEndOpenTag();
            for (ScComment vComment : vThread) {
              vWriter.writeStartTag("comment");
              vWriter.writeAttribute("user", vComment.getUser());
              // The optional fields are left out when null rather than written as empty
              // attributes.
              if (vComment.getCreationTime() != null) vWriter.writeAttribute("creationTime", vComment.getCreationTime());
              if (vComment.getUpdateTime() != null) vWriter.writeAttribute("updateTime", vComment.getUpdateTime());
              if (vComment.getUpdateUser() != null) vWriter.writeAttribute("updateUser", vComment.getUpdateUser());
              vWriter.writeEndOpenTag();
              // A null content gives an empty comment element.
              if (vComment.getContent() != null) vWriter.writeText(vComment.getContent());
              vWriter.writeCloseTag("comment");
            }
            vWriter.writeCloseTag("thread");
          }
          vWriter.writeCloseTag("doc");
        }
      }
      vWriter.writeCloseTag("comments");
    } finally {
      vWriter.close();
    }
  }
}
