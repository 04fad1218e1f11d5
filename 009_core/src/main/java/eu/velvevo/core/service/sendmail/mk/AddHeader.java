/*
 * Adds one fixed header to an outgoing MimeMessage: initFromXml reads the header name from the
 * "header" attribute and its value from "content", and makeMsg later adds that pair to the
 * message.
 */
package eu.velvevo.core.service.sendmail.mk;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.sendmail.IMailMk;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

public class AddHeader implements IMailMk {

  protected String  fName;

  protected String  fContent;

  public String getName() {
    return fName;
  }

  public void setName(String pName) {
    fName = pName;
  }

  public String getContent() {
    return fContent;
  }

  public void setContent(String pContent) {
    fContent = pContent;
  }

  /**
   * Always returns true; addHeader appends the value next to any existing values of the same
   * header rather than replacing them.
   */
  @Override
  public boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException {
    pMsg.addHeader(fName, fContent);
    return true;
  }

  @Override
  @SuppressWarnings("unused")
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    try {
      fName = pAttributes.getValue("header");
      fContent = pAttributes.getValue("content");
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
