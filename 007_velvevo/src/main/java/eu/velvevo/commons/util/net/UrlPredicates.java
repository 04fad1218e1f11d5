/*
 * Builds URL predicates from XML attributes and holds the three kinds of matcher they produce.
 * parseUrlFilter reads a SAX attribute set and substitutes properties in each value through
 * replaceSystemProps. It returns one of four things: an exact-prefix UrlMatcher when a "url"
 * attribute is present; a UrlFuzzyMatcher for protocol, host, port and path rules; an
 * InetAddrMatcher for rules on the resolved addresses, or both of these joined by a PredicateAnd;
 * or PREDICATE_TRUE when no attribute is given. Each matcher is configured through chained setters
 * that return the instance, and its toString renders the configured rules.
 */
package eu.velvevo.commons.util.net;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class UrlPredicates {
  
  /**
   * Matches a URL against one template: protocol, host and port must be equal, and when the
   * template has a non-empty path the URL path must start with it.
   */
  public static class UrlMatcher implements IPredicate<URL> {
    protected URL fTemplate;
    
    @Override
    public boolean match(URL pUrl) {
      boolean vResult = pUrl.getProtocol().equals(fTemplate.getProtocol()) && pUrl.getHost().equals(fTemplate.getHost()) && pUrl.getPort() == fTemplate.getPort();
      // An empty template path matches any path. The test is a plain string prefix, so template
      // path "/api" accepts "/api/v1" and also "/apix".
      if (vResult && fTemplate.getPath().length() > 0) {
        vResult = pUrl.getPath().startsWith(fTemplate.getPath());
      }
      return vResult;
    }
    
    public UrlMatcher setTemplate(URL pTemplate) {
      fTemplate = pTemplate;
      return this;
    }
    
    @Override
    public String toString() {
      // setTemplate must have been called first, since fTemplate is read directly.
      return fTemplate.toString();
    }
  }
  
  /**
   * Checks a URL against optional rules. Each rule left unset (a null pattern or protocol array, a
   * negative port bound) accepts everything, and the URL matches only when every set rule passes.
   */
  public static class UrlFuzzyMatcher implements IPredicate<URL> {
    protected String[] fProtocols;
    protected Pattern fDomainPattern;
    /**
     * Both bounds are inclusive, and -1 means no bound on that side.
     */
    protected int fMinPort = -1;
    protected int fMaxPort = -1;
    protected Pattern fPathPattern;
    
    @Override
    public boolean match(URL pUrl) {
      // Le port
      if (fMinPort >= 0 && pUrl.getPort() < fMinPort) {
        return false;
      }
      if (fMaxPort >= 0 && pUrl.getPort() > fMaxPort) {
        return false;
      }
      
      // Le domain
      if (fDomainPattern != null && !fDomainPattern.matcher(pUrl.getHost()).matches()) {
        // The host must match the domain pattern as a whole, because matches is used rather than
        // find.
        return false;
      }
      
      // Les protocoles autorisés
      if (fProtocols != null) {
        // The URL protocol is compared with equals against the entries lowercased by setProtocols,
        // and the URL is rejected when none is equal.
        String vP = pUrl.getProtocol();
        boolean vOk = false;
        for (String vProtocol : fProtocols) {
          if (vProtocol.equals(vP)) {
            vOk = true;
            break;
          }
        }
        if (!vOk) {
          return false;
        }
      }
      
      // Enfin le path de l'url si défini
      if (fPathPattern != null && !fPathPattern.matcher(pUrl.getPath()).matches()) {
        // The path from getPath, which excludes the query, must match the pattern in full.
        return false;
      }
      return true;
    }
    
    /**
     * Keeps the given array itself and lowercases its entries in place, so the caller's array
     * changes too.
     */
    public UrlFuzzyMatcher setProtocols(String[] pProtocols) {
      fProtocols = pProtocols;
      for (int i = 0; i < pProtocols.length; i++) {
        pProtocols[i] = pProtocols[i].toLowerCase();
      }
      return this;
    }
    
    public UrlFuzzyMatcher setDomainPattern(Pattern pDomainPattern) {
      fDomainPattern = pDomainPattern;
      return this;
    }
    
    /**
     * Port minimum autorisé (compris).
     */
    public UrlFuzzyMatcher setMinPort(int pMinPort) {
      fMinPort = pMinPort;
      return this;
    }
    
    /**
     * Pport maximum autorisé (compris).
     */
    public UrlFuzzyMatcher setMaxPort(int pMaxPort) {
      fMaxPort = pMaxPort;
      return this;
    }
    
    /**
     * Sets both inclusive bounds to one value, so only that exact port passes; a later call to
     * setMinPort or setMaxPort widens one side again.
     */
    public UrlFuzzyMatcher setPort(int pPort) {
      fMinPort = pPort;
      fMaxPort = pPort;
      return this;
    }
    
    public UrlFuzzyMatcher setPathPattern(Pattern pPathPattern) {
      fPathPattern = pPathPattern;
      return this;
    }
    
    @Override
    public String toString() {
      // Renders, for example, protocols {"http","https"}, domain "x\.org", port 443 and no path as
      // "[http,https,]://[x\.org]:443"; each protocol is followed by a comma.
      StringBuilder vSb = new StringBuilder();
      
      if (fProtocols == null) {
        vSb.append('*');
      } else {
        vSb.append('[');
        for (String vP : fProtocols) {
          vSb.append(vP).append(',');
        }
        vSb.append(']');
      }
      
      vSb.append("://[").append(fDomainPattern != null ? fDomainPattern.pattern() : "*").append("]:");
      
      if (fMaxPort < 0 && fMinPort < 0) {
        vSb.append('*');
      } else if (fMaxPort == fMinPort) {
        vSb.append(fMaxPort); 
      } else {
        vSb.append(fMinPort).append('-').append(fMaxPort);
      }
      
      if (fPathPattern != null) {
        vSb.append('[').append(fPathPattern.pattern()).append(']');
      }
     
      return vSb.toString();
    }
  }
  
  /**
   * Resolves the URL host and requires every returned address to pass each set rule: the loopback
   * flag, the private flag, and a full-match pattern on the textual address of its family. A null
   * field disables its rule.
   */
  public static class InetAddrMatcher implements IPredicate<URL> {
    protected Boolean fIpLocal;
    protected Boolean fIpPrivate;
    protected Pattern fIp4Pattern;
    protected Pattern fIp6Pattern;
    
    /**
     * Private here means InetAddress.isSiteLocalAddress: the IPv4 10/8, 172.16/12 and 192.168/16
     * ranges and IPv6 fec0::/10.
     */
    public static boolean isPrivateAddr(InetAddress pAddr) {
      // TODO Implémenter toutes les autres plages...
      return pAddr.isSiteLocalAddress();
    }
    
    @Override
    public boolean match(URL pUrl) {
      try {
        InetAddress[] vAddrs = InetAddress.getAllByName(pUrl.getHost());
        for (InetAddress vAddr : vAddrs) {
          if (fIpLocal != null && vAddr.isLoopbackAddress() != fIpLocal) {
            return false;
          }
          if (fIpPrivate != null && isPrivateAddr(vAddr) != fIpPrivate) {
            return false;
          }
          String vIp = vAddr.getHostAddress();
          // Each pattern applies only to addresses of its own family, so an IPv4 address passes
          // this step when only fIp6Pattern is set.
          if (fIp4Pattern != null && vAddr instanceof Inet4Address) {
            if (!fIp4Pattern.matcher(vIp).matches()) {
              return false;
            }
          } else if (fIp6Pattern != null && (vAddr instanceof Inet6Address) && !fIp6Pattern.matcher(vIp).matches()) {
            return false;
          }
        }
        return true;
      } catch (UnknownHostException e) {
        // fail resolution -> ok (ToDo vraie échec de résolution dns???)
      }
      return true;
    }
    
    public InetAddrMatcher setIpLocal(Boolean pIpLocal) {
      fIpLocal = pIpLocal;
      return this;
    }
    
    public InetAddrMatcher setIpPrivate(Boolean pIpPrivate) {
      fIpPrivate = pIpPrivate;
      return this;
    }
    
    public InetAddrMatcher setIp4Pattern(Pattern pIp4Pattern) {
      fIp4Pattern = pIp4Pattern;
      return this;
    }
    
    public InetAddrMatcher setIp6Pattern(Pattern pIp6Pattern) {
      fIp6Pattern = pIp6Pattern;
      return this;
    }
    
    @Override
    public String toString() {
      StringBuilder vSb = new StringBuilder();
      vSb.append('[');
      if (fIpLocal != null) {
        vSb.append("ipLocal=").append(fIpLocal).append(' ');
      }
      if (fIpPrivate != null) {
        vSb.append("ipPrivate=").append(fIpPrivate).append(' ');
      }
      if (fIp4Pattern != null) {
        vSb.append("ip4=/").append(fIp4Pattern.pattern()).append("/ ");
      }
      if (fIp6Pattern != null) {
        vSb.append("ip6=/").append(fIp6Pattern.pattern()).append("/ ");
      }
      vSb.append(']');
      return vSb.toString();
    }
  }
  
  public static IPredicate<URL> parseUrlFilter(Attributes pAtts, Map<String, Object> pContextualProps) {
    try {
      String vUrl = pAtts.getValue("url");
      // A "url" attribute wins, and the remaining attributes are then not read.
      if (vUrl != null) {
        return new UrlMatcher().setTemplate(new URL(replaceSystemProps(vUrl, pContextualProps)));
      }
      
      IPredicate<URL> vResult = null;
      
      // Propriété specifiant un pattern d'acces aux route.
      String vProtocols = replaceSystemProps(pAtts.getValue("protocols"), pContextualProps);
      String vDomain = replaceSystemProps(pAtts.getValue("domainPattern"), pContextualProps);
      String vMinPort = replaceSystemProps(pAtts.getValue("minPort"), pContextualProps);
      String vMaxPort = replaceSystemProps(pAtts.getValue("maxPort"), pContextualProps);
      String vPort = replaceSystemProps(pAtts.getValue("port"), pContextualProps);
      String vPath = replaceSystemProps(pAtts.getValue("pathPattern"), pContextualProps);
      // The fuzzy matcher is created only if at least one of its attributes is still non-blank
      // after substitution.
      if (vProtocols != null || vDomain != null || vMinPort != null || vMaxPort != null || vPort != null || vPath != null) {
        UrlFuzzyMatcher vMatcher = new UrlFuzzyMatcher();
        vResult = vMatcher;
        if (vProtocols != null) {
          vMatcher.setProtocols(ObjectConverter.getStringList(vProtocols));
        }
        if (vDomain != null) {
          // The domain pattern is case-insensitive, unlike the path and IP patterns.
          vMatcher.setDomainPattern(Pattern.compile(vDomain, Pattern.CASE_INSENSITIVE));
        }
        if (vMinPort != null) {
          vMatcher.setMinPort(ObjectConverter.getInt(vMinPort, -1));
        }
        if (vMaxPort != null) {
          vMatcher.setMaxPort(ObjectConverter.getInt(vMaxPort, -1));
        }
        // Port attributes are applied in the order min, max, port, so "port" overrides both bounds
        // when present.
        if (vPort != null) {
          vMatcher.setPort(ObjectConverter.getInt(vPort, -1));
        }
        if (vPath != null) {
          vMatcher.setPathPattern(Pattern.compile(vPath));
        }
      }

      String vIpLocal = replaceSystemProps(pAtts.getValue("ipLocal"), pContextualProps);
      String vIpPrivate = replaceSystemProps(pAtts.getValue("ipPrivate"), pContextualProps);
      String vIp4Pattern = replaceSystemProps(pAtts.getValue("ip4Pattern"), pContextualProps);
      String vIp6Pattern = replaceSystemProps(pAtts.getValue("ip6Pattern"), pContextualProps);
      if (vIpLocal != null || vIpPrivate != null || vIp4Pattern != null || vIp6Pattern != null) {
        UrlPredicates.InetAddrMatcher vMatcher = new UrlPredicates.InetAddrMatcher();
        // The InetAddrMatcher is put into the result before its setters run; this works because
        // the same instance is configured afterwards.
        if (vResult == null) {
          vResult = vMatcher;
        } else {
          PredicateUtils.PredicateAnd<URL> vAnd = new PredicateUtils.PredicateAnd<>(2);
          vAnd.add(vResult);
          vAnd.add(vMatcher);
          vResult = vAnd;
        }
        if (vIpLocal != null) {
          vMatcher.setIpLocal(Options.isTrue(vIpLocal));
        }
        if (vIpPrivate != null) {
          vMatcher.setIpPrivate(Options.isTrue(vIpPrivate));
        }
        if (vIp4Pattern != null) {
          vMatcher.setIp4Pattern(Pattern.compile(vIp4Pattern));
        }
        if (vIp6Pattern != null) {
          vMatcher.setIp6Pattern(Pattern.compile(vIp6Pattern));
        }
      }
      
      // With no attribute set, every URL is accepted.
      return vResult != null ? vResult : (IPredicate<URL>) IPredicate.PREDICATE_TRUE;
    } catch (Exception e) {
      // Failures such as a malformed url or an invalid regular expression reach the caller wrapped
      // by TunneledException.
      throw TunneledException.wrap(e);
    }
  }
  
  protected static String replaceSystemProps(String pValue, Map<String, Object> pContextualProps) {
    if (pValue == null) {
      return null;
    }
    // A value that is blank after substitution and trimming comes back as null, so an attribute
    // like ipLocal="  " counts as absent.
    String vResult = SystemPropsParser.replaceProps(pValue, pContextualProps).trim();
    return vResult.length() == 0 ? null : vResult;
  }
}
