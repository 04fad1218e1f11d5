package eu.velvevo.wsp.item;

/** A problem of an item content or of an item type compilation. */
public interface IItemProblem {

  /** "Error" or "Warning". */
  String getProblemType();

  /**
   * The key used to find a problem, compared with equals.
   */
  String getProblemCode();

  String getProblemMessage();

  /** null when none. */
  String getProblemDetails();
}
