/*
 * Runs source text through JavaScript tokenizer scripts inside a pooled javax.script engine, which
 * call back into a Java ICodeHandler. parseCode takes an engine from one of two pools: a shared
 * default pool whose engines preload the bundled scripts, or a pool per URI whose engines load
 * codeMirror.js plus the script at that URI. It binds the inputs as engine-scope globals,
 * evaluates a parseText call, and hands the engine back to the pool it came from in a finally
 * block. Pool access is synchronized on this instance, so an idle engine goes to only one caller,
 * while script evaluation itself runs outside the lock.
 */
package eu.velvevo.transform.codeparser.jre;

import eu.velvevo.transform.codeparser.ICodeHandler;
import eu.velvevo.transform.codeparser.ICodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class NativeCodeParser implements ICodeParser {

  /**
   * Caps the default pool: an engine goes back only while the pool holds at most this many, so up
   * to sMaxPoolSize + 1 idle engines (7 by default) stay cached; being public and static, a change
   * affects every instance.
   */
  public static int sMaxPoolSize = 6;

  protected List<ScriptEngine> fDefaultPool = new ArrayList<ScriptEngine>();
  /**
   * Created lazily on the first custom-mode request; each key is a mode-script URI with its own
   * list of idle engines, since an engine holds only the one custom script it loaded.
   */
  protected Map<URI, List<ScriptEngine>> fMapCustomPool;

  @Override
  public void parseCode(String pSrc, ICodeHandler pTokenHandler, String pSrcMimeType, String pJsonOptions, URI pCustomCmMode, long pMaxLines)
      throws Exception {
    // The pool is chosen by whether pCustomCmMode is null, and the finally block repeats the same
    // test so the engine returns to the pool it came from.
    ScriptEngine vEngine = pCustomCmMode == null ? popDefaultScriptEngine() : popCustomScriptEngine(pCustomCmMode);
    Bindings vBindings = vEngine.getBindings(ScriptContext.ENGINE_SCOPE);
    try {
      vBindings.put("pText", pSrc);
      vBindings.put("pMimeType", pSrcMimeType);
      vBindings.put("pJsonOptions", pJsonOptions);
      vBindings.put("pTokenHandler", pTokenHandler);
      vBindings.put("pMaxLines", pMaxLines);

      // The global names in this call must match the binding keys set above; parseText has to be
      // defined by one of the scripts loaded into the engine.
      vEngine.eval("parseText(pText, pMimeType, pJsonOptions, pTokenHandler, pMaxLines);");
    } finally {
      if (pCustomCmMode == null) {
        freeDefaultScriptEngine(vEngine);
      } else {
        freeCustomScriptEngine(vEngine, pCustomCmMode);
      }
      vBindings.remove("tokenHandler");
    }
  }

  protected synchronized ScriptEngine popDefaultScriptEngine() throws Exception {
    // Reuses the most recently freed engine (last in, first out); otherwise builds a new one,
    // evaluating codeMirror.js first and then each language script in the listed order.
    if (fDefaultPool.size() > 0) { return fDefaultPool.remove(fDefaultPool.size() - 1); }

    ScriptEngine vEngine = new ScriptEngineManager().getEngineByName("javascript");
    loadJsFromRes(vEngine, "codeMirror.js");
    loadJsFromRes(vEngine, "clike.js");
    loadJsFromRes(vEngine, "cmake.js");
    loadJsFromRes(vEngine, "css.js");
    loadJsFromRes(vEngine, "diff.js");
    loadJsFromRes(vEngine, "dockerfile.js");
    loadJsFromRes(vEngine, "dtd.js");
    loadJsFromRes(vEngine, "htmlmixed.js");
    loadJsFromRes(vEngine, "javascript.js");
    loadJsFromRes(vEngine, "jsx.js");
    loadJsFromRes(vEngine, "markdown.js");
    loadJsFromRes(vEngine, "mathematica.js");
    loadJsFromRes(vEngine, "nginx.js");
    loadJsFromRes(vEngine, "octave.js");
    loadJsFromRes(vEngine, "perl.js");
    loadJsFromRes(vEngine, "php.js");
    loadJsFromRes(vEngine, "properties.js");
    loadJsFromRes(vEngine, "python.js");
    loadJsFromRes(vEngine, "ruby.js");
    loadJsFromRes(vEngine, "shell.js");
    loadJsFromRes(vEngine, "sql.js");
    loadJsFromRes(vEngine, "stex.js");
    loadJsFromRes(vEngine, "vb.js");
    loadJsFromRes(vEngine, "xml.js");
    loadJsFromRes(vEngine, "yaml.js");
    return vEngine;
  }

  protected synchronized void freeDefaultScriptEngine(ScriptEngine pEngine) {
    if (fDefaultPool.size() > sMaxPoolSize) { return; }
    fDefaultPool.add(pEngine);
  }

  protected synchronized ScriptEngine popCustomScriptEngine(URI pCustomModePath) throws Exception {
    if (fMapCustomPool == null) {
      fMapCustomPool = new HashMap<>();
    }
    List<ScriptEngine> vPool = fMapCustomPool.get(pCustomModePath);
    if (vPool != null) {
      // An existing but empty list falls through to build a new engine; a missing list is
      // registered now so that freeCustomScriptEngine finds it later.
      if (vPool.size() > 0) {
        return vPool.remove(vPool.size() - 1);
      }
    } else {
      vPool = new ArrayList<>();
      fMapCustomPool.put(pCustomModePath, vPool);
    }
    ScriptEngine vEngine = new ScriptEngineManager().getEngineByName("javascript");
    loadJsFromRes(vEngine, "codeMirror.js");
    // The mode script is fetched from the URI each time a new engine is built, and it is read with
    // the platform default charset because InputStreamReader is given none.
    InputStream vIn = pCustomModePath.toURL().openConnection().getInputStream();
    try {
      Reader vReader = new InputStreamReader(vIn);
      vEngine.eval(vReader);
    } finally {
      vIn.close();
    }
    return vEngine;
  }

  protected synchronized void freeCustomScriptEngine(ScriptEngine pEngine, URI pCustomModePath) {
    // An engine whose URI has no registered list is not kept; this list has no size check like the
    // default pool's.
    List<ScriptEngine> vPool = fMapCustomPool.get(pCustomModePath);
    if (vPool == null) { return; }
    vPool.add(pEngine);
  }

  protected void loadJsFromRes(ScriptEngine pEngine, String pPathRes) throws ScriptException, IOException {
    // The name has no leading slash, so it resolves relative to the package of the runtime class;
    // the reader uses the platform default charset.
    Reader vReader = new InputStreamReader(getClass().getResourceAsStream(pPathRes));
    try {
      pEngine.eval(vReader);
    } finally {
      vReader.close();
    }
  }

}
