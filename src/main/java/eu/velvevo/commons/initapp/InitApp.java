package eu.velvevo.commons.initapp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;

/**
 * Default application initialisation: reads a static init file setting system properties and log
 * outputs.
 *
 * <pre>
 * &lt;initApp&gt;
 *   &lt;!-- value: the text, where ${name} refers to a property set before --&gt;
 *   &lt;systemProp key="public.url" value="http://${host.name}:8080"/&gt;
 *   &lt;!-- path: a file path, relative to the folder of this file --&gt;
 *   &lt;systemProp key="data.dir" path="../data"/&gt;
 *   &lt;!-- adds a log output; append="false" empties the file first (default true) --&gt;
 *   &lt;logFile path="../logs/app.log" append="true"/&gt;
 * &lt;/initApp&gt;
 * </pre>
 *
 * Elements are applied in order. The framework properties read by {@link ScFramework} are system
 * properties too.
 */
public class InitApp extends InitAppBase {

  public static final String TAG_ROOT = "initApp";
  public static final String TAG_SYSTEMPROP = "systemProp";
  public static final String TAG_LOGFILE = "logFile";

  @Override
  protected void xStartRoot(String pLocalName, Attributes pAttributes) throws Exception {
    if (!TAG_ROOT.equals(pLocalName)) throw new ScException("Root element of an init file must be <" + TAG_ROOT + ">, not <" + pLocalName + ">.");
  }

  @Override
  protected void xStartElement(String pLocalName, Attributes pAttributes) throws Exception {
    if (TAG_SYSTEMPROP.equals(pLocalName)) {
      String vKey = pAttributes.getValue("key");
      if (vKey == null || vKey.length() == 0) throw new ScException("<" + TAG_SYSTEMPROP + "> without key.");
      String vPath = pAttributes.getValue("path");
      String vValue;
      if (vPath != null) {
        // Properties are replaced before the path is resolved, so a path may start from a property
        // such as ${data.dir}.
        vValue = resolvePath(SystemPropsParser.replaceProps(vPath)).getPath();
      } else {
        // The value is used only when there is no path attribute; path wins when both are given.
        vValue = SystemPropsParser.replaceProps(pAttributes.getValue("value"));
      }
      // The property is set at once, so later elements can refer to it with ${key}.
      SystemProps.setProperty(vKey, vValue);
    } else if (TAG_LOGFILE.equals(pLocalName)) {
      String vPath = pAttributes.getValue("path");
      if (vPath == null) throw new ScException("<" + TAG_LOGFILE + "> without path.");
      File vFile = resolvePath(SystemPropsParser.replaceProps(vPath));
      File vParent = vFile.getParentFile();
      if (vParent != null) vParent.mkdirs();
      // Only the exact text "false" empties the file. Any other value, or no value, appends.
      boolean vAppend = !"false".equals(pAttributes.getValue("append"));
      // Autoflush is on, so each println reaches the file as it is logged.
      LogMgr.subscribeAsString(new PrintStream(new FileOutputStream(vFile, vAppend), true, StandardCharsets.UTF_8), true);
    } else {
      // An unknown element fails the whole init instead of being ignored.
      throw new ScException("Unknown element <" + pLocalName + "> in init file.");
    }
  }

}
