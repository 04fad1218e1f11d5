package eu.velvevo.core.service.sendmail;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

/**
 * A maker of a part of a mail (sender, recipients, headers, content), declared by an element with a
 * <code>type</code> attribute naming its class (see {@link MailMkListLoader}).
 */
public interface IMailMk {

  /**
   * Sets its part of pMsg for the dialog pDialog.
   *
   * @return false if the mail must not be sent (e.g. no recipient to add).
   */
  boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException;

  /**
   * Reads the attributes of its element, and its children through pParentHandler if it has some.
   *
   * @param pOwner the object the maker belongs to (service, step or task), owner of its datas.
   */
  void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner);

}
