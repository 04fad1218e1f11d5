package eu.velvevo.modeling.util;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.codeparser.TfmCodeParser;

public class Transform {

  /**
   * This shared timer accumulates the duration of every codeParser call.
   */
  public static ChronoPoint sChrono = ChronoMgr.register(Transform.class.getName() + ".codeParser");

  /**
   * Transform a code string.
   * 
   * @param pCode : code to transform
   * @param pMimeType : mime type of the code
   * @param pOutputType : output type of the code
   * @return the code transformed or empty string if transformer raise an error
   */
  public static String codeParser(String pCode, String pMimeType, String pOutputType) {
    // The timer ends in finally, so failed calls are also timed.
    final long vTime = sChrono.begin();
    try {
      final TfmCodeParser vTr = new TfmCodeParser();
      final TfmParams vParams = TfmParams.newTfmParamsOfType("codeParser");
      vParams.putParam("outputFormat", pOutputType);
      vParams.putParam("srcMimeType", pMimeType);

      final StringBuilder vBuf = new StringBuilder();
      vTr.transform(pCode, vBuf, vParams);
      return vBuf.toString();
    } catch (Exception e) {
      // Errors are logged with the full source code, and "" is returned; the caller cannot tell an
      // error from empty output.
      LogMgr.publishTrace("codeParser : error parsing %s code : %s\n\nException : %s", ILogMsg.LogType.Warning, pMimeType, pCode, e.toString());
    } finally {
      sChrono.end(vTime);
    }
    return "";
  }

  /**
   * Transforms a code string with the "xml" output type.
   * 
   * @param pCode : code to transform
   * @param pMimeType : mime type of the code
   * @return the code transformed or empty string if transformer raise an error
   */
  public static String codeParser(String pCode, String pMimeType) {
    return codeParser(pCode, pMimeType, "xml");
  }

}
