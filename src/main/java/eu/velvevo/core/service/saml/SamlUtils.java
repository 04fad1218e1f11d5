package eu.velvevo.core.service.saml;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.DomKt;
import eu.velvevo.commons.util.xml.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 helpers: parsing, enveloped XML signatures (RSA-SHA256, exclusive canonicalization) made and
 * checked with the JDK (javax.xml.crypto.dsig), keys of metadata, the deflate encoding of the
 * HTTP-Redirect binding and SOAP unwrapping.
 */
public class SamlUtils {

  static final String sRsaSha256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

  /** True if the certificate is in its validity period. */
  public static boolean isCertificateValid(X509Certificate pCert) {
    try {
      pCert.checkValidity();
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }

  /** Parses a document (namespace-aware, no DTD), and closes pIn. */
  public static Document toDom(InputStream pIn) throws Exception {
    // pIn is closed even when parsing throws.
    try (pIn) {
      return XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(pIn);
    }
  }

  /**
   * Signs the root element of pDoc (enveloped signature referring to its ID attribute, placed after its
   * Issuer as SAML wants it), with the certificate in the KeyInfo. Without a private key the document is
   * returned unsigned.
   */
  public static Document signDocument(Document pDoc, X509Certificate pCert, RSAPrivateKey pKey) throws Exception {
    if (pKey == null) return pDoc;
    Element vRoot = pDoc.getDocumentElement();
    // Without an ID the reference uri stays empty, which designates the whole document.
    String vUri = "";
    if (vRoot.hasAttribute("ID")) {
      // Declared as an ID attribute so the "#ID" reference resolves while signing.
      vRoot.setIdAttribute("ID", true);
      vUri = "#" + vRoot.getAttribute("ID");
    }
    XMLSignatureFactory vFactory = XMLSignatureFactory.getInstance("DOM");
    Reference vRef = vFactory.newReference(vUri, vFactory.newDigestMethod(DigestMethod.SHA256, null),
        List.of(vFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), vFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
    SignedInfo vSignedInfo = vFactory.newSignedInfo(vFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        vFactory.newSignatureMethod(sRsaSha256, null), List.of(vRef));
    KeyInfo vKeyInfo = null;
    if (pCert != null) {
      KeyInfoFactory vKif = vFactory.getKeyInfoFactory();
      vKeyInfo = vKif.newKeyInfo(List.of(vKif.newX509Data(List.of(pCert))));
    }
    DOMSignContext vCtx = new DOMSignContext(pKey, vRoot);
    Element vIssuer = DomKt.firstElt(vRoot, "Issuer", SvcSamlAuth.sXmlNsSamlAssertion);
    // With no Issuer the signature becomes the first child of the root. With no child at all it is
    // appended.
    Node vNext = vIssuer != null ? vIssuer.getNextSibling() : vRoot.getFirstChild();
    if (vNext != null) vCtx.setNextSibling(vNext);
    // Signature elements are written with the "ds" prefix.
    vCtx.setDefaultNamespacePrefix("ds");
    vFactory.newXMLSignature(vSignedInfo, vKeyInfo).sign(vCtx);
    return pDoc;
  }

  /**
   * Checks the signatures of pDoc with the keys of pKeys. Each signature must be valid and refer to the
   * element it lies in; the document is then valid if its root is signed or if all its assertions are.
   * A document without signature is valid only if pValidIfUnsigned.
   */
  public static boolean verifySignature(Document pDoc, KeySelector pKeys, boolean pValidIfUnsigned) {
    NodeList vSignatures = pDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    // No signature element anywhere in the document: pValidIfUnsigned alone decides.
    if (vSignatures.getLength() == 0) return pValidIfUnsigned;
    try {
      // IDs are declared before unmarshalling, so the "#ID" references of the signatures resolve.
      markIds(pDoc.getDocumentElement());
      XMLSignatureFactory vFactory = XMLSignatureFactory.getInstance("DOM");
      Set<Node> vSigned = new HashSet<>();
      for (int i = 0; i < vSignatures.getLength(); i++) {
        Element vSigElt = (Element) vSignatures.item(i);
        Element vSignedElt = (Element) vSigElt.getParentNode();
        DOMValidateContext vCtx = new DOMValidateContext(pKeys, vSigElt);
        // Makes the JDK provider reject some weak algorithms and limit the number of references
        // and transforms.
        vCtx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
        XMLSignature vSig = vFactory.unmarshalXMLSignature(vCtx);
        // One invalid signature refuses the whole document, even when the others are valid.
        if (!vSig.validate(vCtx)) return false;
        for (Object vRef : vSig.getSignedInfo().getReferences()) {
          String vUri = ((Reference) vRef).getURI();
          // An empty uri counts only for a signature directly under the root. Otherwise the uri
          // must be "#" plus the ID of the element holding the signature, so a signature can not
          // vouch for another element.
          boolean vSelf = vUri == null || vUri.isEmpty() ? vSignedElt == pDoc.getDocumentElement() : vUri.equals("#" + vSignedElt.getAttribute("ID"));
          if (!vSelf) return false;
        }
        vSigned.add(vSignedElt);
      }
      // A signed root covers the whole document, its assertions included.
      if (vSigned.contains(pDoc.getDocumentElement())) return true;
      // An encrypted assertion is read after this check: unsigned by the root, it is refused.
      if (pDoc.getElementsByTagNameNS(SvcSamlAuth.sXmlNsSamlAssertion, "EncryptedAssertion").getLength() > 0) return false;
      NodeList vAssertions = pDoc.getElementsByTagNameNS(SvcSamlAuth.sXmlNsSamlAssertion, "Assertion");
      // Without a signed root, a document with no assertion is refused.
      if (vAssertions.getLength() == 0) return false;
      // Every assertion must hold its own signature; one unsigned assertion refuses the document.
      for (int i = 0; i < vAssertions.getLength(); i++) if (!vSigned.contains(vAssertions.item(i))) return false;
      return true;
    } catch (Exception e) {
      // Any failure, such as unmarshalling, key selection or an unresolved ID, reads as an invalid
      // signature.
      if (SvcSamlAuth.sTrace.isEnabled()) SvcSamlAuth.sTrace.publishDebug("[Debug] Signature not valid: " + e);
      return false;
    }
  }

  /** Declares the ID attributes of SAML elements, for the references of the signatures. */
  static void markIds(Element pElt) {
    // Recurses into every child element, so IDs are declared at any depth.
    if (pElt.hasAttribute("ID")) pElt.setIdAttribute("ID", true);
    DomKt.inChildrenElt(pElt, vChild -> {
      markIds(vChild);
      return null;
    });
  }

  /** The key of pKeyInfo (certificate or key value): the only key of the selector. */
  public static KeySelector extractKeySelector(KeyInfo pKeyInfo) {
    return KeySelector.singletonKeySelector(extractPublicKey(pKeyInfo));
  }

  /** The public key of the certificate or key value of pKeyInfo, null if none. */
  public static PublicKey extractPublicKey(KeyInfo pKeyInfo) {
    // The first certificate or key value found wins. An item that throws is logged and the next
    // one is tried.
    for (Object vItem : pKeyInfo.getContent()) {
      try {
        if (vItem instanceof X509Data) {
          for (Object vData : ((X509Data) vItem).getContent()) {
            if (vData instanceof X509Certificate) return ((X509Certificate) vData).getPublicKey();
          }
        } else if (vItem instanceof KeyValue) {
          return ((KeyValue) vItem).getPublicKey();
        }
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    return null;
  }

  /** The HTTP-Redirect encoding of a message: raw deflate, then base64. */
  public static String deflateEncode(Document pDoc) {
    try {
      ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
      // nowrap true: raw deflate without the zlib header and checksum, as the HTTP-Redirect
      // binding wants.
      try (DeflaterOutputStream vOut = new DeflaterOutputStream(vBytes, new Deflater(Deflater.DEFLATED, true))) {
        // The stream is closed before the bytes are read, so the deflater writes its last block.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pDoc), new StreamResult(vOut));
      }
      return Base64.getEncoder().encodeToString(vBytes.toByteArray());
    } catch (Exception e) {
      LogMgr.publishException(e);
      // Null on any failure; callers must check it.
      return null;
    }
  }

  /** The SAML message in the Body of a SOAP envelope, as a document of its own. */
  public static Document extractSamlFromSoap(Document pSoap) throws Exception {
    Element vBody = DomKt.firstElt(pSoap.getDocumentElement(), "Body", SvcSamlAuth.sXmlNsSoap);
    Element vMsg = vBody != null ? DomKt.inChildrenElt(vBody, vElt -> vElt) : null;
    // An envelope without Body, or a Body without a child element, throws.
    if (vMsg == null) throw new IllegalStateException("No SAML message in the SOAP body.");
    Document vDoc = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
    // Imported deeply into a new document so the message becomes its root, as verifySignature
    // expects of a signed root.
    vDoc.appendChild(vDoc.importNode(vMsg, true));
    return vDoc;
  }
}
