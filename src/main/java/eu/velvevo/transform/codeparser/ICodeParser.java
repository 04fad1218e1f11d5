package eu.velvevo.transform.codeparser;

import java.net.URI;

/**
 * Parses a source code into tokens with the CodeMirror 5 modes.
 */
public interface ICodeParser {

  /**
   * Parses pSrc and hands its tokens to pTokenHandler.
   *
   * @param pSrcMimeType mime type of the code, which chooses the mode (e.g. text/x-java,
   *          text/javascript, text/x-python, application/xml).
   * @param pJsonOptions options of the mode (a JSON object), or null.
   * @param pCustomCmMode a script defining a mode not shipped with the parser, or null.
   * @param pMaxLines the number of lines parsed at most, 0 or less: all.
   */
  void parseCode(String pSrc, ICodeHandler pTokenHandler, String pSrcMimeType, String pJsonOptions, URI pCustomCmMode, long pMaxLines) throws Exception;
}
