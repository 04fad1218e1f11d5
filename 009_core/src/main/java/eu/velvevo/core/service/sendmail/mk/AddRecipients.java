/*
 * Adds a fixed address list, not the current user's email, as recipients of a MimeMessage.
 * initFromXml sets the recipient type through the inherited setRecipient and parses the
 * "addresses" attribute, and makeMsg adds those addresses each time it runs.
 */
package eu.velvevo.core.service.sendmail.mk;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

public class AddRecipients extends AddRecipientCurrentUser {

  protected InternetAddress[]  fAddresses;

  public InternetAddress[] getAddresses() {
    return fAddresses;
  }

  public void setAddresses(InternetAddress[] pAddresses) {
    fAddresses = pAddresses;
  }

  /**
   * Ignores the dialog and always returns true.
   */
  @Override
  public boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException {
    pMsg.addRecipients(fRecipient, fAddresses);
    return true;
  }

  @Override
  @SuppressWarnings("unused")
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    try {
      setRecipient(pAttributes.getValue("recipient"));
      // System properties in the attribute are substituted using the parent handler's context
      // before non-strict parsing; any failure is rethrown through TunneledException.
      fAddresses = InternetAddress.parse(
          FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("addresses"), pParentHandler.getContext()),
          false);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
