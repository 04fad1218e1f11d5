package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

/**
 * A cookie to set on a response. Unlike javax.servlet.http.Cookie it carries the SameSite
 * attribute: it is written as a raw Set-Cookie header.
 */
public class WebCookie {

  /**
   * Values of the SameSite attribute.
   */
  public enum ESameSite {
    /**
     * Constant names are lower case; fHeaderValue keeps the case written in the Set-Cookie header.
     */
    strict("Strict"), lax("Lax"), none("None");

    protected final String fHeaderValue;

    ESameSite(String pHeaderValue) {
      fHeaderValue = pHeaderValue;
    }

    /**
     * Case is ignored ("Lax", "lax"). Null or empty gives null: no SameSite attribute is written.
     */
    public static ESameSite get(String pValue) {
      if (pValue == null || pValue.isEmpty())
        return null;
      for (ESameSite vVal : values()) {
        if (vVal.fHeaderValue.equalsIgnoreCase(pValue))
          return vVal;
      }
      // Any other value is a configuration error rather than a cookie sent without SameSite.
      throw new ScException("Unknown sameSite value: '" + pValue + "'");
    }
  }

  protected final String fName;
  protected String fValue;
  protected String fDomain;
  protected String fPath;
  protected boolean fSecure;
  /**
   * Null: no SameSite attribute is written.
   */
  protected ESameSite fSameSite;
  protected boolean fHttpOnly;
  /**
   * In seconds. Negative: session cookie (no Max-Age written); 0: the cookie is deleted.
   */
  protected int fMaxAge = -1;

  public WebCookie(String pName, String pValue) {
    fName = pName;
    fValue = pValue;
  }

  /**
   * Adds a Set-Cookie header, e.g.
   * <code>tk=abc; Max-Age=3600; Domain=example.com; Path=/s; Secure; HttpOnly; SameSite=Lax</code>.
   */
  public void addToResponse(HttpServletResponse pResp) {
    pResp.addHeader("Set-Cookie", toSetCookieHeader());
  }

  /**
   * Attributes come in a fixed order. The value is written as is, not encoded, so it must already
   * be valid in a cookie; a null value gives "name=".
   */
  protected String toSetCookieHeader() {
    StringBuilder vBuf = new StringBuilder(64);
    vBuf.append(fName).append('=');
    if (fValue != null)
      vBuf.append(fValue);
    // Max-Age 0 is written, so the browser drops the cookie; a negative value writes nothing.
    if (fMaxAge >= 0)
      vBuf.append("; Max-Age=").append(fMaxAge);
    if (fDomain != null)
      vBuf.append("; Domain=").append(fDomain);
    if (fPath != null)
      vBuf.append("; Path=").append(fPath);
    if (fSecure)
      vBuf.append("; Secure");
    if (fHttpOnly)
      vBuf.append("; HttpOnly");
    if (fSameSite != null)
      vBuf.append("; SameSite=").append(fSameSite.fHeaderValue);
    return vBuf.toString();
  }

  /**
   * Same name, domain and path: the browser keeps only one of them.
   */
  public boolean isSameCookie(WebCookie pOther) {
    // Domain and path are compared null-safe: two cookies that both lack a path are the same
    // cookie.
    return fName.equals(pOther.fName) && Objects.equals(fDomain, pOther.fDomain) && Objects.equals(fPath, pOther.fPath);
  }

  public String getName() {
    return fName;
  }

  public void setDomain(String pDomain) {
    fDomain = pDomain;
  }

  public void setPath(String pPath) {
    fPath = pPath;
  }

  public void setSecure(boolean pSecure) {
    fSecure = pSecure;
  }

  public void setSameSite(ESameSite pSameSite) {
    fSameSite = pSameSite;
  }

  public void setHttpOnly(boolean pHttpOnly) {
    fHttpOnly = pHttpOnly;
  }

  public void setMaxAge(int pMaxAge) {
    fMaxAge = pMaxAge;
  }

}
