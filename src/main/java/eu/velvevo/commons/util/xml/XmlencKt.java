package eu.velvevo.commons.util.xml;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Encryption (the Kotlin file facade of Xmlenc.kt): decryption of the xenc:EncryptedData of a
 * document, in place.
 */
public final class XmlencKt {

  public static final String XMLNS_XENC = "http://www.w3.org/2001/04/xmlenc#";

  private XmlencKt() {
  }

  /**
   * Replaces each xenc:EncryptedData of pDoc by its decrypted content. The data key is the xenc:EncryptedKey
   * found in the EncryptedData's KeyInfo or beside it (SAML EncryptedAssertion), decrypted with pPrivateKey
   * (RSA-OAEP or RSA 1.5); without an EncryptedKey, pSecret (a key shared with the sender, in base64) is the
   * data key. Data: AES-CBC or AES-GCM. A document without EncryptedData is left as it is.
   */
  public static void decryptDocument(Document pDoc, PrivateKey pPrivateKey, String pSecret) throws Exception {
    // Copied into a list first: the NodeList is live, and replacing elements while walking it
    // would skip some of them.
    NodeList vList = pDoc.getElementsByTagNameNS(XMLNS_XENC, "EncryptedData");
    List<Element> vEncDatas = new ArrayList<>();
    for (int i = 0; i < vList.getLength(); i++) vEncDatas.add((Element) vList.item(i));
    for (Element vEncData : vEncDatas) {
      byte[] vKey = dataKey(vEncData, pPrivateKey, pSecret);
      byte[] vPlain = decryptData(algorithm(vEncData), vKey, cipherValue(vEncData));
      // The plain text is one element (Type Element) or a fragment (Type Content): parsed inside a wrapper.
      String vXml = "<w" + inScopeNamespaces(vEncData) + ">" + new String(vPlain, "UTF-8").replaceFirst("^<\\?xml[^>]*\\?>", "") + "</w>";
      // The plain text comes from the sender, so it is parsed with the factory that rejects
      // DOCTYPE and outside entities.
      Document vFrag = XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(vXml.getBytes("UTF-8")));
      Node vParent = vEncData.getParentNode();
      // Only the wrapper's children are moved, so pDoc gets no <w> element. importNode copies each
      // child into pDoc.
      for (Node vChild = vFrag.getDocumentElement().getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
        vParent.insertBefore(pDoc.importNode(vChild, true), vEncData);
      }
      vParent.removeChild(vEncData);
      // The used EncryptedKey beside the data goes with it.
      Element vSideKey = DomKt.firstElt(vParent, "EncryptedKey", XMLNS_XENC);
      if (vSideKey != null) vParent.removeChild(vSideKey);
    }
  }

  /** The namespace declarations of the ancestors of pElt, for the decrypted content that uses their prefixes. */
  static String inScopeNamespaces(Element pElt) {
    java.util.Map<String, String> vNs = new java.util.LinkedHashMap<>();
    // Walks up from the parent. putIfAbsent keeps the nearest declaration of each prefix, as XML
    // scoping does.
    for (Node vAnc = pElt.getParentNode(); vAnc instanceof Element; vAnc = vAnc.getParentNode()) {
      org.w3c.dom.NamedNodeMap vAtts = vAnc.getAttributes();
      for (int i = 0; i < vAtts.getLength(); i++) {
        Node vAtt = vAtts.item(i);
        // getNodeName gives the whole attribute name, e.g. xmlns:saml or xmlns, so the wrapper
        // carries the same declaration.
        if ("http://www.w3.org/2000/xmlns/".equals(vAtt.getNamespaceURI())) vNs.putIfAbsent(vAtt.getNodeName(), vAtt.getNodeValue());
      }
    }
    StringBuilder vSb = new StringBuilder();
    // Values are escaped for a double-quoted attribute. & is replaced first, so the entities added
    // after it are not escaped again.
    vNs.forEach((k, v) -> vSb.append(' ').append(k).append("=\"").append(v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"'));
    return vSb.toString();
  }

  static byte[] dataKey(Element pEncData, PrivateKey pPrivateKey, String pSecret) throws Exception {
    // An EncryptedKey in the KeyInfo comes first. Otherwise one among the siblings is used (SAML
    // EncryptedAssertion).
    Element vEncKey = DomKt.firstElt(DomKt.firstElt(pEncData, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#"), "EncryptedKey", XMLNS_XENC);
    if (vEncKey == null) vEncKey = DomKt.firstElt(pEncData.getParentNode(), "EncryptedKey", XMLNS_XENC);
    if (vEncKey == null) {
      if (pSecret == null) throw new IllegalStateException("No key to decrypt the encrypted data.");
      // The MIME decoder ignores line breaks in the base64 secret.
      return Base64.getMimeDecoder().decode(pSecret);
    }
    if (pPrivateKey == null) throw new IllegalStateException("No private key to decrypt the encrypted key.");
    String vAlgo = algorithm(vEncKey);
    Cipher vCipher;
    // Algorithms are matched on the end of their URI.
    if (vAlgo.endsWith("#rsa-1_5")) {
      vCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      vCipher.init(Cipher.DECRYPT_MODE, pPrivateKey);
    } else if (vAlgo.endsWith("#rsa-oaep-mgf1p")) {
      vCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
      // OAEPParameterSpec.DEFAULT is SHA-1 with MGF1-SHA-1, the parameters of rsa-oaep-mgf1p.
      vCipher.init(Cipher.DECRYPT_MODE, pPrivateKey, OAEPParameterSpec.DEFAULT);
    } else {
      throw new IllegalStateException("Key transport algorithm not supported: " + vAlgo);
    }
    return vCipher.doFinal(cipherValue(vEncKey));
  }

  static byte[] decryptData(String pAlgo, byte[] pKey, byte[] pData) throws Exception {
    // The key length picks the AES variant: 16, 24 or 32 bytes.
    SecretKeySpec vKey = new SecretKeySpec(pKey, "AES");
    if (pAlgo.endsWith("-gcm")) {
      Cipher vCipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The cipher value is a 12-byte IV, then the cipher text with a 128-bit tag at its end. A
      // wrong tag makes doFinal throw.
      vCipher.init(Cipher.DECRYPT_MODE, vKey, new GCMParameterSpec(128, pData, 0, 12));
      return vCipher.doFinal(pData, 12, pData.length - 12);
    } else if (pAlgo.endsWith("-cbc")) {
      // NoPadding: the XML Encryption padding is not PKCS#5, so it is removed below instead.
      Cipher vCipher = Cipher.getInstance("AES/CBC/NoPadding");
      // A 16-byte IV comes before the cipher text.
      vCipher.init(Cipher.DECRYPT_MODE, vKey, new IvParameterSpec(pData, 0, 16));
      // Example: 20 plain bytes are padded to 32, and the last byte is 12, so 32 - 12 = 20 bytes
      // are kept.
      byte[] vPlain = vCipher.doFinal(pData, 16, pData.length - 16);
      // XML Encryption padding: the last byte is the length of the padding.
      return Arrays.copyOf(vPlain, vPlain.length - (vPlain[vPlain.length - 1] & 0xFF));
    }
    throw new IllegalStateException("Data encryption algorithm not supported: " + pAlgo);
  }

  static String algorithm(Element pElt) {
    Element vMethod = DomKt.firstElt(pElt, "EncryptionMethod", XMLNS_XENC);
    if (vMethod == null) throw new IllegalStateException("No EncryptionMethod in " + pElt.getLocalName());
    // A missing Algorithm attribute matches no supported algorithm, and the decryption then
    // throws.
    return vMethod.getAttribute("Algorithm");
  }

  static byte[] cipherValue(Element pElt) {
    Element vValue = DomKt.firstElt(DomKt.firstElt(pElt, "CipherData", XMLNS_XENC), "CipherValue", XMLNS_XENC);
    if (vValue == null) throw new IllegalStateException("No CipherValue in " + pElt.getLocalName());
    // The text is trimmed and MIME-decoded, so whitespace and line breaks in it are ignored.
    return Base64.getMimeDecoder().decode(vValue.getTextContent().trim());
  }
}
