/*
 * Adds the current dialog user's email address as a recipient of a MimeMessage. The recipient type
 * comes from the "recipient" attribute read in initFromXml, and subclasses reuse it through the
 * protected setRecipient(String).
 */
package eu.velvevo.core.service.sendmail.mk;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.sendmail.IMailMk;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

/** Mailmaker ajoutant l'email du current user comme destinataire.
 * 
 *  Si le current user n'a pas d'email renseigné, makeMsg retourne false.
 */
public class AddRecipientCurrentUser implements IMailMk {

  /** A quel type le destinataire appartient-il ? */
  protected Message.RecipientType fRecipient;

  public Message.RecipientType getRecipient() {
    return fRecipient;
  }

  public void setRecipient(Message.RecipientType pRecipient) {
    fRecipient = pRecipient;
  }

  /**
   * Returns false and leaves the message untouched when the dialog has no context user or the
   * user's email is null or empty; otherwise the email is parsed non-strictly, so a
   * comma-separated string yields several addresses.
   */
  @Override
  public boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException {
    IUser vUser = pDialog.getContextUser();
    if (vUser == null)
      return false;
    String vEmail = vUser.getEmail();
    if (vEmail == null || vEmail.length() == 0)
      return false;
    pMsg.addRecipients(fRecipient, InternetAddress.parse(vUser.getEmail(), false));
    return true;
  }

  @Override
  @SuppressWarnings("unused")
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    setRecipient(pAttributes.getValue("recipient"));
  }

  /**
   * Matching is case-insensitive; null maps to TO, "NEWSGROUP" maps to NEWSGROUPS, and any other
   * value leaves fRecipient as it was, which is null on a fresh instance.
   */
  protected void setRecipient(String pValue) {
    if (pValue == null)
      fRecipient = Message.RecipientType.TO;
    else if (pValue.equalsIgnoreCase("TO"))
      fRecipient = Message.RecipientType.TO;
    else if (pValue.equalsIgnoreCase("CC"))
      fRecipient = Message.RecipientType.CC;
    else if (pValue.equalsIgnoreCase("BCC"))
      fRecipient = Message.RecipientType.BCC;
    else if (pValue.equalsIgnoreCase("NEWSGROUP"))
      fRecipient = MimeMessage.RecipientType.NEWSGROUPS;
  }

}
