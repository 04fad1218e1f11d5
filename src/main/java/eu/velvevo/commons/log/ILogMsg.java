package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;

/**
 * A log message: a type, a text, optional details and stack, and a parent message (the message
 * that explains this one, typically its cause). Messages are chained from the most general one to
 * the first ancestor (the original cause).
 */
public interface ILogMsg {

  /**
   * Kind of a message, from the least to the most severe. Halt marks an interruption that is not an
   * error to report (such a message is not published by the error handlers).
   */
  public static enum LogType {
    Info, Warning, Error, FatalError, Halt
  }

  /**
   * The declaration order of LogType is the severity order.
   */
  LogType getMsgType();

  /**
   * The message text, its arguments already formatted.
   */
  String getMessage();

  /**
   * Free text completing the message (a report...), or null.
   */
  String getDetails();

  /**
   * Details can be set after construction. The text and the type have no setter here.
   */
  void setDetails(String pDetails);

  /**
   * Text of the java stack of the exception this message comes from, or null.
   */
  String getStackTrace();

  /**
   * Null ends the chain. The implementations walk chains with a bounded depth, so a cycle does not
   * loop forever.
   */
  ILogMsg getParentMsg();

  /**
   * Replacing the parent cuts this message off from its former parents.
   */
  void setParentMsg(ILogMsg pParentMsg);

  /**
   * Last message of the parent chain (this message when it has no parent).
   */
  ILogMsg getFirstAncestorMsg();

  /**
   * Plain text of this message (type, text, details, stack), followed when pWithParents is true by
   * the text of its parent messages, one message per paragraph.
   */
  String readAsTextFormat(boolean pWithParents);

  /**
   * Writes this message as one element &lt;log type="..."&gt; holding &lt;msg&gt;, &lt;details&gt;,
   * &lt;stack&gt; and, when pWithParents is true, the element of the parent message.
   */
  void writeAsXmlFormat(IXmlWriter pWriter, boolean pWithParents);

  /**
   * Writes this message as a JSON object {"type", "msg", "details", "stack", "parent"}, each key
   * written only when it has a value.
   */
  void writeJson(IJsonSerializer pJson);
}
