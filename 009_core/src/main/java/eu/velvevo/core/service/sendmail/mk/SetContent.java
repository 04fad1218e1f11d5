/*
 * Fills a MIME message's TO, CC and BCC recipients, subject and body from data expressions read
 * out of an XML fragment. initFromXml must run first: it stores the owner object and installs a
 * SAX handler that turns child elements into IServiceData values, optional address filters and a
 * tree of MultiPartMk and PartMk builders. At send time makeMsg evaluates each configured value
 * against the dialog and that owner, filters each recipient list by its regexp, and sets either a
 * text body or a multipart body built recursively. Settings that were never configured are left
 * untouched on the message.
 */
package eu.velvevo.core.service.sendmail.mk;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.sendmail.IMailMk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Changement du contenu du mail.
 *
 */
public class SetContent implements IMailMk {

	/**
	 * Holds the MIME subtype and ordered parts of one multipart level; the XML handler appends a
	 * part when its closing part tag is read.
	 */
	public class MultiPartMk {
		protected String fSubType = null;
		protected List<PartMk> fParts = new ArrayList<PartMk>();
		
		public String getSubType() {
			return fSubType;
		}
		public void setSubType(String pSubType) {
			fSubType = pSubType;
		}
		public List<PartMk> getParts() {
			return fParts;
		}

		protected MimeMultipart buildMultiPart(IDialog pDialog) throws Exception {
			// Parts are added in list order and each is rebuilt on every call, so text content is
			// evaluated afresh for the given dialog.
			MimeMultipart vMultiPart = new MimeMultipart(fSubType);
			for (PartMk vPartMk : fParts) {
				vMultiPart.addBodyPart(vPartMk.getBodyPart(pDialog));
			}
			return vMultiPart;
		}
	}
	
	/**
	 * Describes one body part: its headers plus one content source, either text, a nested
	 * multipart or a file.
	 */
	public class PartMk {
		/**
		 * One value per header name; adding the same name twice keeps only the last value.
		 */
		protected Map<String, String> fHeaders = new HashMap<String, String>();
		protected IServiceData fContentText = null;
		protected String fSubtype = null;
		protected MultiPartMk fContentMultiPart = null;
		protected File fContentFile = null;
		protected String fContentFileName;		
		
		
		public Map<String, String> getHeaders() {
			return fHeaders;
		}
		
		public IServiceData getContentText() {
			return fContentText;
		}
		public void setContentText(IServiceData pContentText) {
			fContentText = pContentText;
		}
		public String getSubtype() {
			return fSubtype;
		}
		public void setSubtype(String pSubtype) {
			fSubtype = pSubtype;
		}
		public MultiPartMk getContentMultiPart() {
			return fContentMultiPart;
		}
		public void setContentMultiPart(MultiPartMk pContentMultiPart) {
			fContentMultiPart = pContentMultiPart;
		}
		public File getContentFile() {
			return fContentFile;
		}
		public void setContentFile(File pContentFile) {
			fContentFile = pContentFile;
		}
		public String getContentFileName() {
			return fContentFileName;
		}
		public void setContentFileName(String pContentFileName) {
			fContentFileName = pContentFileName;
		}
		
		/**
		 * Copies every header, then picks the content: text wins over a nested multipart, which
		 * wins over a file, so the file branch runs whenever neither of the others is set.
		 */
		public MimeBodyPart getBodyPart(IDialog pDialog) throws Exception {
			MimeBodyPart vPart = new MimeBodyPart();
			for (String vHeader : fHeaders.keySet()) {
				vPart.addHeader(vHeader, fHeaders.get(vHeader));
			}
			// dans le cas ou il y a un sous-type c'est forcement text
			if (fContentText != null) {
				// The text is evaluated against the enclosing SetContent's data owner and encoded
				// as UTF-8; a subtype of "html" yields text/html, and no subtype yields
				// text/plain.
				vPart.setText(fContentText.getString(pDialog, fDataOwner, null), "UTF-8", fSubtype != null ? fSubtype : "plain");
			} else if (fContentMultiPart != null) {
				// Recursion: the nested multipart builds its own parts with the same dialog.
				vPart.setContent(fContentMultiPart.buildMultiPart(pDialog));
			} else {
				// attachFile takes the part's file name from the file itself; the filename
				// attribute, when given, replaces it.
				vPart.attachFile(fContentFile);
				if (fContentFileName != null) {
					vPart.setFileName(fContentFileName);
				}
			}		
			return vPart;
		}
				
