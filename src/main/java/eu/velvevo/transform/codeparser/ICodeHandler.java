package eu.velvevo.transform.codeparser;

/**
 * Receives the tokens of a parsed code, in their order (called by the parser's scripts).
 */
public interface ICodeHandler {

  /**
   * A token of a line.
   *
   * @param pStyle the styles of the token, separated by spaces (CodeMirror styles: keyword,
   *          string, comment, def, variable...), null for plain text.
   */
  void token(String pText, String pStyle);

  /** The end of a line (not called after the last line). */
  void newLine();
}
