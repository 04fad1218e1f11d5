/*
 * Mail service that holds a javax.mail Session and sends messages through it. Session properties
 * layer configured values and an optional strongbox entry over the system properties used as
 * defaults. startSvc builds the first session through resetSession, and a strongbox change
 * rebuilds it, so newMessage and send rely on startSvc having run. When a recipient regex is set,
 * send drops the TO, CC and BCC addresses that do not match before handing the message to
 * Transport with the stored SMTP credentials.
 */
package eu.velvevo.core.service.sendmail;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.strongbox.StrongboxEntry;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import kotlin.Unit;

public class SvcSendMail extends SvcBase implements ISvcSendMail {
  //##########################################################################
  // Trace

  public static final TracePoint sTrace_filtered = TraceMgr.register(SvcSendMail.class.getName()+".filtered");

  //##########################################################################
  // class attributes

  /**
   * Properties used to configure the mail session (ex. smtp host)
   */
  protected Properties fSessionProps = new Properties(SystemProps.getProperties());
  /**
   * Optional entry in the strongbox to retrieve the session prop (smtp credentials)
   */
  protected StrongboxEntry fStrongbox = null;
  /**
   * Last map read from the strongbox. Its keys are removed from the session properties on the next
   * reset, so entries deleted from the strongbox do not linger.
   */
  protected Map<String, Object> fStrongboxData = null;

  /**
   * Mail session
   */
  protected Session fMailSession;
  /**
   * Smtp user
   */
  protected String fSmtpUser;
  /**
   * Smtp password
   */
  protected String fSmtpPwd;

  /**
   * When set, only recipients whose whole address string matches this pattern are kept.
   */
  protected Pattern fFilterSendMailRegexp = null;
  //##########################################################################
  // constructors

  public SvcSendMail() {
    this(null);
  }

  public SvcSendMail(final Pattern pFilterSendMailRegexp) {
    this.fFilterSendMailRegexp = pFilterSendMailRegexp;
  }


  //##########################################################################
  // methods

  @Override
  public MimeMessage newMessage() {
    return new MimeMessage(fMailSession);
  }

  @Override
  public void send(MimeMessage pMsg) {
    try {
      // If we have a regex filter
      if (fFilterSendMailRegexp != null) {
        pMsg.setRecipients(Message.RecipientType.TO, filterRecipients(pMsg.getRecipients(Message.RecipientType.TO), fFilterSendMailRegexp));
        pMsg.setRecipients(Message.RecipientType.CC, filterRecipients(pMsg.getRecipients(Message.RecipientType.CC), fFilterSendMailRegexp));
        pMsg.setRecipients(Message.RecipientType.BCC, filterRecipients(pMsg.getRecipients(Message.RecipientType.BCC), fFilterSendMailRegexp));
      }
      // Any failure, including a filter or header error, is rethrown unchecked through
      // TunneledException.
      Transport.send(pMsg, fSmtpUser, fSmtpPwd);
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  private static Address[] filterRecipients(Address[] pAddresses, Pattern pFilterSendMailRegexp) {
    // A HashSet removes duplicate addresses and does not keep their original order. If nothing
    // matches, the result is an empty array.
    Set<Address> vFilteredAdressList = new HashSet<>();
    if(pAddresses != null && pFilterSendMailRegexp != null) {
      for(Address vAddress : pAddresses) {
        if(pFilterSendMailRegexp.matcher(vAddress.toString()).matches()) {
          vFilteredAdressList.add(vAddress);
        } else {
          if(sTrace_filtered.isEnabled()) {
            LogMgr.publishTrace("Filter mail : %s", ILogMsg.LogType.Info, vAddress.toString());
          }
        }
      }
      return vFilteredAdressList.stream().toArray(Address[]::new);
    }
    // A null address array, or no pattern, is returned unchanged, so a missing recipient kind
    // stays null.
    return pAddresses;
  }

  @Override
  public String toString(MimeMessage pMsg) {
    // Builds a failure report that lists every header line. If reading the headers throws, the
    // exception message is appended in place of the remaining lines.
    StringBuilder vSb =  PoolBuffers.popStringBuilder();
    vSb.append("Send mail failed :\n");
    try {
      Enumeration<String> vLines = pMsg.getAllHeaderLines();
      while(vLines.hasMoreElements()) {
        vSb.append(vLines.nextElement()).append("\n");
      }
    }catch(Exception e) {
      vSb.append(e.getMessage());
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }
  //##########################################################################
  // methods service

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  //##########################################################################
  // methods Inserting/Removing

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // The strongbox is initialized and the change listener registered before the first reset, so
    // later entry changes rebuild the session.
    if (fStrongbox != null) {
      fStrongbox.initSvc(getUniverse());
      fStrongbox.onChange(this::resetSession);
    }
    resetSession();
  }

  /**
   * Synchronized because both startSvc and the strongbox change callback call it. The kotlin Unit
   * return type lets the method reference fit onChange, and the returned value is null.
   */
  public synchronized Unit resetSession() {
    // Earlier strongbox keys are removed first. This also removes any property of the same key set
    // through setProperty.
    if (fStrongboxData != null) {
      for (String vKey : fStrongboxData.keySet()) {
        fSessionProps.remove(vKey);
      }
      fStrongboxData = null;
    }
    // The entry is read only while the strongbox service reports itself opened. Otherwise the
    // session is built from the remaining properties.
    if (fStrongbox != null && fStrongbox.getSvc().isOpened()) {
      fStrongboxData = fStrongbox.getEntry();
      if (fStrongboxData != null) {
        fSessionProps.putAll(fStrongboxData);
      }
    }
    fSmtpUser = fSessionProps.getProperty("mail.smtp.user");
    // The password is taken out of the properties, so it is not stored among the Session
    // properties.
    fSmtpPwd = (String) fSessionProps.remove("mail.smtp.dev.password");
    // An Authenticator is attached only when the user is non-blank and a password exists.
    // Otherwise a plain session is created.
    if (fSmtpUser == null || fSmtpUser.isBlank() || fSmtpPwd == null) {
      fMailSession = Session.getInstance(fSessionProps);
    } else {
      fMailSession = Session.getInstance(fSessionProps, new Authenticator() {
        // The credentials are captured when the session is built, so later resets create a new
        // authenticator instead of changing this one.
        private final PasswordAuthentication fPass = new PasswordAuthentication(fSmtpUser, fSmtpPwd);

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return fPass;
        }
      });
    }
    return null;
  }

  //##########################################################################
  // methods XmlLoader

  public void setProperty(String pKey, String pValue) {
    // Properties set after startSvc take effect only at the next resetSession.
    fSessionProps.put(pKey, pValue);
  }

  public void setStrongbox(String pBoxCode, String pEntryCode, String pSvcCode) {
    // Missing codes default to box "system", entry "smtp" and service "strongbox".
    fStrongbox = new StrongboxEntry(pBoxCode != null ? pBoxCode : "system", pEntryCode != null ? pEntryCode : "smtp",
        pSvcCode != null ? pSvcCode : "strongbox");
  }
}
