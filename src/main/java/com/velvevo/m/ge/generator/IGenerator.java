package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;

import java.util.Map;

/** A generator: properties given by its caller, skins, and the traces of its run. */
public interface IGenerator {

  /**
   * GeneratorStatic records the String values in the file of the last generation and skips the
   * others.
   */
  void setProperty(String pKey, Object pValue);

  /**
   * null when the key was never set.
   */
  Object getProperty(String pKey);

  /** The skins the generator may use, by code. */
  void setMapSkins(Map<String, ? extends ISkin> pSkins);

  /** Adds a trace of the run: pMsg formatted with pArgs (String.format). */
  void addTrace(String pMsg, ILogMsg.LogType pType, Object... pArgs);

  /** Adds an error message as a trace of the run. */
  void addTrace(ILogMsg pMsg);

  /** pPath (relative to the source of pAgent, with its aliases) resolved for getSourceFromXxxUri. */
  IXxxUri resolveXxxPath(String pPath, IAgtDialog pDialog, IAgent pAgent) throws Exception;

  /** The source pXxxUri points at, null if there is none. */
  ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IAgtDialog pDialog) throws Exception;

  /** The url of the dest uri pDestUri, relative to the root of the destination. */
  String resolveDestUri2DestUrl(String pDestUri) throws Exception;
}
