package eu.velvevo.core.service.sendmail;

import eu.velvevo.core.service.IService;

import javax.mail.internet.MimeMessage;

/**
 * A service sending mails.
 */
public interface ISvcSendMail extends IService {

  /**
   * A new empty message of the mail session of the service.
   */
  MimeMessage newMessage();

  /**
   * Sends pMsg (failures are thrown unchecked).
   */
  void send(MimeMessage pMsg);

  /**
   * Text of pMsg for the logs (its headers).
   */
  String toString(MimeMessage pMsg);

}
