/*
 * Sets the message sender to one fixed address, read once from the from attribute of its XML
 * element.
 */
package eu.velvevo.core.service.sendmail.mk;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.sendmail.IMailMk;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.xml.sax.Attributes;

/**
 * Changement de l'expéditeur du mail.
 *
 */
public class SetFrom implements IMailMk {

	/** Adresse de l'expéditeur */
	protected InternetAddress fAddress;
	
	/**
	 * @return Adresse de l'expéditeur 
	 */
	public InternetAddress getAddress() {
		return this.fAddress;
	}
	/**
	 * @param pAddress Adresse de l'expéditeur à définir
	 */
	public void setAddress(InternetAddress pAddress) {
		this.fAddress = pAddress;
	}
	
	@Override
	public boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException {
		// The same address is used for every message; the dialog is not consulted and success is
		// always reported.
		pMsg.setFrom(fAddress);
		return true;
	}
	
	@Override
	public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
		try {
			// System properties in the attribute are substituted before parsing; a malformed
			// address fails configuration through a TunneledException, not at send time.
			fAddress = new InternetAddress(FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("from"), pParentHandler.getContext()));
		} catch (AddressException e) {
			throw TunneledException.wrap(e);
		}
	}


}