		public void addHeader(String pName, String pValue) {
			fHeaders.put(pName, pValue);
		}

		public void addContentText(IServiceData pContent) {
			fContentText =pContent;
		}

		public void addContentMP(MultiPartMk pMulti) {
			fContentMultiPart = pMulti;
		}
	}
	
	/** Objet de référence dans la hiérarchie des données */
	protected Object fDataOwner;
	
	/** To addresse */
	protected IServiceData fTo;
	/** Pattern à valider afin que le destinataire soit retenu */
	protected Pattern fToCheckSendMailRegexp;
	
	/** Cc addresse */
	protected IServiceData fCc;
	/** Pattern à valider afin que le destinataire soit retenu */
	protected Pattern fCcCheckSendMailRegexp;

	/** Bcc addresse */
	protected IServiceData fBcc;
	/** Pattern à valider afin que le destinataire soit retenu */
	protected Pattern fBccCheckSendMailRegexp;
	
	/** Sujet du mail */
	protected IServiceData fSubject;
	
	/** Corps de mail texte */
	protected IServiceData fBodyText;
	/** Corps de mail MP */
	protected MultiPartMk fBodyMultiPart;

	/**
	 * Owner object passed to every data evaluation, including those of body parts; initFromXml
	 * overwrites it.
	 */
	public Object getDataOwner() {
    return fDataOwner;
  }
	public void setDataOwner(Object pDataOwner) {
    fDataOwner = pDataOwner;
  }
	/**
	 * @return To addresse
	 */
	public IServiceData getTo() {
		return this.fTo;
	}
	/**
	 * @param pTo To à définir
	 */
	public void setTo(IServiceData pTo) {
		this.fTo = pTo;
	}
	public Pattern getToCheckSendMailRegexp() {
		return fToCheckSendMailRegexp;
	}
	public void setToCheckSendMailRegexp(Pattern pToCheckSendMailRegexp) {
		fToCheckSendMailRegexp = pToCheckSendMailRegexp;
	}
	/**
	 * @return Cc addresse
	 */
	public IServiceData getCc() {
		return this.fCc;
	}
	/**
	 * @param pCc Cc à définir
	 */
	public void setCc(IServiceData pCc) {
		this.fCc = pCc;
	}
	public Pattern getCcCheckSendMailRegexp() {
		return fCcCheckSendMailRegexp;
	}
	public void setCcCheckSendMailRegexp(Pattern pCcCheckSendMailRegexp) {
		fCcCheckSendMailRegexp = pCcCheckSendMailRegexp;
	}
	/**
	 * @return Bcc addresse
	 */
	public IServiceData getBcc() {
		return this.fBcc;
	}
	/**
	 * @param pBcc Bcc à définir
	 */
	public void setBcc(IServiceData pBcc) {
		this.fBcc = pBcc;
	}
	public Pattern getBccCheckSendMailRegexp() {
		return fBccCheckSendMailRegexp;
	}
	public void setBccCheckSendMailRegexp(Pattern pBccCheckSendMailRegexp) {
		fBccCheckSendMailRegexp = pBccCheckSendMailRegexp;
	}
	
	/**
	 * @return Sujet du mail
	 */
	public IServiceData getSubject() {
		return this.fSubject;
	}
	/**
	 * @param pSubject Sujet du mail à définir
	 */
	public void setSubject(IServiceData pSubject) {
		this.fSubject = pSubject;
	}
	
	/**
	 * @return Corps de mail texte
	 */
	public IServiceData getBodyText() {
		return this.fBodyText;
	}
	/**
	 * @param pBodyText Corps de mail texte à définir
	 */
	public void setBodyText(IServiceData pBodyText) {
		this.fBodyText = pBodyText;
	}
	
