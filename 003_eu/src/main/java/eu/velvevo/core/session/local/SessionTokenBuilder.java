package eu.velvevo.core.session.local;

import java.security.SecureRandom;

/**
 * Constructeur de token.
 *
 */
public class SessionTokenBuilder {
  /**
   * Niveau de sécurité :<br/>
   * il s'agit simplement d'un multiplicateur du nombre de caractères aléatoires majuscules minuscules et chiffres chaque bloc de 4 caractères.
   */
  protected int fSecurityLevel;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * 62 symbols: digits, then uppercase, then lowercase letters.
   */
  public static char[] BASE = new char[62];
  static {
    int vOffset = 0;
    while (vOffset <= 9) {
      BASE[vOffset] = (char) ('0' + vOffset++);
    }
    for (int i = 0; i < 26; i++) {
      BASE[vOffset++] = (char) ('A' + i);
    }
    for (int i = 0; i < 26; i++) {
      BASE[vOffset++] = (char) ('a' + i);
    }
  }

  public SessionTokenBuilder(int pSecurityLevel) {
    fSecurityLevel = pSecurityLevel;
  }

  /**
   * Construire un nouveau token pour le compte de pAccount
   *
   * @param pAccount
   * @return le token, composé de caractères aléatoires suivis du compte.
   */
  public String newToken(String pAccount) {
    // Each security level adds 4 random characters, so level 4 gives a 16-character prefix
    // followed by the account name.
    StringBuilder vSb = new StringBuilder(12 + pAccount.length());
    for (int i = 0; i < fSecurityLevel; i++) {
      append4RandomChars(vSb);
    }
    vSb.append(pAccount);
    return vSb.toString();
  }

  public String extractAccountFromToken(String pToken) {
    // The prefix length is the security level times 4, e.g. 16 for level 4. A shorter token yields
    // null; a token of exactly that length yields an empty account.
    int vLen = (fSecurityLevel << 2); // 4 premiers char de bruits par niveau de sécurité
    if (pToken == null || pToken.length() < vLen)
      return null;
    else
      return pToken.substring(vLen);
  }

  /**
   * Four base-62 digits are taken from one non-negative random int. Since 62^4 is well below 2^31,
   * the last digit stays in range.
   */
  protected void append4RandomChars(StringBuilder pSb) {
    int vBase = BASE.length;
    // Masque du bit de signe : Math.abs(Integer.MIN_VALUE) resterait négatif.
    int vR = RANDOM.nextInt() & Integer.MAX_VALUE;
    pSb.append(BASE[vR % (vBase)]);
    vR = vR / vBase;
    pSb.append(BASE[vR % (vBase)]);
    vR = vR / vBase;
    pSb.append(BASE[vR % (vBase)]);
    vR = vR / vBase;
    pSb.append(BASE[vR % (vBase)]);
  }

}
