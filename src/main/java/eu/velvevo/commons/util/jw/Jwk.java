package eu.velvevo.commons.util.jw;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * JSON Web Key (RFC 7517): the public keys of a JWKS document.
 */
public class Jwk {

  /**
   * The public key of the JWK pJwk (its members as strings): RSA, from its modulus "n" and
   * exponent "e" (base64url). Other key types are refused (exception).
   */
  public static PublicKey parseJwPubliKey(Map<String, String> pJwk) throws Exception {
    if (!"RSA".equals(pJwk.get("kty"))) throw new IllegalArgumentException("Unsupported JWK key type: " + pJwk.get("kty"));
    Base64.Decoder vDecoder = Base64.getUrlDecoder();
    // Signum 1 reads the decoded bytes as an unsigned big-endian number, so a first byte with its
    // high bit set still gives a positive modulus or exponent.
    BigInteger vModulus = new BigInteger(1, vDecoder.decode(pJwk.get("n")));
    BigInteger vExponent = new BigInteger(1, vDecoder.decode(pJwk.get("e")));
    return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(vModulus, vExponent));
  }
}
