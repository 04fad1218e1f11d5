/*
 * Builds and sends one mail through the send-mail service named by svcCode, which defaults to
 * "sendMail". The message makers loaded from the child elements fill the message in configuration
 * order. Any maker that refuses, or a message with no TO recipient, ends the step through the base
 * class's invalid-data stop, and nothing is sent.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.sendmail.IMailMk;
import eu.velvevo.core.service.sendmail.ISvcSendMail;
import eu.velvevo.core.service.sendmail.MailMkListLoader;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

public class SendMailStep extends USMStepBase {

  protected String fMailSvcCode = "sendMail";
  protected List<IMailMk> fMailMk = new ArrayList<>();

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    ISvcSendMail vSendMail = (ISvcSendMail) pDialog.getUniverse().getService(fMailSvcCode);
    MimeMessage vMsg = vSendMail.newMessage();
    try {
      for (IMailMk vMailMk : fMailMk) {
        // The first failing maker stops the loop, so later makers never run.
        if (!vMailMk.makeMsg(vMsg, pDialog))
          return stopInvalidDatas(pDialog);
      }
      // A null result means no TO recipient was set, so the mail is not sent.
      if (vMsg.getRecipients(Message.RecipientType.TO) == null)
        return stopInvalidDatas(pDialog);

      vSendMail.send(vMsg);

      return true;
    } catch (Exception e) {
      // Failures are rethrown wrapped with the service's text rendering of the message, to help
      // with diagnosis.
      throw LogMgr.wrapMessage(e, vSendMail.toString(vMsg));
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vCd = pAttributes.getValue("svcCode");
    if (vCd != null)
      fMailSvcCode = vCd;
    // The child elements are parsed by the mail-maker list loader, and its result replaces the
    // default empty list.
    MailMkListLoader vMailMksLoader = new MailMkListLoader(pContextResolver, pSvc);
    vMailMksLoader.setContext(pParentHandler.getContext());
    vMailMksLoader.initSaxHandlerForChildren(pParentHandler.getXMLReader());
    fMailMk = vMailMksLoader.getLoadedObject();
  }
}
