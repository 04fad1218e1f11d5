/*
 * Batch task that builds one MIME message through an ordered list of mail makers and sends it
 * through a mail service looked up in the universe. initTask must run first: it records the task
 * definition and dialog and returns a MailMkListLoader working on fMailMk. run then copies the
 * batch variables into that dialog, lets each maker contribute to the message, sends it and
 * records Finished or Failed. buildRichStatus reports that outcome, adding the recipient lists
 * only once a send has succeeded.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.sendmail.IMailMk;
import eu.velvevo.core.service.sendmail.ISvcSendMail;
import eu.velvevo.core.service.sendmail.MailMkListLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

public class SendMailTask extends TaskBase{

  public static final String CONFIG_MAIL_SVC = "mailSvc";

  public static final String ATT_CONTINUE_IF_NOT_SEND = "continueIfNotSent";
  
  protected boolean fContinueIfNotSent;
  
  protected MimeMessage fMsg;
  protected boolean fHasSentMail;
  protected List<IMailMk> fMailMk = new ArrayList<>(3);
  

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    // The flag stays true unless Options.isFalse accepts the attribute value, in which case a
    // refusing maker or an empty TO makes the task fail.
    fContinueIfNotSent = !Options.isFalse(pAtts.getValue(ATT_CONTINUE_IF_NOT_SEND));
    return new MailMkListLoader(fDataResolver, this, fMailMk);
  }
  

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    String vMailSvc;
    try {
      checkRestrictions();
      vMailSvc = fTaskDef.getStaticProps(CONFIG_MAIL_SVC);
      // A missing or empty mailSvc static property falls back to the service code sendMail; a
      // service that is not an ISvcSendMail makes the cast throw and the task end as Failed.
      if ((vMailSvc == null) || (vMailSvc.isEmpty())) vMailSvc = "sendMail";
      final ISvcSendMail vSvc = (ISvcSendMail) fInitDialog.getUniverse().getService(vMailSvc);
      fMsg = vSvc.newMessage();
      // Batch variables are copied into the init dialog before the makers run, so makers reading
      // variables from that dialog see the current batch values.
      for (Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet()) {
        fInitDialog.setVar(vVar.getKey(), vVar.getValue().getValue());
      }
      for (IMailMk vMailMk : fMailMk) {
        // A maker returning false aborts the task only when fContinueIfNotSent is false; otherwise
        // the remaining makers still run and the message is still sent.
        if (!vMailMk.makeMsg(fMsg, fInitDialog)){
          if( ! fContinueIfNotSent) throw LogMgr.newException("Mail not send");
        }
      }
      // With fContinueIfNotSent true, a message without TO recipients is still handed to send, and
      // any exception thrown there still ends in Failed.
      if(fMsg.getRecipients(Message.RecipientType.TO) == null && ! fContinueIfNotSent) throw LogMgr.newException("Mail not send : TO empty");
      vSvc.send(fMsg);
      fHasSentMail = true;
    }
    catch (Exception e) {
      // Every exception, including one from checkRestrictions, lands here; its message is kept in
      // fErrorMsg so that xWriteError can report it in buildRichStatus.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    // Recipients are written only after a successful send, and each recipient type only when its
    // array is non-null, in the array's toString form.
    if(fHasSentMail && fMsg != null) {
      if(fMsg.getRecipients(Message.RecipientType.TO) != null) pXmlWriter.writeTag("TO" , Arrays.toString(fMsg.getRecipients(Message.RecipientType.TO)));
      if(fMsg.getRecipients(Message.RecipientType.CC) != null) pXmlWriter.writeTag("CC" , Arrays.toString(fMsg.getRecipients(Message.RecipientType.CC)));
      if(fMsg.getRecipients(Message.RecipientType.BCC) != null) pXmlWriter.writeTag("BCC" , Arrays.toString(fMsg.getRecipients(Message.RecipientType.BCC)));
    }
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

}
