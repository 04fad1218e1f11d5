package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.ScException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes the passwords (PBKDF2 with HMAC-SHA256) into digests that the user stores keep.
 * <p>
 * A digest is a byte array: one version byte (1), the 16 bytes of the salt, then the 32 bytes of the
 * hash. The salt comes from the account and/or the creation date of the user when the hasher is
 * built to use them: the digest of a password is then always the same for a user (two digests can be
 * compared, or hashed into an authentication stamp). When it uses neither, each digest gets a new
 * random salt. The hash rules, a secret text of the configuration, are added to the salt of the hash
 * but not kept in the digest: a digest is only recognized by a hasher with the same rules.
 * </p>
 * Digests travel as text in Base64 ({@link #exportHashPassword(byte[])}, {@link #importHashPassword(Object)}).
 */
public class PasswordHasher {

  /**
   * compareDigestPassword refuses any digest whose first byte differs from this, so digests of
   * another layout are never mistaken for a match.
   */
  protected static final byte VERSION = 1;

  protected static final int SALT_LENGTH = 16;

  protected static final int HASH_LENGTH = 32;

  protected static final int ITERATIONS = 100000;

  /**
   * Shared by all hashers; it is used only when the salt comes from neither the account nor the
   * creation date.
   */
  protected static final SecureRandom sRandom = new SecureRandom();

  protected final boolean fSaltWithAccount;

  protected final boolean fSaltWithCreationDt;

  /**
   * Not final: setHashRules can replace it later, and every digest made with the old rules then
   * stops matching.
   */
  protected String fHashRules;

  /** A hasher whose salt comes from the account and the creation date. */
  public PasswordHasher() {
    // Fixed salt per user and no hash rules, so a password always gives the same digest for the
    // same account and creation date.
    this(true, true, null);
  }

  /**
   * @param pSaltWithAccount the salt comes from the account.
   * @param pSaltWithCreationDt the salt comes from the creation date of the user.
   * @param pHashRules secret text added to the salt, null for none.
   */
  public PasswordHasher(boolean pSaltWithAccount, boolean pSaltWithCreationDt, String pHashRules) {
    fSaltWithAccount = pSaltWithAccount;
    fSaltWithCreationDt = pSaltWithCreationDt;
    fHashRules = pHashRules;
  }

  /**
   * Sets the secret text added to the salt: the digests made before no longer match.
   */
  public void setHashRules(String pHashRules) {
    fHashRules = pHashRules;
  }

  /**
   * The digest of pPassword for the user pAccount created at pCreationDt (ms).
   */
  public byte[] digestPassword(String pPassword, String pAccount, long pCreationDt) {
    byte[] vSalt;
    if (fSaltWithAccount || fSaltWithCreationDt) {
      // The disabled parts are left empty but the '\n' stays between them, so the account alone
      // gives "bob\n" and the date alone gives "\n" followed by the date.
      String vSaltSrc = (fSaltWithAccount ? pAccount : "") + '\n' + (fSaltWithCreationDt ? Long.toString(pCreationDt) : "");
      try {
        // SHA-256 gives 32 bytes; only the first 16 are kept as the salt.
        vSalt = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(vSaltSrc.getBytes(StandardCharsets.UTF_8)), SALT_LENGTH);
      } catch (Exception e) {
        throw new ScException("Password salt failed.", e);
      }
    } else {
      vSalt = new byte[SALT_LENGTH];
      sRandom.nextBytes(vSalt);
    }
    // 1 + 16 + 32 = 49 bytes; exportHashPassword turns them into 68 Base64 chars with no padding,
    // since 49 bytes make 17 groups of 3 bytes or fewer.
    byte[] vResult = new byte[1 + SALT_LENGTH + HASH_LENGTH];
    vResult[0] = VERSION;
    System.arraycopy(vSalt, 0, vResult, 1, SALT_LENGTH);
    // pPassword must not be null, because xHash calls toCharArray on it.
    System.arraycopy(xHash(pPassword, vSalt), 0, vResult, 1 + SALT_LENGTH, HASH_LENGTH);
    return vResult;
  }

  /**
   * @return true if pDigest is the digest of pPassword for the user pAccount created at
   *         pCreationDt; false if not, or if pDigest is null or not a digest.
   */
  public boolean compareDigestPassword(String pPassword, String pAccount, long pCreationDt, byte[] pDigest) {
    // Anything other than exactly 49 bytes starting with VERSION returns false before any hashing
    // is done.
    if (pPassword == null || pDigest == null || pDigest.length != 1 + SALT_LENGTH + HASH_LENGTH || pDigest[0] != VERSION)
      return false;
    // The salt is read back from the digest, so digests with random salts verify as well; pAccount
    // and pCreationDt play no part in this check.
    byte[] vSalt = Arrays.copyOfRange(pDigest, 1, 1 + SALT_LENGTH);
    // isEqual compares every byte whatever the first difference, so the time taken does not show
    // how much of the hash matched.
    return MessageDigest.isEqual(xHash(pPassword, vSalt), Arrays.copyOfRange(pDigest, 1 + SALT_LENGTH, pDigest.length));
  }

  /**
   * The hash rules go after the salt. Null rules and empty rules both leave the salt as it is, so
   * they give the same hashes.
   */
  protected byte[] xHash(String pPassword, byte[] pSalt) {
    byte[] vSalt = pSalt;
    if (fHashRules != null && !fHashRules.isEmpty()) {
      byte[] vRules = fHashRules.getBytes(StandardCharsets.UTF_8);
      vSalt = Arrays.copyOf(pSalt, pSalt.length + vRules.length);
      System.arraycopy(vRules, 0, vSalt, pSalt.length, vRules.length);
    }
    // The key length is given in bits: 32 * 8 = 256 bits, which is the HASH_LENGTH bytes copied
    // into the digest.
    PBEKeySpec vSpec = new PBEKeySpec(pPassword.toCharArray(), vSalt, ITERATIONS, HASH_LENGTH * 8);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(vSpec).getEncoded();
    } catch (Exception e) {
      throw new ScException("Password hash failed.", e);
    } finally {
      // This runs in finally, so the spec's copy of the password chars is cleared even when the
      // key factory fails.
      vSpec.clearPassword();
    }
  }

  /** The text form (Base64) of a digest; null for null. */
  public static String exportHashPassword(byte[] pDigest) {
    // This uses the standard alphabet with '=' padding, which is what importHashPassword decodes.
    return pDigest != null ? Base64.getEncoder().encodeToString(pDigest) : null;
  }

  /**
   * A digest from its text form (see {@link #exportHashPassword(byte[])}), or pDigest itself if it
   * is a byte array; null for null.
   */
  public static byte[] importHashPassword(Object pDigest) {
    if (pDigest == null) return null;
    // A byte array is returned as it is, so the caller shares it with pDigest.
    if (pDigest instanceof byte[]) return (byte[]) pDigest;
    // This is java.util.Base64, whose basic decoder throws IllegalArgumentException on whitespace
    // inside the text or on URL-safe chars; only the whitespace around the text is trimmed.
    return Base64.getDecoder().decode(pDigest.toString().trim());
  }
}
