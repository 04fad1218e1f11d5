package eu.velvevo.wsp.service.batch.tasks;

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

/**
 * Sends one mail built from the parts listed under the task element; the task ends Failed on any
 * exception and Finished otherwise.
 */
public class SendMailTask extends BatchWspTaskBase {
  
  /** "mailSvc" : l'id du service d'envoi de mail.*/
  public static final String CONFIG_MAIL_SVC = "mailSvc";
  
  /** Attribut "continueIfNotSent" : continuer si le mail n'est pas envoyé (vrai sauf si explicitement faux). */
  public static final String ATT_CONTINUE_IF_NOT_SEND = "continueIfNotSent";
  
  /** Continuer si le mail n'est pas envoyé. */
  protected boolean fContinueIfNotSent;
  
  /**Le message mail. */
  protected MimeMessage fMsg;
  
  /**Est-ce que le mail a été envoyé */
  protected boolean fHasSentMail;
  
  /**Les générateurs du mail.*/
  protected List<IMailMk> fMailMk = new ArrayList<IMailMk>(3);

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    // An absent attribute or any value other than an explicit false keeps going; only false makes
    // a refused part or an empty TO list fail the task.
    fContinueIfNotSent = !Options.isFalse(pAtts.getValue(ATT_CONTINUE_IF_NOT_SEND));
    // The child elements are read by this loader, which fills fMailMk in document order, the order
    // in which the parts are later applied.
    return new MailMkListLoader(fDataResolver, this, fMailMk);
  }

  /**
   * Children are consumed by the loader returned from initTask, so no element is handled here.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  /**{@link IBatchTask#run()}
   * Si pas d'erreur lors de la creation, envoie le mail.
   * les vars du contexte sont transmises au dialogue
   * verifie si mail vers au moins un destinataire 
   * apres envoie du mail => status = finished
   **/
  @Override
  public void run() {
    // Stays Pending until the finally block writes Finished or Failed.
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      // verifie les permissions
      checkRestrictions();
      // id du service de mail
      String vMailSvc = fTaskDef.getStaticProps(CONFIG_MAIL_SVC);
      // A missing or empty configuration falls back to the "sendMail" service id.
      if (vMailSvc == null || vMailSvc.isEmpty())
        vMailSvc = "sendMail";
      // le service de mail dans l'univers.
      ISvcSendMail vSvc = (ISvcSendMail)fInitDialog.getUniverse().getService(vMailSvc);
      // création du message.
      fMsg = vSvc.newMessage();
      // vars depuis batch
      for (Map.Entry<String, BatchContext.VarValue> vVar : fBatchContext.getVariables().entrySet())
        fInitDialog.setVar(vVar.getKey(), vVar.getValue().getValue());
      // création du message depuis les parts
      for (IMailMk vMailMk : fMailMk)
        if (!vMailMk.makeMsg(fMsg, fInitDialog) && !fContinueIfNotSent)
          throw LogMgr.newException("Mail not send");
      // vérifie que to n'est pas vide
      if (fMsg.getRecipients(Message.RecipientType.TO) == null && !fContinueIfNotSent)
        throw LogMgr.newException("Mail not send : TO empty");
      // envoyer le mail.
      vSvc.send(fMsg);
      // Set only once send returns, so the rich status lists recipients only for a mail handed to
      // the service.
      fHasSentMail = true;
    }
    catch (Exception e) {
      // The finally block still writes this status, so returning here skips nothing.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
      return;
    }
    finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    // fMsg already exists once run has started, so the flag is what limits the recipient lists to
    // a sent mail.
    if (fHasSentMail && fMsg != null) {
      if (fMsg.getRecipients(Message.RecipientType.TO) != null)
        pXmlWriter.writeTag("TO", Arrays.toString(fMsg.getRecipients(Message.RecipientType.TO)));
      if (fMsg.getRecipients(Message.RecipientType.CC) != null)
        pXmlWriter.writeTag("CC", Arrays.toString(fMsg.getRecipients(Message.RecipientType.CC)));
      if (fMsg.getRecipients(Message.RecipientType.BCC) != null)
        pXmlWriter.writeTag("BCC", Arrays.toString(fMsg.getRecipients(Message.RecipientType.BCC)));
    }
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
