package eu.velvevo.test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

/**
 * GreenMail, an SMTP server on a free port of 127.0.0.1, once for all the tests of a JVM: the
 * system properties mail.smtp.host and mail.smtp.port name it to the program's mail service.
 */
public class MailServer {

  private static GreenMail sMail;

  public static synchronized GreenMail get() {
    if (sMail == null) {
      // Port 0 with dynamicPort() lets GreenMail take a free port, so that two JVMs running tests
      // at once don't collide.
      GreenMail vMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
      vMail.start();
      System.setProperty("mail.smtp.host", "127.0.0.1");
      // The port chosen is known only after start(), so the properties are set after it.
      System.setProperty("mail.smtp.port", String.valueOf(vMail.getSmtp().getPort()));
      Runtime.getRuntime().addShutdownHook(new Thread(vMail::stop));
      sMail = vMail;
    }
    return sMail;
  }

  /**
   * The body of the last mail received for pTo, waiting for it up to 10 s; null if none came.
   */
  public static String lastMailTo(String pTo) throws Exception {
    long vEnd = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < vEnd) {
      String vBody = null;
      for (MimeMessage vMsg : get().getReceivedMessages()) {
        // Only the first TO recipient is compared, and mails with no TO are skipped; a later match
        // overwrites an earlier one, so the last received wins.
        if (vMsg.getRecipients(Message.RecipientType.TO) != null && vMsg.getRecipients(Message.RecipientType.TO)[0].toString().equals(pTo))
          vBody = vMsg.getContent() instanceof String ? (String) vMsg.getContent() : GreenMailUtil.getBody(vMsg);
      }
      if (vBody != null) return vBody;
      // Polls every 100 ms until the 10 s deadline.
      Thread.sleep(100);
    }
    return null;
  }
}