	/**
	 * @return Corps de mail multi-part
	 */
	public MultiPartMk getBodyMultiPart() {
		return this.fBodyMultiPart;
	}
	/**
	 * @param pBodyMultiPart Corps de mail multi-part à définir
	 */
	public void setBodyMultiPart(MultiPartMk pBodyMultiPart) {
		this.fBodyMultiPart = pBodyMultiPart;
	}

	@Override
	public boolean makeMsg(MimeMessage pMsg, IDialog pDialog) throws MessagingException {
		// Each recipient field is resolved to one string, parsed non-strictly as a comma-separated
		// address list, then filtered; the filtered array is set even when every address was
		// dropped.
		try {
			if (fTo != null) {
				pMsg.setRecipients(Message.RecipientType.TO, 
						xFilterMails(InternetAddress.parse(fTo.getString(pDialog, fDataOwner, null), false), fToCheckSendMailRegexp));
			}
			if (fCc != null) {
				pMsg.setRecipients(Message.RecipientType.CC, 
						xFilterMails(InternetAddress.parse(fCc.getString(pDialog, fDataOwner, null), false), fCcCheckSendMailRegexp));
			}
			if (fBcc != null) {
				pMsg.setRecipients(Message.RecipientType.BCC, 
						xFilterMails(InternetAddress.parse(fBcc.getString(pDialog, fDataOwner, null), false), fBccCheckSendMailRegexp));
			}
			if (fSubject != null) {
				// The subject is passed with the UTF-8 charset, which JavaMail uses to encode
				// non-ASCII text in the header.
				pMsg.setSubject(fSubject.getString(pDialog, fDataOwner, null), "UTF-8");
			}
			// A text body takes precedence; the multipart body is used only when no text body is
			// configured.
			if (fBodyText != null) {
				pMsg.setText(fBodyText.getString(pDialog, fDataOwner, null), "UTF-8");
			} else if (fBodyMultiPart != null) {
				pMsg.setContent(fBodyMultiPart.buildMultiPart(pDialog));
			}
			// Always reports success; any failure instead leaves through the exception below.
			return true;
		} catch (Exception e) {
			// Checked and unchecked exceptions alike are handed to TunneledException.wrap and its
			// result is thrown.
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * @param pAdress  Liste d'adresses à retourner
	 * @param pCheckPattern Pattern à vérifier sur chacune des adresses
	 * @return Liste d'adresse filtrées suivant le pattern
	 */
	private InternetAddress[] xFilterMails(InternetAddress[] pAdress, Pattern pCheckPattern) {
		
		// A HashSet drops repeated addresses, and the returned array's order does not follow the
		// input order.
		Set<InternetAddress> vFilteredAdressList = new HashSet<InternetAddress>();
		for(int i = 0;  i < pAdress.length; i++) {
			if( pCheckPattern != null) {
				// On vérifie le pattern s'il y en a un
				if(pCheckPattern.matcher(pAdress[i].getAddress()).matches()) {
					vFilteredAdressList.add(pAdress[i]);
				}
			} else {
				// Sinon aucun filtrage
				vFilteredAdressList.add(pAdress[i]);
			}
		}
		return vFilteredAdressList.toArray(new InternetAddress[vFilteredAdressList.size()]);
	}
	
	@Override
	public void initFromXml(IFragmentSaxHandler pParentHandler, final IDataResolver pDataResolver, Attributes pAtts, Object pOwner) {
		
		// Stored before parsing so every data expression and body part evaluates against this
		// owner.
		fDataOwner= pOwner;
		
		// The anonymous handler receives the SAX events for the children of the current element;
		// initSaxHandlerForChildren installs it on the parent's XML reader.
		new FragmentSaxHandlerBase(pParentHandler.getContext()) {

			// Stacks of open part and contentMultiPart elements, so a part nested inside a
			// contentMultiPart attaches to the innermost open level.
			protected LinkedList<PartMk> vCurPart = new LinkedList<>();
			protected LinkedList<MultiPartMk> vCurMultiPart = new LinkedList<>();
			
			
			@Override
			protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
				// For each recipient kind, the data expression comes from the element's
				// attributes, and the optional checkSendMailRegexp attribute, after
				// system-property substitution, becomes the filter; an absent or empty value
				// leaves the filter unset, so no address is dropped.
				if (pLocalName == "to") {
					fTo = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
					String vCheckRegexpStr = replaceSystemProps(pAttributes.getValue("checkSendMailRegexp"), pParentHandler.getContext());
					if( vCheckRegexpStr != null && !vCheckRegexpStr.isEmpty()) {
						fToCheckSendMailRegexp = Pattern.compile(vCheckRegexpStr);
					}
				} else if (pLocalName == "cc") {
					fCc = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
					String vCheckRegexpStr = replaceSystemProps(pAttributes.getValue("checkSendMailRegexp"), pParentHandler.getContext());
					if( vCheckRegexpStr != null && !vCheckRegexpStr.isEmpty()) {
						fCcCheckSendMailRegexp = Pattern.compile(vCheckRegexpStr);
					}
				} else if (pLocalName == "bcc") {
					fBcc = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
					String vCheckRegexpStr = replaceSystemProps(pAttributes.getValue("checkSendMailRegexp"), pParentHandler.getContext());
					if( vCheckRegexpStr != null && !vCheckRegexpStr.isEmpty()) {
						fBccCheckSendMailRegexp = Pattern.compile(vCheckRegexpStr);
					}
				} else if (pLocalName == "subject") {
					fSubject = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
				} else if (pLocalName == "bodyText") {
					fBodyText = HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner);
				} else if (pLocalName == "bodyMultiPart") {
					// Rejects a multipart body when a text body was read earlier in the fragment.
					if (fBodyText != null) {
						throw new ScException("This mail maker contains two bodies (text AND multipart)");
					}
					fBodyMultiPart = new MultiPartMk();
					fBodyMultiPart.fSubType= pAttributes.getValue("subtype");
				} else if (pLocalName == "part") {
					// A new part is pushed; the header, contentText, contentMultiPart and
					// contentFile elements that follow fill the part on top of the stack.
					vCurPart.add(new PartMk());
				} else if (pLocalName == "header") {
					vCurPart.getLast().addHeader(pAttributes.getValue("name"), pAttributes.getValue("value"));
				} else if (pLocalName == "contentText") {
					vCurPart.getLast().addContentText(HSDonneeMgr.parseData(this, pDataResolver, pAttributes, pOwner));
					// The subtype attribute only affects text content; when absent it later falls
					// back to plain.
					vCurPart.getLast().fSubtype= pAttributes.getValue("subtype");
				} else if (pLocalName == "contentMultiPart") {
					MultiPartMk vMulti = new MultiPartMk();
					vMulti.fSubType = pAttributes.getValue("subtype");
					vCurPart.getLast().addContentMP(vMulti);
					// Pushed so that parts opened inside it attach to it when they close.
					vCurMultiPart.add(vMulti);
				} else  if (pLocalName == "contentFile") {
					// The path is resolved through the source node resolver and the resulting node
					// is used as the attached file.
					vCurPart.getLast().fContentFile= (File)SrcFeaturePaths.findNodeByPath(pDataResolver.getSrcNodeResolver(), pAttributes.getValue("path"), true);
					vCurPart.getLast().fContentFileName = pAttributes.getValue("filename");
				}
				return false;
			}
			
			@Override
			protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
				// A closing part leaves the stack and joins the innermost open contentMultiPart,
				// or the top-level body multipart when none is open.
				if (pLocalName == "part") {
					if (vCurMultiPart.size()==0) {
						fBodyMultiPart.fParts.add(vCurPart.getLast());
					} else {
						vCurMultiPart.getLast().fParts.add(vCurPart.getLast());
					}
					vCurPart.removeLast();
				} else if (pLocalName == "contentMultiPart") {
					// Popped so later parts attach to the enclosing level again.
					vCurMultiPart.removeLast();
				}
			}
			
			@Override
			public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
				// Prefixes declared inside the fragment are registered with the resolver while
				// their scope is open, so data expressions in child elements can use them, and are
				// removed when the scope ends.
				pDataResolver.getNsPrefixResolver().addPrefix(pPrefix, pUri);
			}

			@Override
			public void endPrefixMapping(String pPrefix) throws SAXException {
				pDataResolver.getNsPrefixResolver().removePrefix(pPrefix);
			}			
		}.initSaxHandlerForChildren(pParentHandler.getXMLReader());
	}

}
