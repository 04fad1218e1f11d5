/*
 * Rewrites a url by replacing a text prefix of its external form. initFromXml must run first to
 * set both prefixes after ${...} substitution; rewrite then swaps oldPrefix for newPrefix, or
 * returns the same URL object.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Replaces the beginning of a url:
 * {@code <switchPrefixUrl oldPrefix="http://www.example.org/old/" newPrefix="https://www.example.org/new/"/>}
 * gives https://www.example.org/new/a.html for http://www.example.org/old/a.html. A url that does
 * not start with oldPrefix is kept.
 */
public class SwitchPrefixUrlRCRw implements IRewriteUrl {

  protected String fOldPrefix;

  protected String fNewPrefix;

  @Override
  public URL rewrite(URL pUrl) {
    String vUrl = pUrl.toExternalForm();
    if (!vUrl.startsWith(fOldPrefix)) return pUrl;
    try {
      return new URL(fNewPrefix + vUrl.substring(fOldPrefix.length()));
    } catch (MalformedURLException e) {
      // A newPrefix that yields a malformed url only fails here, at rewrite time, as an unchecked
      // wrapped exception.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pSaxHandler) {
    fOldPrefix = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("oldPrefix"), pSaxHandler.getContext());
    fNewPrefix = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("newPrefix"), pSaxHandler.getContext());
    // An empty oldPrefix passes this check and matches every url, so newPrefix is simply
    // prepended.
    if (fOldPrefix == null || fNewPrefix == null) throw new ScException("Attributes 'oldPrefix' and 'newPrefix' are needed on <" + pLocalName + ">.");
  }
}
