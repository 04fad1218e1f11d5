/*
 * Keeps what one generator run collects: caller properties, the skin map, and a trace list that
 * addTrace appends to under a lock, which subclasses read to derive a status. Paths are resolved
 * against an agent's source node and wrapped in XxxUri, which getSourceFromXxxUri unwraps,
 * returning the node only when its content status is positive.
 */
package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.wsp.agt.AgtWspBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of the generators: the properties, skins and traces of a run. */
public abstract class GeneratorBase implements IGenerator {

  /** One trace of a run. */
  public static class Trace {
    public final ILogMsg.LogType fType;
    public final String fMsg;

    public Trace(ILogMsg.LogType pType, String pMsg) {
      fType = pType;
      fMsg = pMsg;
    }
  }

  /** A path resolved to a node (that may not exist). */
  protected static class XxxUri implements IXxxUri {
    protected final ISrcNode fNode;

    public XxxUri(ISrcNode pNode) {
      fNode = pNode;
    }
  }

  protected Map<String, Object> fProps = new HashMap<>();
  protected Map<String, ? extends ISkin> fSkins;
  protected List<Trace> fTraces = new ArrayList<>();

  /**
   * A file name keeping only its last extension: the dots before it become '_' ("a.b.html" gives
   * "a_b.html").
   */
  public static String transformNameWithOneExt(String pName) {
    int vLast = pName.lastIndexOf('.');
    // No dot, or only a leading dot as in ".htaccess", leaves the name unchanged.
    if (vLast <= 0) return pName;
    // For "a.b.c.html", vLast is 5, "a.b.c" becomes "a_b_c" and ".html" is appended.
    return pName.substring(0, vLast).replace('.', '_') + pName.substring(vLast);
  }

  @Override
  public void setProperty(String pKey, Object pValue) {
    fProps.put(pKey, pValue);
  }

  @Override
  public Object getProperty(String pKey) {
    return fProps.get(pKey);
  }

  @Override
  public void setMapSkins(Map<String, ? extends ISkin> pSkins) {
    fSkins = pSkins;
  }

  public Map<String, ? extends ISkin> getMapSkins() {
    return fSkins;
  }

  @Override
  public void addTrace(String pMsg, ILogMsg.LogType pType, Object... pArgs) {
    // fTraces can receive traces from several threads, hence the lock on the list itself.
    synchronized (fTraces) {
      // String.format is applied only when arguments are given, so a message containing '%' but no
      // arguments is stored as written.
      fTraces.add(new Trace(pType, pArgs != null && pArgs.length > 0 ? String.format(pMsg, pArgs) : pMsg));
    }
  }

  @Override
  public void addTrace(ILogMsg pMsg) {
    if (pMsg != null) addTrace(pMsg.readAsTextFormat(true), pMsg.getMsgType());
  }

  @Override
  public IXxxUri resolveXxxPath(String pPath, IAgtDialog pDialog, IAgent pAgent) throws Exception {
    // Only AgtWspBase agents carry a source node to resolve the path from.
    if (!(pAgent instanceof AgtWspBase)) throw new ScException("No source to resolve '" + pPath + "' from.");
    AgtWspBase vAgent = (AgtWspBase) pAgent;
    return new XxxUri(SrcFeaturePaths.findNodeByPath(vAgent.getSrc(), vAgent.resolveAlias(pPath), true));
  }

  @Override
  public ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IAgtDialog pDialog) throws Exception {
    // The cast requires pXxxUri to come from resolveXxxPath of this class; the node may not exist,
    // which the content status check below filters out.
    ISrcNode vNode = ((XxxUri) pXxxUri).fNode;
    return vNode != null && vNode.getContentStatus() > 0 ? vNode : null;
  }

  /** "/a b/index.html" gives "a%20b/index.html". */
  @Override
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    // The leading '/' is stripped so the encoded url is relative to the destination root.
    return HUrl.encodeUrl2(pDestUri.startsWith("/") ? pDestUri.substring(1) : pDestUri);
  }
}
