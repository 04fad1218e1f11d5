/*
 * Writes the answer of a skin pack dialog, chosen by its action once errors are ruled out. Delete
 * and GetIcon finish inside the switch with a status or the icon bytes. Every other action falls
 * through to a single XML writer, where Install, ListSkinsForGen and the remaining actions each
 * write their own root element.
 */
package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers of SvcSkinPackDialog: an error as a 500; List: &lt;skinPacks&gt; of &lt;skinPack id code
 * version title/&gt;; Install: the &lt;skinPack/&gt; installed; Delete: 204; GetIcon: the icon (404 if
 * none); ListSkinsForGen: &lt;skins&gt; of &lt;skin code owner title/&gt;.
 */
public class SvcSkinPackSender extends SenderHttpResponseBase {

  public static final SvcSkinPackSender SINGLETON = new SvcSkinPackSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSkinPackDialog vDialog = (SvcSkinPackDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    // Only Delete and GetIcon return from the switch; the empty default lets every other action
    // reach the XML part.
    switch (vDialog.getCdAction()) {
    case SvcSkinPackDialog.CDACTION_Delete:
      sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
      return;
    case SvcSkinPackDialog.CDACTION_GetIcon:
      File vIcon = vDialog.getSkinPack().getIcon();
      // A pack with no icon, or whose icon file is missing, answers 404.
      if (vIcon == null || !vIcon.isFile()) {
        sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp);
        return;
      }
      // The content type comes from the servlet context's mapping for the icon's file name, so
      // icon.png gives image/png.
      pResp.setContentType(pReq.getServletContext().getMimeType(vIcon.getName()));
      pResp.setContentLengthLong(vIcon.length());
      Files.copy(vIcon.toPath(), pResp.getOutputStream());
      return;
    default:
    }
    pResp.setContentType("text/xml; charset=UTF-8");
    IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
    try {
      if (SvcSkinPackDialog.CDACTION_Install.equals(vDialog.getCdAction())) {
        writeSkinPack(vWriter, vDialog.getSkinPack());
      } else if (SvcSkinPackDialog.CDACTION_ListSkinsForGen.equals(vDialog.getCdAction())) {
        vWriter.writeOpenTag("skins");
        for (ISkin vSkin : vDialog.getSkins()) {
          vWriter.writeStartTag("skin");
          vWriter.writeAttribute("code", vSkin.getCode());
          vWriter.writeAttribute("owner", vSkin.getOwner());
          vWriter.writeAttribute("title", vSkin.getTitle());
          vWriter.writeEndEmptyTag();
        }
        vWriter.writeCloseTag("skins");
      } else {
        vWriter.writeOpenTag("skinPacks");
        for (SkinPack vPack : vDialog.getSkinPacks()) writeSkinPack(vWriter, vPack);
        vWriter.writeCloseTag("skinPacks");
      }
    } finally {
      vWriter.close();
    }
  }

  /**
   * Writes one empty skinPack element. Its id joins code and version with "_", so code plain,
   * version 1 gives "plain_1".
   */
  protected void writeSkinPack(IXmlWriter pWriter, SkinPack pPack) {
    pWriter.writeStartTag("skinPack");
    pWriter.writeAttribute("id", pPack.getSkinPackId());
    pWriter.writeAttribute("code", pPack.getSkinSetCode());
    pWriter.writeAttribute("version", Integer.toString(pPack.getSkinSetVersion()));
    pWriter.writeAttribute("title", pPack.getTitle());
    pWriter.writeEndEmptyTag();
  }
}
