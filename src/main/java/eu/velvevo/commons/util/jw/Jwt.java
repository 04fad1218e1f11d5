package eu.velvevo.commons.util.jw;

import eu.velvevo.commons.syntax.json.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

/**
 * JSON Web Token (RFC 7519) in its signed compact form (JWS, RFC 7515):
 * <code>base64url(header).base64url(claims).base64url(signature)</code>. Its claims are read with
 * {@link #getBody()}; trust them only after {@link #checkSignature(PublicKey)}.
 */
public class Jwt {

  protected final String fSigningInput;

  protected final byte[] fSignature;

  protected final Map<String, Object> fHeader;

  protected final Map<String, Object> fBody;

  protected Jwt(String pSigningInput, byte[] pSignature, Map<String, Object> pHeader, Map<String, Object> pBody) {
    fSigningInput = pSigningInput;
    fSignature = pSignature;
    fHeader = pHeader;
    fBody = pBody;
  }

  /**
   * The token pToken, its signature not checked.
   *
   * @throws IllegalArgumentException if pToken is not a compact JWS with JSON header and claims.
   */
  @SuppressWarnings("unchecked")
  public static Jwt parse(String pToken) {
    // Limit -1 keeps empty trailing parts, so "a.b." gives three parts with an empty signature
    // while "a.b" is refused. A null token gives zero parts and is refused too.
    String[] vParts = pToken == null ? new String[0] : pToken.split("\\.", -1);
    if (vParts.length != 3) throw new IllegalArgumentException("Not a signed JWT (header.claims.signature).");
    Base64.Decoder vDecoder = Base64.getUrlDecoder();
    JsonParser vParser = new JsonParser();
    Object vHeader = vParser.parseValue(new String(vDecoder.decode(vParts[0]), StandardCharsets.UTF_8));
    Object vBody = vParser.parseValue(new String(vDecoder.decode(vParts[1]), StandardCharsets.UTF_8));
    if (!(vHeader instanceof Map) || !(vBody instanceof Map)) throw new IllegalArgumentException("JWT header or claims not a JSON object.");
    // The signing input is the two encoded parts exactly as received. The signature covers these
    // characters, not the JSON re-encoded.
    return new Jwt(vParts[0] + '.' + vParts[1], vDecoder.decode(vParts[2]), (Map<String, Object>) vHeader, (Map<String, Object>) vBody);
  }

  /** The "kid" of the header: the id of the key that signed the token, or null. */
  public String getKeyId() {
    Object vKid = fHeader.get("kid");
    return vKid != null ? vKid.toString() : null;
  }

  /** The claims of the token. */
  public Map<String, Object> getBody() {
    return fBody;
  }

  /**
   * Checks the signature with pKey, for the algorithm of the header: RS256, RS384 or RS512 (RSA
   * PKCS#1 v1.5). Throws if pKey is null, the algorithm another one (e.g. "none") or the signature
   * wrong.
   */
  public void checkSignature(PublicKey pKey) throws Exception {
    // A key id with no matching key must not let the token through, so it fails here.
    if (pKey == null) throw new SecurityException("No key to check the JWT signature (kid " + getKeyId() + ").");
    Object vAlg = fHeader.get("alg");
    String vJavaAlg;
    // The header chooses the algorithm, but only these three RSA ones are accepted. "none", HMAC
    // or any other value throws instead of being checked some other way.
    if ("RS256".equals(vAlg)) vJavaAlg = "SHA256withRSA";
    else if ("RS384".equals(vAlg)) vJavaAlg = "SHA384withRSA";
    else if ("RS512".equals(vAlg)) vJavaAlg = "SHA512withRSA";
    else throw new SecurityException("Unsupported JWT signature algorithm: " + vAlg);
    Signature vSignature = Signature.getInstance(vJavaAlg);
    vSignature.initVerify(pKey);
    // Base64url text is plain ASCII, so these bytes are the ones that were signed.
    vSignature.update(fSigningInput.getBytes(StandardCharsets.US_ASCII));
    if (!vSignature.verify(fSignature)) throw new SecurityException("Invalid JWT signature.");
  }
}
