package com.velvevo.m.ge.generator;

import eu.velvevo.commons.log.ILogMsg;

import java.util.Map;

/** A generator: properties given by its caller, skins, and the traces of its run. */
public interface IGenerator {

  void setProperty(String pKey, Object pValue);

  Object getProperty(String pKey);

  /** The skins the generator may use, by code. */
  void setMapSkins(Map<String, ? extends ISkin> pSkins);

  /** Adds a trace of the run: pMsg formatted with pArgs (String.format). */
  void addTrace(String pMsg, ILogMsg.LogType pType, Object... pArgs);

  /** Adds an error message as a trace of the run. */
  void addTrace(ILogMsg pMsg);
}
