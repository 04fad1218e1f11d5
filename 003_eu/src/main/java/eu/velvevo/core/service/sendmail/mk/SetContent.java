/*
 * Fills a MimeMessage with To, Cc and Bcc recipients, a subject and a plain-text body. Each part
 * comes from an IServiceData value that is evaluated against the dialog and the stored data owner.
 * initFromXml must run first: its SAX handler reads the to, cc, bcc, subject and bodyText child
 * elements into the fields that makeMsg later reads. Each recipient list can carry its own
 * checkSendMailRegexp, which xFilterMails applies so that only matching addresses are kept. Parts
 * whose element was absent stay null and are left untouched on the message.
 */
package eu.velvevo.core.service.sendmail.mk;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.sendmail.IMailMk;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SetContent implements IMailMk {

  /**
   * Owner object received by initFromXml; it is passed to every IServiceData evaluation in
   * makeMsg.
   */
  protected Object               fDataOwner;
  protected IServiceData         fTo;
  /**
   * Optional filter for the To list; null means every parsed address is kept. The Cc and Bcc
   * patterns below work the same way.
   */
  protected Pattern              fToCheckSendMailRegexp;
  protected IServiceData         fCc;
  protected Pattern              fCcCheckSendMailRegexp;
  protected IServiceData         fBcc;
  protected Pattern              fBccCheckSendMailRegexp;
  protected IServiceData         fSubject;
  protected IServiceData         fBodyText;

  @Override
  public boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException {
    // Any exception, MessagingException included, is caught and rethrown through
    // TunneledException.wrap.
    try {
      if (fTo != null) {
        // The evaluated string is parsed non-strictly into addresses and then filtered, and the
        // filtered array replaces any To recipients already on the message.
        pMsg.setRecipients(Message.RecipientType.TO, xFilterMails(InternetAddress.parse(fTo.getString(pDialog, fDataOwner, null), false),fToCheckSendMailRegexp));
      }
      if (fCc != null) {
        pMsg.setRecipients(Message.RecipientType.CC, xFilterMails(InternetAddress.parse(fCc.getString(pDialog, fDataOwner, null), false),fCcCheckSendMailRegexp));
      }
      if (fBcc != null) {
        pMsg.setRecipients(Message.RecipientType.BCC, xFilterMails(InternetAddress.parse(fBcc.getString(pDialog, fDataOwner, null), false),fBccCheckSendMailRegexp));
      }
      if (fSubject != null) {
        // Subject and body are set with an explicit UTF-8 charset so that non-ASCII text is
        // encoded in the header and body.
        pMsg.setSubject(fSubject.getString(pDialog, fDataOwner, null), "UTF-8");
      }
      if (fBodyText != null) {
        pMsg.setText(fBodyText.getString(pDialog, fDataOwner, null), "UTF-8");
      }
      // Always true once no exception has occurred.
      return true;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  private InternetAddress[] xFilterMails(InternetAddress[] pAdress, Pattern pCheckPattern){
	Set<InternetAddress> vFilteredAdressList=new HashSet<>();
	for(int i=0; i<pAdress.length; i++){
		//Vérifier le check pattern afin de ne pas prendre en compte l'adresse si besoin
		if(pCheckPattern!=null){
			if(pCheckPattern.matcher(pAdress[i].getAddress()).matches()){
				vFilteredAdressList.add(pAdress[i]);
			}
		}else{
			vFilteredAdressList.add(pAdress[i]);
		}
	}
	return vFilteredAdressList.toArray(new InternetAddress[vFilteredAdressList.size()]);
  }
  
  @Override
  public void initFromXml(IFragmentSaxHandler pParentHandler, final IDataResolver pDataResolver, Attributes pAtts, final Object pOwner) {
    // Stored before the child elements are parsed, so makeMsg can later pass it to each data
    // evaluation.
    fDataOwner = pOwner;
    // Anonymous handler that reads this element's children and shares the parent handler's
    // context.
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        String vCheckRegexpStr;
        // The checkSendMailRegexp attribute goes through replaceSystemProps and is compiled only
        // when non-empty; with no attribute, the pattern field keeps its current value.
        if (pLocalName == "to") {
          fTo = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
          //récupere le check pattern si il existe afin de filtrer les adresses email
          vCheckRegexpStr = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("checkSendMailRegexp"), pParentHandler.getContext());
          if (vCheckRegexpStr != null && !vCheckRegexpStr.isEmpty()) {
	        fToCheckSendMailRegexp = Pattern.compile(vCheckRegexpStr);
	      }
        } else if (pLocalName == "cc") {
          fCc = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
          vCheckRegexpStr=FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("checkSendMailRegexp"), pParentHandler.getContext());
	      if (vCheckRegexpStr != null && !vCheckRegexpStr.isEmpty()) {
	        fCcCheckSendMailRegexp = Pattern.compile(vCheckRegexpStr);
	      }
        } else if (pLocalName == "bcc") {
          fBcc = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
          vCheckRegexpStr=FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("checkSendMailRegexp"), pParentHandler.getContext());
		  if (vCheckRegexpStr != null && !vCheckRegexpStr.isEmpty()) {
			fBccCheckSendMailRegexp = Pattern.compile(vCheckRegexpStr);
		  }
        } else if (pLocalName == "subject") {
          fSubject = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
        } else if (pLocalName == "bodyText") {
          fBodyText = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
        }
        return false;
      }
      @Override
      public void startPrefixMapping( String pPrefix, String pUri ) throws SAXException {
        // Namespace prefixes declared in the mail fragment are registered on the data resolver
        // during parsing and removed when their scope ends.
        pDataResolver.getNsPrefixResolver().addPrefix( pPrefix, pUri );
      }
      @Override
      public void endPrefixMapping( String pPrefix ) throws SAXException {
        pDataResolver.getNsPrefixResolver().removePrefix( pPrefix );
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
