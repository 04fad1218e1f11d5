/*
 * Holds one message's type, text, details, stack and parent link, and renders the chain of parents
 * as text, XML or JSON. Every walk along the parent links stops after MAX_DEPTH steps, so a chain
 * that loops back on itself still ends. The copy constructor lets LogMgr rebuild chains out of
 * copies without touching the messages attached to exceptions.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.util.IllegalFormatException;

/**
 * Standard log message. The text is formatted once, at construction, with String.format when
 * arguments are given (a text without arguments is kept as is, '%' included).
 */
public class LogMsg implements ILogMsg {

  /**
   * Bound of the parent chains walked, against cycles.
   */
  protected static final int MAX_DEPTH = 100;

  /**
   * Same-package code may set this to null after construction, as LogMgr.addMessage does to mean
   * "type of the message below"; LogMgr.peekMessage fills it in before handing out a chain.
   */
  protected LogType fMsgType;
  protected String fMessage;
  protected String fDetails;
  protected String fStackTrace;
  protected ILogMsg fParentMsg;

  /**
   * Error message, pArgs formatted in pMessage.
   */
  public LogMsg(String pMessage, Object... pArgs) {
    this(pMessage, LogType.Error, pArgs);
  }

  /**
   * A null pType means Error.
   */
  public LogMsg(String pMessage, LogType pType, Object... pArgs) {
    // Only a direct field write can leave the type null; the constructors always set one.
    fMsgType = pType != null ? pType : LogType.Error;
    fMessage = format(pMessage, pArgs);
  }

  /**
   * Copy of one message without its parent.
   */
  protected LogMsg(ILogMsg pMsg) {
    fMsgType = pMsg.getMsgType();
    fMessage = pMsg.getMessage();
    fDetails = pMsg.getDetails();
    fStackTrace = pMsg.getStackTrace();
  }

  /**
   * String.format(pMessage, pArgs) when pArgs is not empty. A bad pattern does not fail: the
   * arguments are then appended to the text.
   */
  public static String format(String pMessage, Object... pArgs) {
    // Without arguments the pattern is not parsed, so "100% done" is returned unchanged instead of
    // failing on the lone '%'.
    if (pArgs == null || pArgs.length == 0 || pMessage == null) return pMessage;
    try {
      return String.format(pMessage, pArgs);
    } catch (IllegalFormatException e) {
      // Example: format("Size %d", "x") fails on the conversion and gives "Size %d ; x".
      StringBuilder vBuf = new StringBuilder(pMessage);
      for (Object vArg : pArgs) vBuf.append(" ; ").append(vArg);
      return vBuf.toString();
    }
  }

  @Override
  public LogType getMsgType() {
    return fMsgType;
  }

  @Override
  public String getMessage() {
    return fMessage;
  }

  @Override
  public String getDetails() {
    return fDetails;
  }

  @Override
  public void setDetails(String pDetails) {
    fDetails = pDetails;
  }

  @Override
  public String getStackTrace() {
    return fStackTrace;
  }

  public void setStackTrace(String pStackTrace) {
    fStackTrace = pStackTrace;
  }

  @Override
  public ILogMsg getParentMsg() {
    return fParentMsg;
  }

  @Override
  public void setParentMsg(ILogMsg pParentMsg) {
    fParentMsg = pParentMsg;
  }

  @Override
  public ILogMsg getFirstAncestorMsg() {
    ILogMsg vMsg = this;
    // Example: for A -> B -> C this returns C; on a loop it returns whichever message the
    // hundredth step reaches.
    for (int i = 0; i < MAX_DEPTH && vMsg.getParentMsg() != null; i++) {
      vMsg = vMsg.getParentMsg();
    }
    return vMsg;
  }

  @Override
  public String readAsTextFormat(boolean pWithParents) {
    StringBuilder vBuf = new StringBuilder();
    ILogMsg vMsg = this;
    for (int i = 0; i < MAX_DEPTH && vMsg != null; i++) {
      // Example with a parent: "Error: cannot save\n> Warning: disk full", each parent starting
      // its own line with "> ".
      if (i > 0) vBuf.append("\n> ");
      vBuf.append(vMsg.getMsgType()).append(": ").append(vMsg.getMessage());
      if (vMsg.getDetails() != null) vBuf.append('\n').append(vMsg.getDetails());
      if (vMsg.getStackTrace() != null) vBuf.append('\n').append(vMsg.getStackTrace());
      // Without parents the loop ends after the first message, whatever its parent link.
      if (!pWithParents) break;
      vMsg = vMsg.getParentMsg();
    }
    return vBuf.toString();
  }

  @Override
  public void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithParents) {
    xWriteXml(pWriter, this, pWithParents, 0);
  }

  protected static void xWriteXml(IXmlWriter pWriter, ILogMsg pMsg, boolean pWithParents, int pDepth) {
    pWriter.writeStartTag("log");
    pWriter.writeAttribute("type", pMsg.getMsgType().name());
    pWriter.writeEndOpenTag();
    pWriter.writeTag("msg", pMsg.getMessage());
    if (pMsg.getDetails() != null) pWriter.writeTag("details", pMsg.getDetails());
    if (pMsg.getStackTrace() != null) pWriter.writeTag("stack", pMsg.getStackTrace());
    // The parent element is nested inside this one, before the closing tag, so the XML nests one
    // level per ancestor.
    if (pWithParents && pMsg.getParentMsg() != null && pDepth < MAX_DEPTH) {
      xWriteXml(pWriter, pMsg.getParentMsg(), true, pDepth + 1);
    }
    pWriter.writeCloseTag("log");
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    xWriteJson(pJson, this, 0);
  }

  protected static void xWriteJson(IJsonSerializer pJson, ILogMsg pMsg, int pDepth) {
    pJson.startObject();
    pJson.key("type");
    pJson.valString(pMsg.getMsgType().name());
    if (pMsg.getMessage() != null) {
      pJson.key("msg");
      pJson.valString(pMsg.getMessage());
    }
    if (pMsg.getDetails() != null) {
      pJson.key("details");
      pJson.valString(pMsg.getDetails());
    }
    if (pMsg.getStackTrace() != null) {
      pJson.key("stack");
      pJson.valString(pMsg.getStackTrace());
    }
    // Parents are nested as the "parent" key of each object, not listed in an array.
    if (pMsg.getParentMsg() != null && pDepth < MAX_DEPTH) {
      pJson.key("parent");
      xWriteJson(pJson, pMsg.getParentMsg(), pDepth + 1);
    }
    pJson.endObject();
  }

  @Override
  public String toString() {
    // Includes the parents, the same text LogMgr.publishMessage sends to its outputs.
    return readAsTextFormat(true);
  }
}
