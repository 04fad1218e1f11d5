package eu.velvevo.wsp.item;

import java.util.Iterator;

/** An item: a node of a workspace read through its item type (status, attributes, problems). */
public interface IItem extends IItemDef {

  /** 1 valid, -1 with errors, 0 unknown type. */
  int getStatus();

  /**
   * 0 when the item has no attributes; getAttrs is then empty.
   */
  int countAttrs();

  Iterator<IItemAttr> getAttrs();

  void addContentError(String pCode, String pMessage, String pDetails);

  /**
   * null when no content problem has the code pCode.
   */
  IItemProblem getContentProblemByCode(String pCode);

  Iterator<IItemProblem> getContentProblems();

  /** Writes the description of the item: &lt;item uri st model&gt; with its refs and problems. */
  void writeItem(java.io.Writer pWriter) throws Exception;
}
